package com.quarorix.liblabclient.domain.sample;

/**
 * Tag of an interval overlapping a cluster element.
 */
@Deprecated
public class DataSampleTag {

	public String tag;
	public Integer duration;

	public DataSampleTag() {
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}
}
