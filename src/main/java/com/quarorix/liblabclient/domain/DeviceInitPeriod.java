package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Warm-up progress of a device, pushed over STOMP.
 */
public class DeviceInitPeriod implements Serializable {

	private static final long serialVersionUID = 1L;

	public String uuid;
	/** "init" or "reboot". */
	public String periodType;
	public int stepReached;

	public DeviceInitPeriod() {
	}
}
