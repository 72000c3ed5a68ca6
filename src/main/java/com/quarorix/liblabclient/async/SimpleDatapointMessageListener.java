/*
 * Parses compact comma-separated refresh frames into a SimpleDatapoint stamped with the local
 * receive time; subclasses supply onMessage.
 */
package com.quarorix.liblabclient.async;

import com.quarorix.liblabclient.domain.SimpleDatapoint;

import java.util.Date;

/**
 * This listener processes all the simple data point refreshes
 */
public abstract class SimpleDatapointMessageListener implements StompMessenger.StompMessageListener<SimpleDatapoint> {

	@Override
	public SimpleDatapoint deserialize(String content) {
		SimpleDatapoint res = new SimpleDatapoint();
		// The time is in seconds since the epoch. A null or empty frame returns a datapoint
		// carrying only this time.
		res.time = new Date().getTime() / 1000;
		if (content != null && !content.isEmpty()) {

			if (content.endsWith(",")) {
				content = content.substring(0, content.lastIndexOf(","));
			}

			String[] split = content.split(",");
			// After one trailing comma is dropped, the frame needs 6 or 7 fields. Field 4 is never
			// read, and a seventh field fills allpollu.
			if (split.length < 6 || split.length > 7) {
				throw new RuntimeException("Invalid simple data point format received [" + content + "]");
			}

			// The first two fields are divided by 1000, so 21500 becomes 21.5; the other fields
			// are taken as they are.
			res.tmp = Float.valueOf(split[0]) / 1000.0f;
			res.hum = Float.valueOf(split[1]) / 1000.0f;
			res.co2 = Float.valueOf(split[2]);
			res.voc = Float.valueOf(split[3]);
			res.pm = Float.valueOf(split[5]);

			if (split.length == 7) {
				res.allpollu = Float.valueOf(split[6]);
			}
		}
		return res;
	}

}
