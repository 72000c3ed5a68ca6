/*
 * Serializable class with no fields, built only through its no-argument constructor.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public class FirmwareData implements Serializable {

	private static final long serialVersionUID = 1L;

	public FirmwareData() {
	}
}
