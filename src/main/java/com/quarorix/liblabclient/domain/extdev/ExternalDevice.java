package com.quarorix.liblabclient.domain.extdev;

import java.io.Serializable;
import java.util.Date;

/**
 * Device of another vendor (e.g. a thermostat) registered for a user, with the credentials used
 * to reach it.
 */
public class ExternalDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	public String uuid;
	public String username;
	public String vendor;
	public String model;
	/** How auth is to be used, e.g. "oauth". */
	public String authType;
	public String auth;
	public Date created;
	public Date updated;
	public int validCredentials;

	public ExternalDevice() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public void setValidCredentials(int validCredentials) {
		this.validCredentials = validCredentials;
	}
}
