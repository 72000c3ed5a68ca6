/*
 * Serializable holder of one brightness value; being a primitive int, it reads as 0 when never
 * set.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public class BrightnessData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int brightness;

	public BrightnessData() {
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}
}
