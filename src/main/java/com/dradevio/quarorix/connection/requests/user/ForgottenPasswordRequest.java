/*
 * Asks the server to start password recovery for a user name and reports success or failure to the
 * listener. Authorization and host-resolution errors are thrown out of execute instead of reaching
 * the listener.
 */
package com.dradevio.quarorix.connection.requests.user;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.exception.UnauthorizedException;

/**
 * Send a forgotten password request
 */
public class ForgottenPasswordRequest extends Request {

    private static final String TAG = "ForgottenPasswordRequest";
    private final String username;

    public ForgottenPasswordRequest(String username, RequestListener listener) {
        super(listener);
        this.username = username;
    }

    @Override
    public void execute() throws Exception {
        try {
            User uClient = ClientFactory.buildUserClient(username);
            uClient.Forgotten();
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        }  catch (Exception e) {
            // Rethrown before the listener is told, while account creation notifies the listener
            // first.
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
            Log.e(TAG, "Failed : " + e.getMessage() );
            if (mListener != null) {
                mListener.onFailure(e);
                // The return sits inside the null check; without a listener the code falls through
                // to the success block, whose own null check skips it, so nothing is reported.
                return;
            }
        }
        if (mListener != null) {
            Log.e(TAG, "onSuccess");
            mListener.onSuccess();
        }
    }
}
