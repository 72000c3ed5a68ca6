/*
 * Describes an error on top of LabReturn's fields, with the requested URI, a stack text and an
 * optional nested ExceptionData.
 */
package com.quarorix.liblabclient.domain;

import com.quarorix.liblabclient.core.LabReturn;

public class ExceptionData extends LabReturn {

	public String requestedUri;
	public String stack;
	/**
	 * Links to another ExceptionData, so causes form a chain that ends where this field is null.
	 */
	public ExceptionData propagatedException;

	public String getRequestedUri() {
		return requestedUri;
	}

	public void setRequestedUri(String requestedUri) {
		this.requestedUri = requestedUri;
	}

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public ExceptionData getPropagatedException() {
		return propagatedException;
	}

	public void setPropagatedException(ExceptionData propagatedException) {
		this.propagatedException = propagatedException;
	}

}
