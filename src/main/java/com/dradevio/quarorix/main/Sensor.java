/*
 * Lists the sensors the app shows and ties each one to the MeasureType it reads. GLOBAL_INDEX maps
 * to RAWL.
 */
package com.dradevio.quarorix.main;

import com.dradevio.quarorix.model.MeasureType;

public enum Sensor {
    PARTICULATE_MATTER(MeasureType.PM),
    VOLATILE_COMPOUNDS(MeasureType.VOC),
    CARBON_DIOXIDE(MeasureType.CO2),
    TEMPERATURE(MeasureType.TMP),
    HUMIDITY(MeasureType.HUM),
    GLOBAL_INDEX(MeasureType.RAWL);

    /** The corresponding measure type for this sensor. */
    private MeasureType measureType;

    Sensor(MeasureType measureType) {
        this.measureType = measureType;
    }

    public MeasureType getMeasureType() {
        return measureType;
    }
}
