package com.quarorix.liblabclient.domain.extdev;

import java.io.Serializable;

/**
 * Credentials of a user with an external vendor: a token in auth (authType "oauth"), or a
 * password.
 */
public class ExternalAuthentication implements Serializable {

	private static final long serialVersionUID = 1L;

	public String username;
	public String vendor;
	public String authType;
	public String auth;
	public String password;

	public ExternalAuthentication(String username, String vendor, String authType, String auth,
			String password) {
		this.username = username;
		this.vendor = vendor;
		this.authType = authType;
		this.auth = auth;
		this.password = password;
	}
}
