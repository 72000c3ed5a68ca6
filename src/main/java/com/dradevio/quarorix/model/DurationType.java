package com.dradevio.quarorix.model;

/**
 * The different durations the app can handle
 */
public enum DurationType {
    /**
     * Constants go from the shortest unit to the longest; ordinal() follows this order.
     */
    MINUTES, HOURS, DAYS, WEEKS, MONTHS;


}
