/*
 * Hands each message body to onMessage unchanged as a String.
 */
package com.quarorix.liblabclient.async;

public abstract class StringMessageListener implements StompMessenger.StompMessageListener<String> {
	@Override
	public String deserialize(String content) {
		return content;
	}
}
