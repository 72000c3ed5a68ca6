/*
 * Serializable broker address made of host ip, port and an SSL flag, with public fields and
 * getters for ip and port.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Address of the STOMP broker to use.
 */
public class StompEndPointInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ip;
	public int port;
	public boolean useSsl;

	public StompEndPointInfo() {
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
