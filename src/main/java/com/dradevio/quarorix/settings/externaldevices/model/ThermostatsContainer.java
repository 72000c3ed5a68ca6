/*
 * Gson wrapper whose thermostats JSON object maps string keys to Thermostat records.
 */
package com.dradevio.quarorix.settings.externaldevices.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ThermostatsContainer {

    @SerializedName("thermostats")
    private HashMap<String, Thermostat> thermostats;

    public ThermostatsContainer() {
        super();
    }

    public ThermostatsContainer(HashMap<String, Thermostat> thermostats) {
        super();
        this.thermostats = thermostats;
    }

    /**
     * Returns the stored map itself. It is null until set or deserialized.
     */
    public HashMap<String, Thermostat> getThermostats() {
        return thermostats;
    }

    public void setThermostats(HashMap<String, Thermostat> thermostats) {
        this.thermostats = thermostats;
    }

    @Override
    public String toString() {
        return "ThermostatsContainer{" +
                "thermostats=" + thermostats +
                '}';
    }
}
