package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Low and high alert values of one sensor for one product (e.g. "nest_thermostat", "luxgeo").
 */
public class NotificationThreshold implements Serializable {

	private static final long serialVersionUID = 1L;

	public String product;
	public String sensor;
	public Float low;
	public Float high;

	public NotificationThreshold() {
	}

	public NotificationThreshold(String product, String sensor, float low, float high) {
		this.product = product;
		this.sensor = sensor;
		this.low = low;
		this.high = high;
	}

	public String getProduct() {
		return product;
	}

	public String getSensor() {
		return sensor;
	}

	public Float getHigh() {
		return high;
	}
}
