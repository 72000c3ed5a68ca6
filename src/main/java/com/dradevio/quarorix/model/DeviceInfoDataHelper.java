/*
 * Helpers around DeviceInfoData: feature checks for pull to refresh, patate mode and Stomp, a
 * null-safe field-by-field comparison, and copying. clone builds a fresh record through copyTo.
 * copyTo writes every field that equals compares, plus uuid, into an existing target.
 */
package com.dradevio.quarorix.model;

import com.quarorix.liblabclient.domain.DeviceInfoData;

public class DeviceInfoDataHelper {

    /**
     * Minimum firmware version that support "Pull to refresh" feature
     */
    private static final String PTR_MIN_FIRMWARE_VERSION = "1.1.19";

    /**
     * Minimum firmware version that support non-patate mode
     */
    private static final String PATATE_MIN_FIRMWARE_VERSION = "1.1.24";

    /**
     * Minimum MCU firmware version that support non-patate mode
     */
    private static final String PATATE_MIN_MCU_FIRMWARE_VERSION = "1.1.16";

    /**
     * Minimum model version that support "Pull to refresh" feature
     */
    private static final String PTR_MIN_MODEL_VERSION = "3.2.0";

    /**
     * Minimum model version that support non-patate mode
     */
    private static final String PATATE_MIN_MODEL_VERSION = "3.2.0";

    /**
     * Minimum model version that support Stomp
     */
    private static final String STOMP_MIN_MODEL_VERSION = "0";

    /**
     * Returns true for any argument, null included, without reading the device.
     */
    public static boolean hasPullToRefreshSupport(DeviceInfoData device) {
        return true;
    }

    /**
     * Likewise returns true for every device.
     */
    public static boolean hasPatateModeSupport(DeviceInfoData device) {
        return true;
    }

    /**
     * Always returns true; the argument is not read.
     */
    public static boolean hasStompSupport(DeviceInfoData device) {
        return true;
    }

    /**
     * Compares twelve fields: name, mac, compatibility, timezone, firmware, firmwareUpdate,
     * mcuFirmware, initUsagePeriod, installationDate, model, rebootPeriod and lastSyncDate. The
     * uuid is not compared, so records of two devices with identical other fields are equal. Each
     * field matches when both sides are null, or when both are non-null and equal, so a null
     * firmware against "1.1.24" fails. Both arguments must be non-null, and evaluation stops at
     * the first mismatch.
     */
    public static boolean equals(DeviceInfoData one, DeviceInfoData two) {
        return
                (
                        (one.getName() == null && two.getName() == null) ||
                                (one.getName() != null && two.getName() != null && one.getName().equals(two.getName()))
                ) &&
                        (
                                (one.getMac() == null && two.getMac() == null) ||
                                        (one.getMac() != null && two.getMac() != null && one.getMac().equals(two.getMac()))
                        ) &&
                        (
                                (one.getCompatibility() == null && two.getCompatibility() == null) ||
                                        (one.getCompatibility() != null && two.getCompatibility() != null && one.getCompatibility().equals(two.getCompatibility()))
                        ) &&
                        (
                                (one.getTimezone() == null && two.getTimezone() == null) ||
                                        (one.getTimezone() != null && two.getTimezone() != null && one.getTimezone().equals(two.getTimezone()))
                        ) &&
                        (
                                (one.getFirmware() == null && two.getFirmware() == null) ||
                                        (one.getFirmware() != null && two.getFirmware() != null && one.getFirmware().equals(two.getFirmware()))
                        ) &&
                        (
                                (one.getFirmwareUpdate() == null && two.getFirmwareUpdate() == null) ||
                                        (one.getFirmwareUpdate() != null && two.getFirmwareUpdate() != null && one.getFirmwareUpdate().equals(two.getFirmwareUpdate()))
                        ) &&
                        (
                                (one.getMcuFirmware() == null && two.getMcuFirmware() == null) ||
                                        (one.getMcuFirmware() != null && two.getMcuFirmware() != null && one.getMcuFirmware().equals(two.getMcuFirmware()))
                        ) &&
                        (
                                (one.getInitUsagePeriod() == null && two.getInitUsagePeriod() == null) ||
                                        (one.getInitUsagePeriod() != null && two.getInitUsagePeriod() != null && one.getInitUsagePeriod().equals(two.getInitUsagePeriod()))
                        ) &&
                        (
                                (one.getInstallationDate() == null && two.getInstallationDate() == null) ||
                                        (one.getInstallationDate() != null && two.getInstallationDate() != null && one.getInstallationDate().equals(two.getInstallationDate()))
                        ) &&
                        (
                                (one.getModel() == null && two.getModel() == null) ||
                                        (one.getModel() != null && two.getModel() != null && one.getModel().equals(two.getModel()))
                        ) &&
                        (
                                (one.getRebootPeriod() == null && two.getRebootPeriod() == null) ||
                                        (one.getRebootPeriod() != null && two.getRebootPeriod() != null && one.getRebootPeriod().equals(two.getRebootPeriod()))
                        ) &&
                        (
                                (one.getLastSyncDate() == null && two.getLastSyncDate() == null) ||
                                        (one.getLastSyncDate() != null && two.getLastSyncDate() != null && one.getLastSyncDate().equals(two.getLastSyncDate()))
                        );
    }

    /**
     * Returns a new record filled through copyTo, so only the fields copyTo writes are taken from
     * the source.
     */
    public static DeviceInfoData clone(DeviceInfoData device) {
        return copyTo(device, new DeviceInfoData());
    }

    /**
     * Writes thirteen fields of res from src and returns res itself, so the call can be chained or
     * applied to an existing object. Only these thirteen fields are written, and both arguments
     * must be non-null.
     */
    public static DeviceInfoData copyTo(DeviceInfoData src, DeviceInfoData res) {
        res.setMac(src.getMac());
        res.setName(src.getName());
        res.setUuid(src.getUuid());
        res.setCompatibility(src.getCompatibility());
        res.setTimezone(src.getTimezone());
        res.setFirmware(src.getFirmware());
        res.setFirmwareUpdate(src.getFirmwareUpdate());
        res.setMcuFirmware(src.getMcuFirmware());
        // Dates and the usage period are copied as plain values with no unit conversion, unlike
        // ActiveQuarorix, which turns seconds into Calendar.
        res.setInitUsagePeriod(src.getInitUsagePeriod());
        res.setInstallationDate(src.getInstallationDate());
        res.setModel(src.getModel());
        res.setRebootPeriod(src.getRebootPeriod());
        res.setLastSyncDate(src.getLastSyncDate());

        return res;
    }

}
