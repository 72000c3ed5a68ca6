/*
 * Serializable, Gson-mapped record of one thermostat: fan flag, display name, device id and a
 * structure_id, the same key that Structure carries.
 */
package com.dradevio.quarorix.settings.externaldevices.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Thermostat implements Serializable {

    /**
     * Read from has_fan. JSON without that key leaves it false.
     */
    @SerializedName("has_fan")
    private boolean hasFan;
    @SerializedName("name")
    private String name;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("structure_id")
    private String structureId;


    /**
     * Leaves the flag false and the three strings null until setters or Gson fill them.
     */
    public Thermostat() {
    }

    public Thermostat(boolean hasFan, String name, String deviceId, String structureId) {
        super();
        this.hasFan = hasFan;
        this.name = name;
        this.deviceId = deviceId;
        this.structureId = structureId;
    }

    /**
     * Getter for the fan flag, named after the field rather than with an is or get prefix.
     */
    public boolean hasFan() {
        return hasFan;
    }

    public void setHasFan(boolean hasFan) {
        this.hasFan = hasFan;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getStructureId() {
        return structureId;
    }

    public void setStructureId(String structureId) {
        this.structureId = structureId;
    }

    @Override
    public String toString() {
        return "Thermostat{" +
                "hasFan=" + hasFan +
                ", name='" + name + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", structureId='" + structureId + '\'' +
                '}';
    }
}
