/*
 * Holds the signed-in user's session as static, process-wide state: id, credentials, JWT,
 * language, profile data, attribute list and temperature unit. The attribute list is the source
 * for the consent check and the temperature unit. setUserAttributes must run before gdprOk or
 * setTemperatureUnit, because both iterate the list without a null check. setUserClient copies the
 * client's JWT into the session, and logout uses the given RequestService to tear down the client,
 * the active Quarorix, push registration and stored credentials.
 */
package com.dradevio.quarorix.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.fcm.RemovePushDeviceRequest;
import com.dradevio.quarorix.helpers.I18N;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.UserData;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class User {

    /**
     * Names matched exactly against Attribute.getName() when scanning the user's attribute list.
     */
    public static final String TEMPERATURE_ATTRIBUTE_KEY = "temperature";
    public static final String PRIVAVY_POLICY_GRANTED_ATTRIBUTE_KEY = "consent_privacy_policy_granted";
    public static final String PRIVAVY_POLICY_DATE_ATTRIBUTE_KEY = "consent_privacy_policy_grant_time";
    public static final String ABOVE_13_GRANTED_ATTRIBUTE_KEY = "consent_above_13_granted";
    public static final String ABOVE_13_DATE_ATTRIBUTE_KEY = "consent_above_13_grant_time";

    /**
     * Static session state shared by every caller in the process, kept until a setter replaces it.
     */
    private static int id;
    private static String password, email, jwt, language;
    private static UserData userData;
    private static List<Attribute> userAttributes;
    private static TemperatureUnit temperatureUnit;
    private static com.quarorix.liblabclient.User userClient;

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String passwd) {
        password = passwd;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String mail) {
        email = mail;
    }

    public static UserData getUserData() {
        return userData;
    }

    public static List<Attribute> getUserAttributes() {
        return userAttributes;
    }

    /**
     * True only when both the privacy-policy and above-13 grant attributes exist with current
     * value exactly "true", so privacy "true" with above-13 "TRUE" gives false. A missing
     * attribute counts as not granted, and if a name appears twice the later entry wins.
     */
    public static boolean gdprOk() {
        boolean priGranted = false, aboveGranted = false;
        for (Attribute attr : userAttributes) {
            if (attr.getName().equals(PRIVAVY_POLICY_GRANTED_ATTRIBUTE_KEY)) {
                priGranted = attr.getCurrentValue().equals("true");
            }
            if (attr.getName().equals(ABOVE_13_GRANTED_ATTRIBUTE_KEY)) {
                aboveGranted = attr.getCurrentValue().equals("true");
            }
        }
        return priGranted && aboveGranted;
    }

    public static String getJwt() {
        return jwt;
    }

    public static void setJwt(String jwt) {
        User.jwt = jwt;
    }

    /**
     * Derives the unit from the stored attribute list on every call rather than returning the
     * temperatureUnit field cached by the setters.
     */
    public static TemperatureUnit getTemperatureUnit() {
        return getTemperatureUnit(userAttributes);
    }

    /**
     * Uses the first temperature attribute only, and falls back to
     * TemperatureUnit.getDefaultUnit() when the list is null, has no such attribute, or its value
     * matches no unit name.
     */
    public static TemperatureUnit getTemperatureUnit(List<Attribute> attributeList) {
        TemperatureUnit temperatureUnit = null;
        if (attributeList != null) {
            for (Attribute attr : attributeList) {
                if (attr.getName().equals(User.TEMPERATURE_ATTRIBUTE_KEY)) {
                    temperatureUnit = TemperatureUnit.getByName(attr.getCurrentValue());
                    if (temperatureUnit == null) {
                        temperatureUnit = TemperatureUnit.getDefaultUnit();
                    }
                    break;
                }
            }
        }
        if (temperatureUnit == null)
            temperatureUnit = TemperatureUnit.getDefaultUnit();
        return temperatureUnit;
    }

    /**
     * Changes the stored list in place, so any holder of the same list sees the new value. When no
     * temperature attribute exists, a new one owned by the current id is appended.
     */
    public static void setTemperatureUnit(TemperatureUnit temperatureUnit) {
        User.temperatureUnit = temperatureUnit;
        Attribute temperatureAttribute = null;

        for (Attribute attr : userAttributes) {
            if (attr.getName().equals(User.TEMPERATURE_ATTRIBUTE_KEY)) {
                temperatureAttribute = attr;
                break;
            }
        }

        if (temperatureAttribute == null) {
            // There is no attribute so we have to create one
            temperatureAttribute = new Attribute(getId(), User.TEMPERATURE_ATTRIBUTE_KEY, temperatureUnit.getName(), TemperatureUnit.getDefaultUnit().getName());
            userAttributes.add(temperatureAttribute);
        }
        temperatureAttribute.setCurrentValue(temperatureUnit.getName());
    }

    public static int getId() {
        return id;
    }

    public static void setId(int id) {
        User.id = id;
    }

    /**
     * Clears the session in this order: Intercom identity, user client, active Quarorix, queued
     * push-device removal, auth state, then stored password and environment. Email and the cached
     * JWT are not cleared here.
     */
    public static void logout(RequestService service) {
        Log.i("bigint Logout", "LOGOUT");

        // no more user attributed to intercom
        Intercom.client().reset();

        setUserClient(null);

        // unset active quarorix
        ActiveQuarorix.setInstance(service, null);

        // remove firebase token
        RemovePushDeviceRequest req = new RemovePushDeviceRequest(service, null);
        service.addRequestToQueue(req);

        // set authentication state to false
        service.setAuthenticationState(false);

        // Remove password and environment from shared preferences
        SharedPreferences.Editor editor = Preferences.getInstance(service).edit();
        // A null value for PASSWORD has the same effect as removing the key, and commit writes
        // synchronously, so both entries are gone from storage when logout returns.
        editor.putString("PASSWORD", null);
        editor.remove("ENVIRONMENT");
        editor.commit();
    }

    public static void setUserClient(com.quarorix.liblabclient.User client) {
        User.userClient = client;
        // Only a non-null client overwrites the session JWT with the client's own.
        if (client != null)
            User.jwt = client.getJwt();
    }

    @Nullable
    public static com.quarorix.liblabclient.User getUserClient() {
        return userClient;
    }

    public static void setLanguage(String language) {
        User.language = language;
    }

    public static String getLanguage() {
        return language;
    }

    /**
     * userData must be non-null. An Accept-Language such as "fr" becomes the session language,
     * while a null or empty value falls back to I18N.getLang().
     */
    public static void setUserData(UserData userData) {
        User.userData = userData;
        String language = null;
        if (userData.getAcceptLanguage() != null && !userData.getAcceptLanguage().isEmpty())
            language = userData.getAcceptLanguage();
        else {
            language = I18N.getLang();
        }
        setLanguage(language);

    }

    /**
     * Keeps the list by reference and caches the unit from its first temperature attribute. If the
     * cached unit is still null after this scan, the default unit is used.
     */
    public static void setUserAttributes(List<Attribute> userAttributes) {
        User.userAttributes = userAttributes;

        // Parse user attributes..
        if (userAttributes != null) {
            for (Attribute attr : userAttributes) {
                if (attr.getName().equals(User.TEMPERATURE_ATTRIBUTE_KEY)) {
                    temperatureUnit = TemperatureUnit.getByName(attr.getCurrentValue());
                    break;
                }
            }
        }
        if (temperatureUnit == null) {
            temperatureUnit = TemperatureUnit.getDefaultUnit();
        }
    }

    /**
     * Same lookup as setTemperatureUnit, but on a caller-supplied list and user id, leaving the
     * static session untouched. It either appends a new attribute or updates the existing one's
     * current value.
     */
    public static void setTemperatureAttribute(ArrayList<Attribute> userAttributes, TemperatureUnit temperatureUnit, int userId) {
        Attribute temperatureAttribute = null;

        for (Attribute attr : userAttributes) {
            if (attr.getName().equals(User.TEMPERATURE_ATTRIBUTE_KEY)) {
                temperatureAttribute = attr;
                break;
            }
        }

        if (temperatureAttribute == null) {
            // There is no attribute so we have to create one
            userAttributes.add(new Attribute(userId, User.TEMPERATURE_ATTRIBUTE_KEY, temperatureUnit.getName(), TemperatureUnit.getDefaultUnit().getName()));
        } else {
            temperatureAttribute.setCurrentValue(temperatureUnit.getName());
        }
    }

}
