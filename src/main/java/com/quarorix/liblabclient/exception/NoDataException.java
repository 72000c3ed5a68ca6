/*
 * Unchecked ExceptionLab fixed at status 204; HttpTools has no case that throws it.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class NoDataException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public NoDataException(String message) {
        super(message, 204);
    }
}
