/*
 * Provides null-safe equality and copying for DeviceData on its name, uuid, userId and mac.
 */
package com.dradevio.quarorix.model;

import com.quarorix.liblabclient.domain.DeviceData;

public class DeviceDataHelper {

    public static boolean equals(DeviceData one, DeviceData two){
        // Each field matches when both sides are null, or when both are non-null and equal; one
        // null against a value fails. Both arguments must be non-null.
        return
                (
                        (one.getName() == null && two.getName() == null) ||
                        (one.getName() != null && two.getName() != null && one.getName().equals(two.getName()))
                ) &&
                (
                        (one.getUuid() == null && two.getUuid() == null) ||
                        (one.getUuid() != null && two.getUuid() != null && one.getUuid().equals(two.getUuid()))
                ) &&
                (
                        (one.getUserId() == null && two.getUserId() == null) ||
                        (one.getUserId() != null && two.getUserId() != null && one.getUserId().equals(two.getUserId()))
                ) &&
                (
                        (one.getMac() == null && two.getMac() == null) ||
                        (one.getMac() != null && two.getMac() != null && one.getMac().equals(two.getMac()))
                );
    }

    public static DeviceData clone(DeviceData one){
        // Copies exactly the four fields that equals compares into a new record; the argument must
        // be non-null.
        DeviceData res = new DeviceData();
        res.setMac(one.getMac());
        res.setUuid(one.getUuid());
        res.setUserId(one.getUserId());
        res.setName(one.getName());
        return res;
    }

}
