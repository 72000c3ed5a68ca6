package com.quarorix.liblabclient.domain;

import java.util.ArrayList;

/**
 * A concrete subclass keeps the DeviceData element type visible through reflection.
 */
public class DeviceDataList extends ArrayList<DeviceData> {

	private static final long serialVersionUID = 1L;

	public DeviceDataList() {
		super();
	}
}
