/*
 * Checked exception carrying only a message, with no HTTP status.
 */
package com.quarorix.liblabclient.exception;

public class FilterException extends Exception {

    private static final long serialVersionUID = 1L;

    public FilterException(String message) {
        super(message);
    }

}
