/*
 * Sends a new location for a device and, on success, passes the location data and the class tag to
 * the listener. UnauthorizedException is rethrown. Other failures are reported to onFailure with
 * the tag, and unresolved-host failures are also rethrown after that.
 */
package com.dradevio.quarorix.connection.requests.quarorix;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class EditQuarorixLocationRequest extends Request {

	private static final String TAG = EditQuarorixLocationRequest.class.getSimpleName();
	private final String uuid;
	private final LocationData locationData;


	public EditQuarorixLocationRequest(String uuid, LocationData locationData, RequestListener listener) {
		super(listener);
		this.uuid = uuid;
		this.locationData = locationData;
	}

	@Override
	public void execute() throws Exception {
		Device d = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
		try {
			d.SetLocation(locationData);
			// The listener is called inside the try, so an exception thrown from onSuccess is
			// caught below and reported as a failure.
			if (mListener != null) mListener.onSuccess(locationData,TAG);
		} catch (UnauthorizedException ex) {
			Log.e(TAG, "Unauthorized");
			throw ex;
		} catch (Exception e) {
			// The listener is notified before the unresolved-host check, so the caller sees both
			// the callback and the rethrown exception.
			if (mListener != null) mListener.onFailure(e,TAG);
			if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
				throw e;
			} else {
				Log.e(TAG, "Failure : " + e.getMessage());
			}
		}
	}
}
