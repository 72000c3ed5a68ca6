/*
 * Extends DashboardNotification with a last-sent time and a numeric id, both held as primitive
 * longs.
 */
package com.quarorix.liblabclient.domain;

public class ExtendedDashboardNotification extends DashboardNotification {

	private long lastSent;
	private long id;

	public ExtendedDashboardNotification(final String pPollution, final String pDeviceNameOrUUID,
			final String pUnit, final String pPush_text, long ptimeStamp, final float pValue) {

		super(pPollution, pDeviceNameOrUUID, pUnit, pPush_text, ptimeStamp, pValue);
		// lastSent stays zero until setLastSent is called; neither constructor sets id, so it
		// stays 0 until setId.
		lastSent = 0l;
	}

	public ExtendedDashboardNotification() {
		lastSent = 0l;
	}

	public long getLastSent() {
		return lastSent;
	}

	public void setLastSent(long l) {
		lastSent = l;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
