/*
 * Stores a time span and a table of readings for one uuid. sensors and units are parallel lists
 * naming the columns, and each row of datapoints is indexed by a sensor's position in sensors.
 * Lookups turn a sensor name into a column with indexOf, then read or overwrite that column;
 * static helpers unpack cell numbers and map NaN to null.
 */
package com.quarorix.liblabclient.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DatapointStrip implements Serializable {

	private static final long serialVersionUID = -7537842160614321764L;
	public String uuid;

	public Long start;
	public Long end;

	public List<String> sensors;
	public List<String> units;

	public List<List<Number>> datapoints;

	public String compatibility = "quarorix";

	public DatapointStrip() {
		uuid = "";
		start = 0L;
		end = 0L;
		sensors = new ArrayList<String>();
		units = new ArrayList<String>();
		datapoints = new ArrayList<List<Number>>();
		this.compatibility = "quarorix";
	}

	/**
	 * Copies the id, span, compatibility and the sensor and unit lists into new lists, but starts
	 * with no rows, so the copy has the same columns and an empty table.
	 */
	public DatapointStrip(DatapointStrip source) {
		uuid = source.uuid;
		sensors = new ArrayList<String>(source.sensors);
		units = new ArrayList<String>(source.units);
		datapoints = new ArrayList<List<Number>>();
		start = source.start;
		end = source.end;
		compatibility = source.compatibility;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getStart() {
		return start;
	}

	public void setStart(Long start) {
		this.start = start;
	}

	public Long getEnd() {
		return end;
	}

	public void setEnd(Long end) {
		this.end = end;
	}

	public List<String> getSensors() {
		return sensors;
	}

	public void setSensors(List<String> sensors) {
		this.sensors = sensors;
	}

	public List<String> getUnits() {
		return units;
	}

	public void setUnits(List<String> units) {
		this.units = units;
	}

	public List<List<Number>> getDatapoints() {
		return datapoints;
	}

	public void setDatapoints(List<List<Number>> datapoints) {
		this.datapoints = datapoints;
	}

	/**
	 * Jackson reads and writes the same compatibility field under the key sCompatibility, so JSON
	 * carries it under both sCompatibility and compatibility.
	 */
	@JsonProperty("sCompatibility")
	@Deprecated
	public String getsCompatibility() {
		return compatibility;
	}

	@JsonProperty("sCompatibility")
	@Deprecated
	public void setsCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}

	public String getCompatibility() {
		return compatibility;
	}

	public void setCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}

	public static Float NanToNull(Float value) {
		if (Float.isNaN(value))
			return null;

		return value;
	}

	public static Double NanToNull(Double value) {
		if (Double.isNaN(value))
			return null;

		return value;

	}

	/**
	 * Null is tested first because Float.isNaN takes a primitive, and unboxing null would throw.
	 */
	public static boolean NanOrNull(Float value) {
		if (value == null)
			return true;
		if (Float.isNaN(value))
			return true;
		return false;
	}

	/**
	 * Reads the datapoints row i, so an index past the rows throws. The sensor's position in
	 * sensors selects the column.
	 */
	public Float GetArrayValue(Integer i, String sensor) {
		List<Number> v = datapoints.get(i);

		// Only a null row gives null; a present row always goes on to GetValue.
		if (v == null)
			return null;

		// An unknown sensor gives -1, which the row's get rejects with an exception rather than
		// returning null.
		int pos = sensors.indexOf(sensor);

		return GetValue(v, pos);
	}

	public String GetUnit(String sensor) {
		int pos = sensors.indexOf(sensor);
		// units is read at the sensor's index, so it must keep the same length and order as
		// sensors.
		return units.get(pos);
	}

	/**
	 * Integer cells are widened to long; any other Number is cast to Long, so a Float or Double
	 * cell throws ClassCastException.
	 */
	public static long GetTime(List<Number> elem, int pos) {
		Number ti = elem.get(pos);

		if (ti.getClass() == int.class)
			return (int) ti;

		if (ti.getClass() == Integer.class)
			return (Integer) ti;

		return (Long) ti;
	}

	/**
	 * Any Number becomes a float, so large Long or Double values can lose precision.
	 */
	public static Float GetValue(List<Number> elem, int pos) {
		Number vi = elem.get(pos);

		return vi.floatValue();
	}

	/**
	 * Writes the same number into the sensor's column of every row. With no rows nothing happens;
	 * an unknown sensor (-1) throws on the first row.
	 */
	public void SetValues(String sensor, Number number) {

		int pos = sensors.indexOf(sensor);

		for (List<Number> elem : datapoints) {
			elem.set(pos, number);
		}
	}
}
