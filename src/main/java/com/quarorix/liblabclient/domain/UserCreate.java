/*
 * Serializable request body holding only a password, which LabAccount.create sets through
 * setPassword before creating the account.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public class UserCreate implements Serializable {

	private static final long serialVersionUID = 1L;

	public String password;

	public UserCreate() {
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
