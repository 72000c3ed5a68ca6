package com.quarorix.liblabclient.type;

/**
 * Response body returned as is, without JSON parsing (see ApiClient.GetObjectRequest).
 */
public class RawString {

	public final String value;

	public RawString(String value) {
		this.value = value;
	}
}
