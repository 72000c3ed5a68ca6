/*
 * Bundles an MQTT endpoint and SQS credentials, either of which may be null, and renders the parts
 * that are present as CSV.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class ConnectionPoints implements Serializable {

	private static final long serialVersionUID = 1L;
	public MqttEndPointInfo mqttEndPoint;
	public SqsAuthData sqsAuthData;

	public MqttEndPointInfo getMqttEndPoint() {
		return mqttEndPoint;
	}

	public SqsAuthData getSqsAuthData() {
		return sqsAuthData;
	}

	public void setMqttEndPoint(MqttEndPointInfo mqttEndPoint) {
		this.mqttEndPoint = mqttEndPoint;
	}

	public void setSqsAuthData(SqsAuthData sqsAuthData) {
		this.sqsAuthData = sqsAuthData;
	}
	
	/**
	 * The SQS part comes first and the MQTT part second; with both null the result is an empty
	 * string.
	 */
	public String toCsv() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (sqsAuthData != null) {
			sb.append(sqsAuthData.toCsv());
		}
		
		if (mqttEndPoint != null) {
			// The newline is added only when text was already written, so a lone MQTT part gets no
			// leading line break.
			if (sb.length() != 0)
				sb.append("\n");
			sb.append(mqttEndPoint.toCsv());
		}
		return sb.toString();
	}

}
