package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Named setting of a user or a device, with its current and default values.
 */
public class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;

	public int userId;
	/** Device uuid, null for a user attribute. */
	public String uuid;
	/** Owner kind, e.g. "user". */
	public String type;
	public String name;
	public String currentValue;
	public String defaultValue;

	public Attribute() {
	}

	public Attribute(int userId, String name, String currentValue, String defaultValue) {
		this.userId = userId;
		this.name = name;
		this.currentValue = currentValue;
		this.defaultValue = defaultValue;
	}

	public Attribute(int userId, String uuid, String type, String name, String currentValue,
			String defaultValue) {
		this.userId = userId;
		this.uuid = uuid;
		this.type = type;
		this.name = name;
		this.currentValue = currentValue;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}
}
