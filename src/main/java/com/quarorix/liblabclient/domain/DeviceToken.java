/*
 * Serializable record of push tokens for one mobile device, filled field by field.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Push tokens of one mobile device; only the non-null tokens are used.
 */
public class DeviceToken implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ios;
	public String pushyId;
	public String android;
	public String deviceId;

	public DeviceToken() {
	}

	public String getIos() {
		return ios;
	}

	public String getPushyId() {
		return pushyId;
	}

	public String getAndroid() {
		return android;
	}

	/**
	 * Only android and deviceId have setters; ios and pushyId are set through their public fields.
	 */
	public void setAndroid(String android) {
		this.android = android;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
