/*
 * Reports status 500 even when HttpTools throws it for a 501–505 response.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class InternalServerErrorException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(String message) {
        super(message, 500);
    }
}
