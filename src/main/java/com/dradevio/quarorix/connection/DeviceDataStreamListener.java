/*
 * Base class with empty callbacks for device datapoints, pull-to-refresh results and failures,
 * device status, and warm-up periods. Subclasses override only the events they need; the rest are
 * ignored.
 */
package com.dradevio.quarorix.connection;

import com.dradevio.quarorix.model.Datapoint;
import com.quarorix.liblabclient.domain.DeviceInitPeriod;
import com.quarorix.liblabclient.domain.DeviceStatus;

/**
 * Device data stream listener (device status, warm-up message, data) lightweight implementation
 */

public class DeviceDataStreamListener {

    public void onDeviceDatapoint(Datapoint datapoint) {
    }

    public void onDevicePullToRefresh(Datapoint datapoint) {
    }

    public void onDevicePullToRefreshFail(Error error) {
    }

    public void onDeviceStatus(DeviceStatus deviceStatus) {
    }

    public void onDeviceWarmUpMessage(DeviceInitPeriod period) {
    }

}
