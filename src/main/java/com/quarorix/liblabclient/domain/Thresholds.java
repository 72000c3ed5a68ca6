package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Scale of one sensor: minimum, alert threshold, maximum, and its weight in the global pollution
 * index.
 */
public class Thresholds implements Serializable {

	private static final long serialVersionUID = 1L;

	public Float minimum;
	public Float threshold;
	public Float maximum;
	public Float weightAllpolu;

	public Thresholds() {
	}

	public void setMinimum(float minimum) {
		this.minimum = minimum;
	}

	public Float getThreshold() {
		return threshold;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	public Float getMaximum() {
		return maximum;
	}

	public void setMaximum(float maximum) {
		this.maximum = maximum;
	}

	public void setWeightAllpolu(float weightAllpolu) {
		this.weightAllpolu = weightAllpolu;
	}
}
