/*
 * Gson-mapped holder for a named structure. The JSON keys name, thermostats and structure_id fill
 * the three fields, either through the no-argument constructor when Gson reads JSON or through the
 * full constructor.
 */
package com.dradevio.quarorix.settings.externaldevices.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Structure {

    @SerializedName("name")
    private String name;
    /**
     * The thermostats key holds a list of id strings, not Thermostat objects.
     */
    @SerializedName("thermostats")
    private List<String> thermostatsIds;
    @SerializedName("structure_id")
    private String structureId;

    public Structure() {
        super();
    }

    public Structure(String name, List<String> thermostatsIds, String structureId) {
        super();
        this.name = name;
        this.thermostatsIds = thermostatsIds;
        this.structureId = structureId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up in this object. It is null
     * when the JSON lacked the key or nothing set it.
     */
    public List<String> getThermostatsIds() {
        return thermostatsIds;
    }

    public void setThermostatsIds(List<String> thermostatsIds) {
        this.thermostatsIds = thermostatsIds;
    }

    public String getStructureId() {
        return structureId;
    }

    public void setStructureId(String structureId) {
        this.structureId = structureId;
    }

    @Override
    public String toString() {
        return "Structure{" +
                "name='" + name + '\'' +
                ", thermostatsIds=" + thermostatsIds +
                ", structureId='" + structureId + '\'' +
                '}';
    }
}
