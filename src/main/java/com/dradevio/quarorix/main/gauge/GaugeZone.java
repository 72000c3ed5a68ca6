package com.dradevio.quarorix.main.gauge;

/**
 * The zones of the gauges that can be touched.
 */
public enum GaugeZone {
    // The PM gauge zone
    LEFT,

    // The VOC gauge zone
    RIGHT,

    // The CO2 gauge zone
    BOTTOM,

    // The score gauge zone (center)
    CENTER,

    // No zone
    NONE
}
