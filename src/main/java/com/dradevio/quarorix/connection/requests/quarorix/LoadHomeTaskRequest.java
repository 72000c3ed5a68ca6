/*
 * Loads everything the home screen needs for a device in one composite call. Each sub-response is
 * routed by its URI pattern to a Gson parse into device info, thresholds, STOMP endpoint or last
 * datapoint, and all four go to onSuccess together. Sub-responses that match no pattern are
 * ignored. The parsed results live in fields that are never reset, so a value missing from one
 * response keeps whatever an earlier execute on the same instance stored, or stays null.
 */
package com.dradevio.quarorix.connection.requests.quarorix;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.Thresholds;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.type.CompositeResponse;
import com.google.gson.Gson;

public class LoadHomeTaskRequest extends Request{
    private static final String TAG = LoadHomeTaskRequest.class.getSimpleName();

    private String uuid;
    private User userClient;

    private DeviceInfoData deviceInfoData;
    private MapThresholds thresholdsMap;
    private StompEndPointInfo stompInfo;
    private DatapointStrip lastDatapointStrip;
    /**
     * Same object as the one handed to super, but it is called with no null check, so it must be
     * non-null.
     */
    private RequestListener taskListener;

    public LoadHomeTaskRequest(String uuid, RequestListener taskListener) {
        super(taskListener);
        this.uuid = uuid;
        this.taskListener = taskListener;
    }

    @Override
    public void execute() throws Exception {
        userClient = ClientFactory.buildLoggedUserClient(getCredentials());
        Log.i(TAG, "loadHomeTask for " + uuid + " ...");

        CompositeResponse response = null;

            try {
                // A null uuid skips the call, leaves the response null and ends in the failure
                // path below.
                if (uuid != null) {
                    response = userClient.CompositeAppLoadHome(uuid);
                }
            } catch (InternalServerErrorException e) {
                e.printStackTrace();
            }

            if (response == null)
            {
                // The listener gets a no-argument onFailure, and the thrown exception also reports
                // the failure to the caller.
                taskListener.onFailure();
                throw new Exception("No response");
            }
            else
            {
                Gson gson = new Gson();

                for (CompositeResponse.HttpResponse httpResponse : response.responses)
                {
                    Log.i("LoadHomeTask", "URI: " + httpResponse.uri);
                    Log.i("LoadHomeTask", "response: " + httpResponse.response);

                    // Patterns are tried in order and the first match wins. For example,
                    // ".../device/abc/info/" fills deviceInfoData, and
                    // ".../device/abc/thresholds/" falls through to the thresholds branch.
                    if (httpResponse.uri.matches("^.*/user/.*/stomp/$"))
                    {
                        stompInfo = gson.fromJson(httpResponse.response, StompEndPointInfo.class);
                    }
                    else if (httpResponse.uri.matches("^.*/device/.*/info/$"))
                    {
                        deviceInfoData = gson.fromJson(httpResponse.response, DeviceInfoData.class);
                    }
                    else if (httpResponse.uri.matches("^.*/device/.*/thresholds/.*$"))
                    {
                        thresholdsMap = gson.fromJson(httpResponse.response, MapThresholds.class);
                        // The "allpollu" entry is created when absent, so after any thresholds
                        // response the map holds it with the values set below.
                        Thresholds thresholds = thresholdsMap.get("allpollu");
                        if (thresholds == null) {
                            thresholds = new Thresholds();
                            thresholdsMap.put("allpollu", thresholds);
                        }
                        // Overall pollution thresholds are fixed on the client side
                        thresholds.setMinimum(0);
                        thresholds.setThreshold(50);
                        thresholds.setMaximum(100);
                        thresholds.setWeightAllpolu(0);
                    }
                    else if (httpResponse.uri.matches("^.*/device/.*/datapoint/.*/last/.*$"))
                    {
                        lastDatapointStrip = gson.fromJson(httpResponse.response, DatapointStrip.class);
                    }
                }
                Log.i(TAG, "parsed device info data response, call onSuccess()");
                // Any part whose sub-response was absent is passed as null, unless an earlier
                // execute on this instance already filled it.
                taskListener.onSuccess(deviceInfoData, thresholdsMap, stompInfo, lastDatapointStrip);
            }

    }
}
