/*
 * Unchecked ExceptionLab fixed at status 429; HttpTools throws it for 429 responses.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class TooManyRequestsException extends ExceptionLab {

    private static final long serialVersionUID = 7214713424582908749L;

    public TooManyRequestsException(String message) {
        super(message, 429);
    }
}
