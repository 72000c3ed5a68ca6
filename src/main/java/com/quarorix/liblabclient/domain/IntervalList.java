package com.quarorix.liblabclient.domain;

import java.util.ArrayList;

/**
 * A concrete subclass keeps the Interval element type visible through reflection.
 */
public class IntervalList extends ArrayList<Interval> {

	private static final long serialVersionUID = 1L;

	public IntervalList() {
		super();
	}
}
