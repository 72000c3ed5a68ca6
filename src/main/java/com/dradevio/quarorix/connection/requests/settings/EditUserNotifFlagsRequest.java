/*
 * Saves the user's notification flags: the name-to-Boolean map is copied into a NotificationsFlags
 * and sent with a user client. Success carries no data. UnauthorizedException is logged and
 * rethrown; other failures are reported, rethrown on "Unable to resolve host" and logged
 * otherwise.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.HashMap;

public class EditUserNotifFlagsRequest extends Request {
    private static final String TAG = EditUserNotifFlagsRequest.class.getSimpleName();
    /**
     * Keys and values are copied as given; no key is checked here.
     */
    private final HashMap<String, Boolean> notificationsFlags;

    public EditUserNotifFlagsRequest(HashMap<String, Boolean> notificationsFlags,
                                     RequestListener listener) {
        super(listener);
        this.notificationsFlags = notificationsFlags;
    }

    @Override
    public void execute() throws Exception {
        User client = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(), getCredentials().getJwt());
        // The copy is made before the try, so any exception while copying reaches the caller
        // without onFailure.
        NotificationsFlags flags = new NotificationsFlags();
        flags.putAll(notificationsFlags);
        try {
            client.SetNotificationsFlags(flags);
            if (mListener != null)
                mListener.onSuccess();
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null)
                mListener.onFailure(e);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
