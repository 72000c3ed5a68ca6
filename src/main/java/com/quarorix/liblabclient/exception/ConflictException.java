/*
 * Unchecked ExceptionLab fixed at status 409; HttpTools throws it for 409 responses.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class ConflictException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public ConflictException(String message) {
        super(message, 409);
    }
}
