package com.quarorix.liblabclient.domain.extdev;

import java.io.Serializable;

/**
 * An external device and its link to one of the user's devices (internalUuid).
 */
public class ExternalDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String internalUuid;
	public ExternalDevice extDev;
	/** Sensor names that trigger the external device, comma separated. */
	public String sensorsTrigger;
	public boolean activeLink;

	public ExternalDeviceInfo() {
	}
}
