package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * MQTT broker a device connects to.
 */
public class MqttEndPointInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ip;
	public int port;

	public MqttEndPointInfo() {
	}

	/**
	 * One line "ip,port", e.g. "10.0.0.1,1883".
	 */
	public String toCsv() {
		return ip + "," + port;
	}
}
