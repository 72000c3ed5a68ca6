/*
 * Holds a username, password and delegation as a serializable value object. The two-argument
 * constructor fills delegation with "IdentityLab"; the no-argument constructor also sets fixed
 * username and password values.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public class AuthData implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The fields are public, so callers can skip the setters; both routes change the same state.
	 */
	public String username;
	public String password;
	public String delegation;

	/**
	 * Create Authdata
	 * 
	 * @param username
	 * @param password
	 * @param delegation
	 */
	public AuthData(String username, String password, String delegation) {
		this.username = username;
		this.password = password;
		this.delegation = delegation;
	}

	/**
	 * Create Authdata
	 * 
	 * @param username
	 * @param password
	 */
	public AuthData(String username, String password) {
		this.username = username;
		this.password = password;
		this.delegation = "IdentityLab";
	}

	public AuthData() {
		this.username = "nobody";
		this.password = "What ?";
		this.delegation = "IdentityLab";
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDelegation() {
		return delegation;
	}

	public void setDelegation(String delegation) {
		this.delegation = delegation;
	}

}
