/*
 * Serializable value object for one alert, built empty or filled through the constructor.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Pollution alert shown on the dashboard.
 */
public class DashboardNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	public String pollution;
	public String deviceNameOrUUID;
	public String unit;
	public String push_text;
	/** Epoch time of the measure. */
	public long timeStamp;
	public float value;

	public DashboardNotification() {
	}

	/**
	 * Sets every field from its parameter, in the same order as the field declarations.
	 */
	public DashboardNotification(String pollution, String deviceNameOrUUID, String unit,
			String push_text, long timeStamp, float value) {
		this.pollution = pollution;
		this.deviceNameOrUUID = deviceNameOrUUID;
		this.unit = unit;
		this.push_text = push_text;
		this.timeStamp = timeStamp;
		this.value = value;
	}
}
