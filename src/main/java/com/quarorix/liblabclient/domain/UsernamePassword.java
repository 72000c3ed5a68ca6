package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * New user name and/or password; a null field is left unchanged.
 */
public class UsernamePassword implements Serializable {

	private static final long serialVersionUID = 1L;

	public String username;
	public String password;

	public UsernamePassword() {
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
