/*
 * Serializable bean holding a device's identity, firmware versions, model, timezone, usage and
 * reboot periods and dates, each field exposed through a getter and setter pair. The String fields
 * and the Long fields start as null and stay null until set, so callers must treat null as a
 * missing value.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * Description of a device, as read and written by the info/ call. Periods and dates are boxed so
 * that a missing value stays null.
 */
public class DeviceInfoData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String uuid;
	public String name;
	public String mac;
	public String compatibility;
	public String timezone;
	public String firmware;
	public String firmwareUpdate;
	public String mcuFirmware;
	public String model;
	/** Time of use since the first start, in seconds. */
	public Long initUsagePeriod;
	/**
	 * Boxed like initUsagePeriod, so null means no reboot period was given.
	 */
	public Long rebootPeriod;
	/** Epoch seconds. */
	public Long installationDate;
	/** Epoch seconds. */
	public Long lastSyncDate;

	public DeviceInfoData() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getCompatibility() {
		return compatibility;
	}

	public void setCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getFirmwareUpdate() {
		return firmwareUpdate;
	}

	public void setFirmwareUpdate(String firmwareUpdate) {
		this.firmwareUpdate = firmwareUpdate;
	}

	public String getMcuFirmware() {
		return mcuFirmware;
	}

	public void setMcuFirmware(String mcuFirmware) {
		this.mcuFirmware = mcuFirmware;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * May return null; assigning the result to a primitive long then throws NullPointerException.
	 */
	public Long getInitUsagePeriod() {
		return initUsagePeriod;
	}

	public void setInitUsagePeriod(Long initUsagePeriod) {
		this.initUsagePeriod = initUsagePeriod;
	}

	/**
	 * Returns null when no period is set; check before unboxing.
	 */
	public Long getRebootPeriod() {
		return rebootPeriod;
	}

	public void setRebootPeriod(Long rebootPeriod) {
		this.rebootPeriod = rebootPeriod;
	}

	/**
	 * Null when the date is missing, otherwise epoch seconds, which need multiplying by 1000 for a
	 * java.util.Date.
	 */
	public Long getInstallationDate() {
		return installationDate;
	}

	public void setInstallationDate(Long installationDate) {
		this.installationDate = installationDate;
	}

	/**
	 * Same null rule as the installation date.
	 */
	public Long getLastSyncDate() {
		return lastSyncDate;
	}

	public void setLastSyncDate(Long lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}
}
