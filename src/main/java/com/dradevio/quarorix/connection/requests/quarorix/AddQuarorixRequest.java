/*
 * Registers a device id with the logged-in owner's account through a client built from the stored
 * credentials, then signals success with no payload. UnauthorizedException and unresolved-host
 * errors propagate to the caller; any other failure goes to onFailure and ends the call.
 */
package com.dradevio.quarorix.connection.requests.quarorix;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class AddQuarorixRequest extends Request {

	private String uuid;
	private static final String TAG = AddQuarorixRequest.class.getSimpleName();
	private UserAuthentication userAuth = null;

	public AddQuarorixRequest(String uuid, RequestListener listener) {
		super(listener);
		this.uuid = uuid;
	}

	@Override
	public void execute() throws Exception {
		try {
			// Credentials are read on each execute and kept in the field for the builder call
			// below.
			userAuth = getCredentials();
			Log.e(TAG, "userAuth : " + userAuth);
			ClientFactory.buildLoggedOwnerClient(userAuth.getUserName(),userAuth.getUserName(),userAuth.getPassword())
					.Add(uuid);
		} catch (UnauthorizedException ex) {
			Log.e(TAG, "Unauthorized");
			throw ex;
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
				throw e;
			else {
				Log.e(TAG, "Failed : " + e.getMessage());
				if (mListener != null) mListener.onFailure(e);
				return;
			}
		}

		// Reached only when the Add call returned without throwing.
		if (mListener != null) mListener.onSuccess();
	}
}
