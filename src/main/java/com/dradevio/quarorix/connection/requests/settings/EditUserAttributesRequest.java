/*
 * Replaces the logged-in user's attribute list on the server with the given list and, on success,
 * hands that same list and TAG to the listener. Authorization errors are logged and rethrown
 * without notifying the listener. Other errors are passed to onFailure with TAG, then rethrown if
 * the message contains "Unable to resolve host" and logged otherwise.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.ArrayList;

public class EditUserAttributesRequest extends Request {
    private static final String TAG = EditUserAttributesRequest.class.getSimpleName();
    private final ArrayList<Attribute> userAttributes;

    public EditUserAttributesRequest(ArrayList<Attribute> userAttributes, RequestListener listener) {
        super(listener);
        this.userAttributes = userAttributes;
    }

    @Override
    public void execute() throws Exception {
        User client = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(), getCredentials().getJwt());
        try {
            // The whole list is sent as given; nothing here merges it with attributes already
            // stored.
            client.SetUserAttributes(userAttributes);
            if (mListener != null)
                mListener.onSuccess(userAttributes, TAG);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null)
                mListener.onFailure(e, TAG);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
