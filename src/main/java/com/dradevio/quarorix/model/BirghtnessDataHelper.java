/*
 * Compares two brightness records on their brightness value alone; both arguments must be
 * non-null.
 */
package com.dradevio.quarorix.model;

import com.quarorix.liblabclient.domain.BrightnessData;

public class BirghtnessDataHelper {

    public static boolean equals(BrightnessData one, BrightnessData two){
        return one.getBrightness() == two.getBrightness();
    }

}
