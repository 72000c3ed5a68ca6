package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

/**
 * HttpTools throws this for 418 responses, and getHttpStatus reports 418.
 */
public class UnknownSensorException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public UnknownSensorException(String message) {
        super(message, 418);
    }

}
