/*
 * Unchecked ExceptionLab fixed at status 404; HttpTools gives it the raw response body.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class NotFoundException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message, 404);
    }
}
