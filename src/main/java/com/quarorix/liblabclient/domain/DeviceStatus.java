package com.quarorix.liblabclient.domain;

/**
 * Connection state of a device, as returned by the status/ call.
 */
public enum DeviceStatus {
	OK,
	DISCONNECTED
}
