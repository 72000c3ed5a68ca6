/*
 * Unchecked ExceptionLab fixed at status 406; HttpTools throws it for 406 responses.
 */
package com.quarorix.liblabclient.exception;

import com.quarorix.liblabclient.exception.core.ExceptionLab;

public class UuidException extends ExceptionLab {

	private static final long serialVersionUID = 1L;
	
	public UuidException(String message) 
	{
        super(message, 406);
    }

}
