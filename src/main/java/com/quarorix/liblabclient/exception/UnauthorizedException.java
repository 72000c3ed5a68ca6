/*
 * Unchecked ExceptionLab fixed at status 401; HttpTools throws it for 401 responses.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class UnauthorizedException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message, 401);
    }
}
