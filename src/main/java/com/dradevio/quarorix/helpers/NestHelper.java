/*
 * Builds the URLs for an OAuth authorization-code flow against a home-device service and detects
 * the local callback that carries the code. The client id and secret are read from the application
 * class each time a URL is built. extractCode gets the code from the callback, and getAPIOAuthURL
 * puts it into the token request together with the client credentials. The token then fills the
 * device, structure and delete URLs.
 */
package com.dradevio.quarorix.helpers;

import com.dradevio.quarorix.QuarorixApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NestHelper {

    /**
     * The state value is a fixed literal that the success pattern expects back unchanged.
     */
    private static final String WEB_OAUTH_URL_FORMAT = "https://home.nest.com/login/oauth2?client_id=%s&state=STATE" ;
    private static final String API_OAUTH_URL_FORMAT = "https://api.home.nest.com/oauth2/access_token?client_id=%s&code=%s&client_secret=%s&grant_type=authorization_code";
    private static final String API_DELETE_OAUTH_URL_FORMAT = "https://api.home.nest.com/oauth2/access_tokens/%s";
    private static final String DEVICES_URL_FORMAT = "https://developer-api.nest.com/devices?auth=%s";
    private static final String STRUCTURES_URL_FORMAT = "https://developer-api.nest.com/structures?auth=%s";
    /**
     * A URL matches only when state comes before code exactly as written here, and group 1 takes
     * the rest of the URL after "code=".
     */
    private static final Pattern WEB_OAUTH_SUCCESS_PATTERN = Pattern.compile("^http://localhost:8080/auth/nest/callback\\?state=STATE&code=(.*)$");


    public static String getWebOAuthURL() {
        return String.format(WEB_OAUTH_URL_FORMAT, QuarorixApplication.getNestClientId());
    }

    public static String getAPIOAuthURL(String code) {
        // The arguments follow the placeholders in order: client id, then code, then client
        // secret.
        return String.format(API_OAUTH_URL_FORMAT, QuarorixApplication.getNestClientId(), code, QuarorixApplication.getNestClientSecret());
    }

    public static String getAPIOAuthDeleteURL(String authToken) {
        return String.format(API_DELETE_OAUTH_URL_FORMAT, authToken);
    }

    public static String getDevicesAPIURL(String authToken) {
        return String.format(DEVICES_URL_FORMAT, authToken);
    }

    public static String getStructuresAPIURL(String authToken) {
        return String.format(STRUCTURES_URL_FORMAT, authToken);
    }

    public static boolean isOAUTHSuccessURL(String url) {
        Matcher matcher = WEB_OAUTH_SUCCESS_PATTERN.matcher(url);
        return matcher.matches() ? true : false;
    }

    public static String extractCode(String url) {
        Matcher matcher = WEB_OAUTH_SUCCESS_PATTERN.matcher(url);
        // Returns null for any URL that isn't the callback.
        return matcher.matches() ? matcher.group(1) : null;
    }

}
