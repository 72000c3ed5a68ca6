/*
 * Unchecked base exception that carries an HTTP status. The wrapping constructor takes the cause's
 * message and fixes the status at 500. It can also hold parsed server error data, which HttpTools
 * attaches after construction.
 */
package com.quarorix.liblabclient.exception.core;

import com.quarorix.liblabclient.domain.ExceptionData;

public class ExceptionLab extends RuntimeException {

    private final int httpStatus;

    /**
     * Null unless set; HttpTools sets it, and leaves it null for 404 and unparsable bodies.
     */
    private ExceptionData propagatedException;

    public ExceptionLab(Exception e) {
        super(e.getMessage(), e);
        this.httpStatus = 500;
    }

    public ExceptionLab(String message, int httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public ExceptionData getPropagatedException() {
        return propagatedException;
    }

    public void setPropagatedException(ExceptionData propagatedException) {
        this.propagatedException = propagatedException;
    }

}
