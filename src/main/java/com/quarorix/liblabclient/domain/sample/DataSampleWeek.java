/*
 * Deprecated subclass of DataSampleClusterElem that adds nothing beyond a no-argument constructor.
 */
package com.quarorix.liblabclient.domain.sample;

@Deprecated
public class DataSampleWeek extends DataSampleClusterElem {

	public DataSampleWeek() {
	}
}
