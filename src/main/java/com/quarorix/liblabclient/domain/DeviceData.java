/*
 * Serializable record of a device with its uuid, owning user id, mac and name, each with a getter
 * and setter.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public class DeviceData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String uuid;
	/**
	 * Boxed, so a device without a known user keeps null here rather than 0.
	 */
	public Integer userId;
	public String mac;
	public String name;

	public DeviceData() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
