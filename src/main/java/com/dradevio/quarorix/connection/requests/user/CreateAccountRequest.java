/*
 * Registers a new account on the server, then sets its starting user attributes: the chosen
 * temperature unit plus four consent records stamped with the current date. On success the
 * listener gets the new UserData; on failure it gets the exception. Authorization errors skip the
 * listener and are thrown out of execute. Host-resolution failures reach the listener and are then
 * also thrown.
 */
package com.dradevio.quarorix.connection.requests.user;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.UserCreate;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Create the user's account
 */
public class CreateAccountRequest extends Request {

    private static final String TAG = "CreateAccountRequest";
    private final TemperatureUnit temperatureUnit;
    private final String acceptLanguage;
    private final String userName;
    private final String password;

    public CreateAccountRequest(String userName, String password, String acceptLanguage, TemperatureUnit temperatureUnit, RequestListener listener) {
        super(listener);
        this.userName = userName;
        this.password = password;
        this.acceptLanguage = acceptLanguage;
        this.temperatureUnit = temperatureUnit;
        Log.v(TAG, TAG);
    }

    @Override
    public void execute() throws Exception {
        Log.v(TAG, TAG + " execute");
        try {
            // The client is built from the user name alone; the password travels only inside
            // UserCreate.
            User uClient = ClientFactory.buildUserClient(userName);
            UserCreate userCreate = new UserCreate();
            userCreate.setPassword(password);
            UserData userData = uClient.Create(userCreate, acceptLanguage);

            List<Attribute> userAttributes = uClient.GetUserAttributes();
            Attribute userTemperature = null;

            // Reuses a temperature attribute the server already has, so the list does not get a
            // second one.
            for (Attribute attribute: userAttributes) {
                if (attribute.getName().equals("temperature")) {
                    userTemperature = attribute;
                    break;
                }
            }

            if (userTemperature == null) {
                // Built only when the server returned none; either way, the chosen unit becomes
                // the current value just below.
                userTemperature = new Attribute(userData.getId(), "temperature",
                        temperatureUnit.getName(), TemperatureUnit.getDefaultUnit().getName());
                userAttributes.add(userTemperature);
            }

            userTemperature.setCurrentValue(temperatureUnit.getName());

            // Two-digit year, month and day in the default locale; both value arguments of each
            // grant-time attribute get this same text.
            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd", Locale.getDefault());
            String now = sdf.format(new Date());

            // Consent flags are always written as granted, with both values set to "true".
            userAttributes.add(new Attribute(userData.getId(), null, "user", "consent_privacy_policy_granted", "true", "true"));
            userAttributes.add(new Attribute(userData.getId(), null, "user", "consent_privacy_policy_grant_time", now, now));
            userAttributes.add(new Attribute(userData.getId(), null, "user", "consent_above_13_granted", "true", "true"));
            userAttributes.add(new Attribute(userData.getId(), null, "user", "consent_above_13_grant_time", now, now));

            // One call sends the whole list, including attributes the server already had.
            uClient.SetUserAttributes(userAttributes);

            if (mListener != null) {
                mListener.onSuccess(userData);
            }

        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            // The listener hears about every other failure, even one that is then rethrown for an
            // unresolved host.
            if (mListener != null) {
                mListener.onFailure(e);
            }
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
            Log.e(TAG, "Failed : " + e.getMessage() );
        }
    }
}
