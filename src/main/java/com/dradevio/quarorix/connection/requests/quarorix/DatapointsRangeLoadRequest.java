/*
 * Loads a device's datapoints between two timestamps at a given sampling, turns each raw row into
 * a Datapoint and passes the list to onSuccess. The constructor caps the requested window at
 * MAX_DAYS_INTERVAL days by moving the start forward, so the end timestamp always stays as given.
 * Unauthorized and unresolved-host errors propagate; other server errors go to onFailure.
 */
package com.dradevio.quarorix.connection.requests.quarorix;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.model.Datapoint;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.exception.core.ExceptionLab;

import java.util.ArrayList;
import java.util.List;

public class DatapointsRangeLoadRequest extends Request {

	private static final String TAG = DatapointsRangeLoadRequest.class.getSimpleName();
	/**
	 * Longest window in days. The constructor's arithmetic treats the timestamps as seconds.
	 */
	public static final int MAX_DAYS_INTERVAL = 42;

	private String uuid;
	private long startTimestamp;
    private long endTimestamp;
    private int sampling;

    public DatapointsRangeLoadRequest(String uuid, long startTimestamp, long endTimestamp, int sampling, RequestListener requestListener) {
        super(requestListener);
		this.uuid = uuid;
		this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.sampling = sampling;

		//Set up a maximum period, if necessary.
		long maxIntervalSec = MAX_DAYS_INTERVAL * 24L * 3600L;
		long dataIntervalSec = this.endTimestamp - this.startTimestamp;
		// Integer division truncates, so a 42.9-day window counts as 42 and passes unchanged; only
		// 43 whole days or more trigger the cap.
		long dataDaysInterval =  dataIntervalSec / (24l * 3600l);
		if (dataDaysInterval > MAX_DAYS_INTERVAL) {
			// Example: a 50-day window (4,320,000 s) is cut to its last 3,628,800 s, that is 42
			// days ending at the same end timestamp.
			this.startTimestamp = this.endTimestamp - maxIntervalSec;
		}
    }

	@Override
	public void execute() throws Exception {
		// The client is built outside the try, so failures while building it propagate without
		// reaching the listener.
		Device d = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());

        DatapointStrip datapointStrip = null;
        try {
            datapointStrip = d.GetDatapoint(startTimestamp, endTimestamp, sampling);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "DatapointsRangeLoadRequest failed : " + e.getMessage());
            throw e;
        } catch (ExceptionLab e) {
			// For other server errors the listener is notified once, and the request ends here.
			if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
				throw e;
			} else {
				Log.e(TAG, "Server exception: " + e.getHttpStatus() + " " + e.getMessage());
				if (mListener != null) mListener.onFailure(e);
				return;
			}
        }

        List<Datapoint> datapoints = new ArrayList<>();
        if (datapointStrip != null) {
            List<List<Number>> items  = datapointStrip.getDatapoints();
            for (int i=0, l=items.size(); i<l; i++)
            {
                List<Number> datapointVal = items.get(i);
                // Each row is paired with its strip when it is converted.
                Datapoint datapoint = new Datapoint(datapointStrip, datapointVal);
                datapoints.add(datapoint);
            }

            if (mListener != null) mListener.onSuccess(datapoints);
        }
        else {
            // A null strip is passed as the failure argument, so the listener receives null here.
            if (mListener != null) mListener.onFailure(datapointStrip);
        }
	}
}
