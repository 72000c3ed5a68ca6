/*
 * Serializable time span of a device, either built empty or filled in a single constructor call,
 * then read through getters.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * Tagged time span of a device.
 */
public class Interval implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer id;
	public String uuid;
	public Date start;
	public Integer duration;
	public String tag;

	public Interval() {
	}

	/**
	 * Stores each argument as given; the Date reference is kept as passed in.
	 */
	public Interval(Integer id, String uuid, Date start, Integer duration, String tag) {
		this.id = id;
		this.uuid = uuid;
		this.start = start;
		this.duration = duration;
		this.tag = tag;
	}

	public Integer getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Returns the same Date object that is held, so changing it changes this interval too.
	 */
	public Date getStart() {
		return start;
	}

	public Integer getDuration() {
		return duration;
	}

	public String getTag() {
		return tag;
	}
}
