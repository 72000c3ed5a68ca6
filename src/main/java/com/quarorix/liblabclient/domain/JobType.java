/*
 * Lists job kinds. fromString matches the text case-insensitively and returns null for any other
 * name.
 */
package com.quarorix.liblabclient.domain;

public enum JobType {
	SIMPLE_DAILY;

	public static JobType fromString(String pText) {
		switch (pText.toLowerCase()) {
		case "simple_daily":
			return SIMPLE_DAILY;

		}
		return null;
	}
}
