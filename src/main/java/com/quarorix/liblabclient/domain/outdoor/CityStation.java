/*
 * Serializable type with no fields, built only through its no-argument constructor.
 */
package com.quarorix.liblabclient.domain.outdoor;

import java.io.Serializable;

public class CityStation implements Serializable {

	private static final long serialVersionUID = 1L;

	public CityStation() {
	}
}
