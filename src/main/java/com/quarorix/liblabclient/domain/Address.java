/*
 * Serializable type with no fields, only a no-argument constructor and a fixed serialVersionUID.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	public Address() {
	}
}
