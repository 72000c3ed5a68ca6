/*
 * Reports status 503, though HttpTools maps 503 responses to InternalServerErrorException.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class ServiceUnavailableException extends ExceptionLab {

    private static final long serialVersionUID = -943713657972396544L;

    public ServiceUnavailableException(String message) {
        super(message, 503);
    }
}
