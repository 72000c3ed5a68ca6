package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Credentials and queue a device uses to post to SQS.
 */
public class SqsAuthData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String queueUrl;
	public String accessKey;
	public String secretKey;

	public SqsAuthData() {
	}

	/**
	 * One line "queueUrl,accessKey,secretKey".
	 */
	public String toCsv() {
		return queueUrl + "," + accessKey + "," + secretKey;
	}
}
