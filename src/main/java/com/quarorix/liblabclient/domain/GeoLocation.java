/*
 * Serializable location with a city, a country code and coordinates, exposed only through getters.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public class GeoLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	public String city;
	public String countryCode;
	public Double lat;
	public Double lon;

	public GeoLocation() {
	}

	public String getCity() {
		return city;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Boxed Double, so it may be null; unboxing a null coordinate throws NullPointerException.
	 */
	public Double getLat() {
		return lat;
	}

	public Double getLon() {
		return lon;
	}
}
