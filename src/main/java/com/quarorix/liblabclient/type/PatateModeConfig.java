package com.quarorix.liblabclient.type;

/**
 * Live ("patate") mode settings published to a device by StompMessenger.publishStartPatateMode.
 */
public class PatateModeConfig {

	public int onOff;
	public int refreshFreq;
	public int ttl;

	public PatateModeConfig() {
	}

	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}

	public void setRefreshFreq(int refreshFreq) {
		this.refreshFreq = refreshFreq;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	/**
	 * The STOMP payload sent to the device: the three values as decimal integers separated by
	 * commas, in the order onOff,refreshFreq,ttl, with no spaces. Example: "1,5,10".
	 */
	@Override
	public String toString() {
		return onOff + "," + refreshFreq + "," + ttl;
	}
}
