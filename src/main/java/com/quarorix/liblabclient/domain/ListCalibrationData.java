/*
 * Gives an ArrayList of CalibrationData its own type. The collection constructor copies the given
 * elements into a new list.
 */
package com.quarorix.liblabclient.domain;

import java.util.ArrayList;
import java.util.Collection;

public class ListCalibrationData extends ArrayList<CalibrationData> {

	private static final long serialVersionUID = 1L;

	public ListCalibrationData() {
		super();
	}

	public ListCalibrationData(
			Collection<CalibrationData> collection) {
		super(collection);
	}
}
