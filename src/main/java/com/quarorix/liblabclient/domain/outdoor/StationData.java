package com.quarorix.liblabclient.domain.outdoor;

import java.io.Serializable;

/**
 * Base of the outdoor data types read by Outdoor.stationData.
 */
public class StationData implements Serializable {

	private static final long serialVersionUID = 1L;

	public StationData() {
	}
}
