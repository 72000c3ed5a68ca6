/*
 * Serializable settings object for a brightness schedule, read and written through plain getter
 * and setter pairs.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Brightness applied between start and end ("HH:mm", in timezone) when active.
 */
public class BrightnessSchedulerData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so active can stay null when no value is given; unboxing it into a boolean while null
	 * throws NullPointerException.
	 */
	public Boolean active;
	/**
	 * Primitive int, so an absent brightness reads as 0, not null.
	 */
	public int brightness;
	public String start;
	public String end;
	public String timezone;

	public BrightnessSchedulerData() {
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
}
