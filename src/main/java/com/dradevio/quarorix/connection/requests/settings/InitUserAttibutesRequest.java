/*
 * Makes sure the user's attribute list holds a "temperature" attribute set to the given unit.
 * execute fetches the list and takes the first attribute of that name. If none exists, it appends
 * a new one built from userId, the name, the given unit's name and the default unit's name. It
 * then sets the attribute's current value and writes the whole list back. Success carries no data;
 * authorization errors are rethrown, and other errors are reported and rethrown only for
 * host-resolution failures.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.List;

public class InitUserAttibutesRequest extends Request {
    private static final String TAG = InitUserAttibutesRequest.class.getSimpleName();
    private final TemperatureUnit temperatureUnit;
    private final int userId;

    public InitUserAttibutesRequest(int userId, TemperatureUnit temperatureUnit, RequestListener listener) {
        super(listener);
        this.userId = userId;
        this.temperatureUnit = temperatureUnit;
    }

    @Override
    public void execute() throws Exception {
        User client = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(),
                getCredentials().getJwt());
        try {
            List<Attribute> userAttributes = client.GetUserAttributes();
            Attribute tempAttribute = null;
            // Only the first match is used; later attributes with the same name are left unchanged
            // and sent as they are.
            for (Attribute attr : userAttributes) {
                if (attr.getName().equals("temperature")) {
                    tempAttribute = attr;
                    break;
                }
            }
            if (tempAttribute == null) {
                tempAttribute = new Attribute(userId, "temperature", temperatureUnit.getName(),
                        TemperatureUnit.getDefaultUnit().getName());
                userAttributes.add(tempAttribute);
            }
            // Set for both found and new attributes, so an existing temperature attribute is
            // overwritten with this unit.
            tempAttribute.setCurrentValue(this.temperatureUnit.getName());
            // The full list goes back, so other attributes are resent unchanged.
            client.SetUserAttributes(userAttributes);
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
