package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

/**
 * HttpTools throws this for 418 responses, but getHttpStatus reports 409.
 */
public class UnknownSensorException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public UnknownSensorException(String message) {
        super(message, 409);
    }

}
