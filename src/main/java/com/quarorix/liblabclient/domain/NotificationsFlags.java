package com.quarorix.liblabclient.domain;

import java.util.HashMap;

/**
 * Notification settings of the mobile app, one on/off flag per notification name.
 */
public class NotificationsFlags extends HashMap<String, Boolean> {

	private static final long serialVersionUID = 1L;

	public NotificationsFlags() {
		super();
	}
}
