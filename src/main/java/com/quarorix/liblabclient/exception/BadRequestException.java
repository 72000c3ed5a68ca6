/*
 * Unchecked ExceptionLab fixed at status 400; HttpTools throws it for 400 responses.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class BadRequestException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(message, 400);
    }
}
