/*
 * Serializable account record with id, user name, password, accept-language and creation time, as
 * public fields plus accessors for some of them.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public class UserData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String username;
	public String password;
	public String acceptLanguage;
	/** Account creation time, in epoch seconds. */
	public long create;

	public UserData() {
	}

	/**
	 * LabAccount.create reads the id of the new account through this getter and uses it to own the
	 * two consent attributes.
	 */
	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAcceptLanguage() {
		return acceptLanguage;
	}

	public void setAcceptLanguage(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}
}
