/*
 * Unchecked ExceptionLab with a caller-given status; HttpTools uses it for 407, 408 and 410–415.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class GenericRuntimeException extends ExceptionLab {

    private static final long serialVersionUID = 1L;

    public GenericRuntimeException(String message, int httpStatus) {
        super(message, httpStatus);
    }
}
