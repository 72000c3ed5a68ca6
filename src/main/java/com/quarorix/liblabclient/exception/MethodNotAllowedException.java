/*
 * Unchecked ExceptionLab fixed at status 405; HttpTools throws it for 405 responses.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class MethodNotAllowedException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public MethodNotAllowedException(String message) {
        super(message, 405);
    }
}
