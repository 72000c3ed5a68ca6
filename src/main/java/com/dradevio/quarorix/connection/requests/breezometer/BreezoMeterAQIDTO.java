package com.dradevio.quarorix.connection.requests.breezometer;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target of the BreezoMeter answer. The request asks only for the field breezometer_aqi.
 */
public class BreezoMeterAQIDTO {

    @SerializedName("breezometer_aqi")
    private Integer aqi;

    /**
     * Null when the answer has no breezometer_aqi.
     */
    public Integer getAqi() {
        return aqi;
    }
}
