/*
 * Builds the URLs for an OAuth authorization-code flow with a remote device service and recognises
 * the redirect that ends it. The web authorization URL starts the flow. isOAUTHSuccessURL and
 * extractCode test a loaded URL against the custom-scheme redirect pattern and pull out the code.
 * getAPIOAuthURL puts that code into the token request, and the resulting token goes into the
 * delete and device URLs. Each method is static and stateless, and the builders log their own
 * names at error level.
 */
package com.dradevio.quarorix.helpers;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LuxGEOHelper {

    private static final String TAG = LuxGEOHelper.class.getSimpleName();
    private static final String WEB_OAUTH_URL_FORMAT = "https://my.luxproducts.com/connect/oauth/authorize?grant_type=authorization_code&client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=quarorix://authorize";
    private static final String API_OAUTH_URL_FORMAT = "https://my.luxproducts.com/connect/oauth/token?code=%s&grant_type=authorization_code&redirect_uri=quarorix://authorize";
    private static final String API_DELETE_OAUTH_URL_FORMAT = "https://my.luxproducts.com/connect/oauth/token/%s";
    private static final String DEVICES_URL_FORMAT = "https://my.luxproducts.com/connect/api/v1/devices";
    /**
     * Only the redirect matches, and group 1 captures everything after "code=", including any
     * further query parameters.
     */
    private static final Pattern WEB_OAUTH_SUCCESS_PATTERN = Pattern.compile("^quarorix://authorize\\?code=(.*)$");

    public static String getWebOAuthURL() {
        Log.e(TAG, "getWebOAuthURL");
        return String.format(WEB_OAUTH_URL_FORMAT);
    }

    public static String getAPIOAuthURL(String code) {
        Log.e(TAG, "getAPIOAuthURL");
        // The code is inserted as given, with no URL encoding.
        return String.format(API_OAUTH_URL_FORMAT, code);
    }

    public static String getAPIOAuthDeleteURL(String authToken) {
        Log.e(TAG, "getAPIOAuthDeleteURL");
        return String.format(API_DELETE_OAUTH_URL_FORMAT, authToken);
    }

    public static String getDevicesAPIURL(String authToken) {
        Log.e(TAG, "getDevicesAPIURL");
        return String.format(DEVICES_URL_FORMAT, authToken);
    }

    public static boolean isOAUTHSuccessURL(String url) {
        Matcher matcher = WEB_OAUTH_SUCCESS_PATTERN.matcher(url);
        Log.e(TAG, "isOAUTHSuccessURL");
        Log.e(TAG, "isOAUTHSuccessURL matcher : "+matcher);
        // Matching is against the whole URL, so extra text before the scheme prevents a match.
        return matcher.matches() ? true : false;
    }

    public static String extractCode(String url) {
        Matcher matcher = WEB_OAUTH_SUCCESS_PATTERN.matcher(url);
        // A URL that isn't the redirect gives null, and a redirect ending right after "code="
        // gives an empty string.
        return matcher.matches() ? matcher.group(1) : null;
    }
}
