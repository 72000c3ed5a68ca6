package com.quarorix.liblabclient.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Readings that a device uploads (Device.AddDatapoint, Device.Doubletap): one SensorData per
 * measurement time.
 */
public class ListSensorData implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<SensorData> data = new ArrayList<SensorData>();

	public ListSensorData() {
	}

	public List<SensorData> getData() {
		return data;
	}

	/**
	 * One measurement: time in epoch seconds and the values under the sensor names of a
	 * DatapointStrip (pm, tmp, hum, co2, voc, allpollu).
	 */
	public static class SensorData implements Serializable {

		private static final long serialVersionUID = 1L;

		public long time;
		public Float pm;
		public Float tmp;
		public Float hum;
		public Float co2;
		public Float voc;
		public Float allpollu;

		public SensorData() {
		}
	}
}
