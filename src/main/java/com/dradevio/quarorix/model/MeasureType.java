/*
 * Measure kinds; Metrics maps every one except TIME to a sensor.
 */
package com.dradevio.quarorix.model;

public enum MeasureType {
    TIME, PM, TMP, HUM, CO2, VOC, RAWL;
}
