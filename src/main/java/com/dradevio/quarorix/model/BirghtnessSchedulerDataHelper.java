/*
 * Compares two brightness schedule records field by field: brightness, active flag, start, end and
 * timezone.
 */
package com.dradevio.quarorix.model;

import com.quarorix.liblabclient.domain.BrightnessSchedulerData;

public class BirghtnessSchedulerDataHelper {

    public static boolean equals(BrightnessSchedulerData one, BrightnessSchedulerData two){
        // Brightness uses ==. Each other field matches when both sides are null, or when both are
        // non-null and equal, so a null against any value fails. Both arguments must be non-null.
        return
            one.getBrightness() == two.getBrightness() &&
            (
                (one.getActive() == null && two.getActive() == null) ||
                (one.getActive() != null && two.getActive() != null && one.getActive().equals(two.getActive()))
            ) &&
            (
                (one.getStart() == null && two.getStart() == null) ||
                (one.getStart() != null && two.getStart() != null && one.getStart().equals(two.getStart()))
            ) &&
            (
                (one.getEnd() == null && two.getEnd() == null) ||
                (one.getEnd() != null && two.getEnd() != null && one.getEnd().equals(two.getEnd()))
            ) &&
            (
                (one.getTimezone() == null && two.getTimezone() == null) ||
                (one.getTimezone() != null && two.getTimezone() != null && one.getTimezone().equals(two.getTimezone()))
            );
    }

}
