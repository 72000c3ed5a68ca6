/*
 * Serializable description of a device's room: a location name, an optional floor level and an
 * optional surface.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Room where a device stands.
 */
public class LocationData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String location;
	public Integer floorLevel;
	public Float surface;

	public LocationData() {
	}

	/**
	 * Sets only the location; floorLevel and surface stay null.
	 */
	public LocationData(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Boxed, so it may be null when the floor is unknown.
	 */
	public Integer getFloorLevel() {
		return floorLevel;
	}

	public Float getSurface() {
		return surface;
	}
}
