package com.quarorix.liblabclient.domain;

import java.util.HashMap;

/**
 * Thresholds keyed by sensor name ("pm", "voc", "co2", "allpollu", ...).
 */
public class MapThresholds extends HashMap<String, Thresholds> {

	private static final long serialVersionUID = 1L;

	public MapThresholds() {
		super();
	}
}
