/*
 * Holds one sensor's name together with its minimum, default threshold, maximum and a weight, each
 * as a nullable Float.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

public class FirmwareSensorData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String sensor;
	public Float minimum;
	public Float defaultthreshold;
	public Float maximum;
	public Float weightAllpolu;

	/**
	 * Leaves every field null; callers fill them through the setters or the public fields.
	 */
	public FirmwareSensorData() {

	}

	/**
	 * Sets all five fields in one call; the weightAllPolu argument is stored in the field spelled
	 * weightAllpolu.
	 */
	public FirmwareSensorData(String sensor, Float minimum,
			Float defaultthreshold, Float maximum, Float weightAllPolu) {
		super();
		this.sensor = sensor;
		this.minimum = minimum;
		this.defaultthreshold = defaultthreshold;
		this.maximum = maximum;
		this.weightAllpolu = weightAllPolu;
	}

	public String getSensor() {
		return sensor;
	}

	public void setSensor(String sensor) {
		this.sensor = sensor;
	}

	public Float getMinimum() {
		return minimum;
	}

	public void setMinimum(Float minimum) {
		this.minimum = minimum;
	}

	public Float getDefaultthreshold() {
		return defaultthreshold;
	}

	public void setDefaultthreshold(Float defaultthreshold) {
		this.defaultthreshold = defaultthreshold;
	}

	public Float getMaximum() {
		return maximum;
	}

	public void setMaximum(Float maximum) {
		this.maximum = maximum;
	}

	public Float getWeightAllpolu() {
		return weightAllpolu;
	}

	public void setWeightAllpolu(Float weightAllpolu) {
		this.weightAllpolu = weightAllpolu;
	}

}
