/*
 * Fetches a user's profile with a name and password and passes the resulting UserData to the
 * listener. Authorization and host-resolution errors are thrown to the caller, and any other error
 * goes to onFailure.
 */
package com.dradevio.quarorix.connection.requests.user;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class GetUserInfoRequest extends Request {

    private static final String TAG = "GetUserInfoRequest";
    private String username;
    private String password;

    public GetUserInfoRequest(String username, String password, RequestListener listener) {
        super(listener);

        this.username = username;
        this.password = password;
    }

    @Override
    public void execute() throws Exception {
        UserData userData;

        try {
            User uClient = ClientFactory.buildUserClient(username);

            // Sets the credentials on the client before Get is called.
            uClient.SetUserPassword(username, password);

            userData = uClient.Get();

        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        }catch (Exception e) {
            // A host-resolution failure is rethrown without notifying the listener, as in the
            // password recovery request.
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
            Log.e(TAG, "Failed : " + e.getMessage() );
            if (mListener != null) {
                mListener.onFailure(e);
            }
            // Ends a failed call here; userData is assigned only when Get succeeds.
            return;
        }
        if (mListener != null) {
            mListener.onSuccess(userData);
        }
    }
}
