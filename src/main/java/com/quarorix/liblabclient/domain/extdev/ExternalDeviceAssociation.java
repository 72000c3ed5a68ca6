package com.quarorix.liblabclient.domain.extdev;

import java.io.Serializable;

/**
 * Link between one of the user's devices (internalUuid) and an external device (externalUuid).
 */
public class ExternalDeviceAssociation implements Serializable {

	private static final long serialVersionUID = 1L;

	public String internalUuid;
	public String externalUuid;
	public String vendor;
	public String username;
	/** Sensor names that trigger the external device, comma separated. */
	public String sensorsTrigger;
	public boolean activeLink;

	public ExternalDeviceAssociation() {
	}

	public void setInternalUuid(String internalUuid) {
		this.internalUuid = internalUuid;
	}

	public void setExternalUuid(String externalUuid) {
		this.externalUuid = externalUuid;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setSensorsTrigger(String sensorsTrigger) {
		this.sensorsTrigger = sensorsTrigger;
	}

	public void setActiveLink(boolean activeLink) {
		this.activeLink = activeLink;
	}
}
