package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * One reading of every sensor; a value not received stays null.
 */
public class SimpleDatapoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public long time;
	public Float tmp;
	public Float hum;
	public Float co2;
	public Float voc;
	public Float pm;
	public Float allpollu;

	public SimpleDatapoint() {
	}
}
