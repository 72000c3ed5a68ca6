/*
 * Keeps one process-wide snapshot of the currently selected device, built from a DeviceInfoData
 * record and reached through the static getInstance. setInstance(Context, DeviceInfoData) builds
 * the snapshot and also persists the device uuid. The ActiveQuarorix overload only swaps the
 * static reference. The constructor copies the record's fields, turns epoch-second dates into
 * Calendar objects, and keeps the record itself for getDeviceInfoData. Identity is by uuid alone,
 * so two snapshots of the same device compare equal even when other fields differ. Static fields
 * are not serialized with an instance.
 */
package com.dradevio.quarorix.model;

import android.content.Context;
import android.util.Log;

import com.dradevio.quarorix.helpers.Preferences;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.io.Serializable;
import java.util.Calendar;

public class ActiveQuarorix implements Serializable {
    private static final String TAG = "ActiveQuarorix";

    /**
     * Separate static slot with no link to instance; only setTmpUuid writes it and only getTmpUuid
     * reads it here.
     */
    private static String tmpUuid;

    /**
     * Null until a setInstance call, so getInstance returns null before then and callers must
     * check for it.
     */
    private static ActiveQuarorix instance;

    /**
     * Build a new ActiveQuarorix based on given instance, set this instance into shared preferences
     *
     * @param oru
     */
    public static void setInstance(Context ctxt, DeviceInfoData oru) {
        // A non-null record replaces the active device and stores its uuid under
        // "active_quarorix_uuid". Null only clears the in-memory instance; the stored preference
        // keeps the previous uuid.
        if (oru != null) {
            Log.w("BIGINT INSTANCE SET", oru.toString());
            instance = new ActiveQuarorix(oru);
            Preferences.setPreference(ctxt, "active_quarorix_uuid", oru.getUuid());
        } else {
            instance = null;
        }
    }

    /**
     * Get the active Quarorix instance
     *
     * @return ActiveQuarorix
     */
    public static ActiveQuarorix getInstance() {
        return instance;
    }

    private String uuid;
    private String mac;
    private String name;
    private Calendar installationDate;
    /**
     * Zero when the source record has no usage period.
     */
    private long initUsagePeriod;
    private String timeZone;
    private String compatibility;
    /**
     * Not filled by the constructor; it stays null until setIpAddress is called.
     */
    private String ipAddress;
    private String firmware;
    private String firmwareUpdate;
    private String mcuFirmware;
    private String model;
    private Calendar lastSyncDate;

    /**
     * The record the snapshot was built from; setters on this object change only the copied
     * fields, not this record.
     */
    private DeviceInfoData deviceInfoData;

    /**
     * Build a new ActiveQuarorix based on given quarorix instance
     *
     * @param oru
     */
    private ActiveQuarorix(DeviceInfoData oru) {
        Log.w("BIGINT INSTANCE ACTIVE", "New active quarorix (NAME: " + oru.getName()
                + ", uuid: " + oru.getUuid() + ")");
        this.uuid = oru.getUuid();
        this.name = oru.getName();
        this.mac = oru.getMac();
        this.name = oru.getName();
        this.compatibility = oru.getCompatibility();
        this.firmware = oru.getFirmware();
        this.firmwareUpdate = oru.getFirmwareUpdate();
        this.mcuFirmware = oru.getMcuFirmware();
        this.mac = oru.getMac();
        this.timeZone = oru.getTimezone();
        this.model = oru.getModel();
        // The getter returns a boxed value, so the null check avoids an unboxing
        // NullPointerException; the result widens to long.
        this.initUsagePeriod = oru.getInitUsagePeriod() == null ? 0 : oru.getInitUsagePeriod();
        if (oru.getInstallationDate() != null) {
            this.installationDate = Calendar.getInstance();
            // Source dates are epoch seconds. The 1000L factor converts them to milliseconds in
            // long arithmetic, so 1500000000 becomes 1500000000000.
            this.installationDate.setTimeInMillis(oru.getInstallationDate() * 1000L);

        } else {
            this.installationDate = null;
        }
        if (oru.getLastSyncDate() != null) {
            this.lastSyncDate = Calendar.getInstance();
            this.lastSyncDate.setTimeInMillis(oru.getLastSyncDate() * 1000L);
        } else {
            this.lastSyncDate = null;
        }
        this.deviceInfoData = oru;
    }

    public static String getTmpUuid() {
        return tmpUuid;
    }

    public static void setTmpUuid(String tmpUuid) {
        ActiveQuarorix.tmpUuid = tmpUuid;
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

    public void setCompatibility(String compatibility) {
        this.compatibility = compatibility;
    }

    public String getCompatibility() {
        return compatibility;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Takes an int, which is widened to the long field.
     */
    public void setInitUsagePeriod(int initUsagePeriod) {
        this.initUsagePeriod = initUsagePeriod;
    }

    public long getInitUsagePeriod() {
        return initUsagePeriod;
    }

    /**
     * Expects epoch seconds, like the constructor; a null argument throws NullPointerException
     * when unboxed.
     */
    public void setInstallationDate(Long time) {
        this.installationDate = Calendar.getInstance();
        this.installationDate.setTimeInMillis(time * 1000);
    }

    public Calendar getInstallationDate() {
        return installationDate;
    }

    /**
     * Replaces the static reference directly without touching preferences; passing null clears it.
     */
    public static void setInstance(ActiveQuarorix instance) {
        ActiveQuarorix.instance = instance;
    }

    /**
     * Stores the given Calendar reference as is, unlike the Long overload, which builds a new
     * Calendar.
     */
    public void setInstallationDate(Calendar installationDate) {
        this.installationDate = installationDate;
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

    public Calendar getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Calendar lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public DeviceInfoData getDeviceInfoData() {
        return deviceInfoData;
    }

    @Override
    public String toString() {
        // Omits deviceInfoData; the Calendar fields print through Calendar.toString.
        return "ActiveQuarorix{" +
                "uuid='" + uuid + '\'' +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", installationDate=" + installationDate +
                ", initUsagePeriod=" + initUsagePeriod +
                ", timeZone='" + timeZone + '\'' +
                ", compatibility='" + compatibility + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", firmware='" + firmware + '\'' +
                ", firmwareUpdate='" + firmwareUpdate + '\'' +
                ", mcuFirmware='" + mcuFirmware + '\'' +
                ", model='" + model + '\'' +
                ", lastSyncDate=" + lastSyncDate +
                '}';
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ActiveQuarorix that = (ActiveQuarorix) object;

        // Equality rests on uuid alone, and two snapshots with null uuids are equal.
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes uuid only, to stay consistent with equals; a null uuid hashes to 0.
        return uuid != null ? uuid.hashCode() : 0;
    }
}
