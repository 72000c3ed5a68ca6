package com.dradevio.quarorix.settings.externaldevices.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one element of the LuxGEO devices array.
 */
public class ThermostatList {

    @SerializedName("uuid")
    private String uuid;
    @SerializedName("name")
    private String name;
    @SerializedName("location_id")
    private String locationId;
    @SerializedName("location_name")
    private String locationName;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getLocationName() {
        return locationName;
    }

    /**
     * "" when the device has no location, so that ExtSettingsActivity leaves it out.
     */
    public String locationId() {
        return locationId == null ? "" : locationId;
    }
}
