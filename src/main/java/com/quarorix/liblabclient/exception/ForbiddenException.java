/*
 * Unchecked ExceptionLab fixed at status 403; HttpTools throws it for 402 and 403.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class ForbiddenException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public ForbiddenException(String message) {
        super(message, 403);
    }
}
