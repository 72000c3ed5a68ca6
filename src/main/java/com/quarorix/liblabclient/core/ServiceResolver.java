/*
 * Resolves the base URL for a named lab host key. GetLabAdrs first honours a JVM system property
 * named after the key. Otherwise getDefaultLabAdrs picks a per-environment map according to which
 * of the DEV, TESTSERVER, UATSERVER or PRODSERVER properties is set, checked in that order, and
 * with none set falls back to a user-set API domain or an Environment base URL. The four maps are
 * built once at class load; only the production map stays mutable, so setUserApiDomain can replace
 * its API entry. GetInputString is a separate helper that reads an HTTP response body into a
 * string.
 */
package com.quarorix.liblabclient.core;

import com.quarorix.liblabclient.exception.InternalServerErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class dictates the endpoint for each lab, and which lab will answer each
 * domain name
 */
public abstract class ServiceResolver {
    /**
     * Lists every key the constants below define; the per-environment maps hold entries for only
     * some of them, so a key listed here can still resolve to null in a given map.
     */
    public static final String[] LABS_HK = {
            "ApiLabHost", "AssembledLabHost", "ClientLabHost", "IdentityLabHost",
            "PerceptLabHost", "FarmLabHost", "GameLabHost", "RealTimeLabHost",
            "SchedulerLabHost", "OutdoorLabHost", "FirmwareLabHost", "AuthLabHost",
            "ReportLabHost", "AttributeLabHost", "ComposerLabHost", "TagLabHost",
            "CalibrationLabHost", "ExtdevLabHost", "Oauth2LabHost", "IftttLabHost",
            "IftttRtLabHost", "HandshakeLabHost", "NotifThresholdLabHost", "AlexaLabHost",
            "WeatherLabHost", "FwUpgradeLabHost", "ConnectLabHost"
    };

    /**
     * Null until setUserApiDomain is called; once set, it takes precedence over the default
     * environment for every key in getDefaultLabAdrs whenever no server property is set.
     */
    public static String USER_API_DOMAIN = null;
    protected Environment eEnvironnement = Environment.PROD;
    public static final String ALEXA_HK = "AlexaLabHost";
    public static final String API_HK = "ApiLabHost";
    public static final String ASMED_HK = "AssembledLabHost";
    public static final String CLIENT_HK = "ClientLabHost";
    public static final String IDENTITY_HK = "IdentityLabHost";
    public static final String PERCEPT_HK = "PerceptLabHost";
    public static final String GAME_HK = "GameLabHost";
    public static final String REALTIME_HK = "RealTimeLabHost";
    public static final String SCHEDULER_HK = "SchedulerLabHost";
    public static final String OUTDOOR_HK = "OutdoorLabHost";
    public static final String FIRMWARE_HK = "FirmwareLabHost";
    public static final String AUTH_HK = "AuthLabHost";
    public static final String REPORT_HK = "ReportLabHost";
    public static final String ATTRIBUTE_HK = "AttributeLabHost";
    public static final String COMPOSER_HK = "ComposerLabHost";
    public static final String TAG_HK = "TagLabHost";
    public static final String CALIBRATION_HK = "CalibrationLabHost";
    public static final String EXT_DEV_HK = "ExtdevLabHost";
    public static final String OAUTH2_HK = "Oauth2LabHost";
    public static final String IFTTT_HK = "IftttLabHost";
    public static final String IFTTTRT_HK = "IftttRtLabHost";
    public static final String HANDSHAKE_HK = "HandshakeLabHost";
    public static final String NOTIFTHRESH_HK = "NotifThresholdLabHost";
    public static final String WEATHER_HK = "WeatherLabHost";
    public static final String FARM_HK = "FarmLabHost";
    public static final String FWUPG_HK = "FwUpgradeLabHost";
    public static final String CONNECT_HK = "ConnectLabHost";

    public static final String IP_HTTPHEADER = "IP_REMOTE_APILAB";

    public static final String DEFAULT_LOCAL_DOMAIN = "localhost:8080";
    public static final String DEFAULT_TEST_DOMAIN = "api-test.vendor.example";
    public static final String DEFAULT_UAT_DOMAIN = "api-uat.vendor.example";
    public static final String DEFAULT_PROD_DOMAIN = "api.vendor.example";

    /**
     * Resolves the address of a lab, defaulting to the LOCAL environment.
     */
    public static String GetLabAdrs(String labHost) {
        return GetLabAdrs(labHost, Environment.LOCAL);
    }

    public static String GetLabAdrs(String labHost, Environment default_environment) {
        String host;

        // First look if the person override a specific host.
        host = System.getProperty(labHost);
        if (host != null) {
            return host;
        }

        host = getDefaultLabAdrs(labHost, default_environment);
        if (host == null) {
            throw new InternalServerErrorException("Can't find domain lab for [" + labHost + "]");
        } else {
            return host;
        }
    }

    /**
     * Reads the connection's response body as UTF-8 line by line, putting a carriage return after
     * each line: a body "a\nb" becomes "a\rb\r", and an empty body gives "". Closing the reader
     * also closes the stream from getInputStream; any IOException from opening or reading the
     * stream propagates to the caller.
     */
    public static String GetInputString(HttpURLConnection conn) throws IOException {
        InputStream inSt = conn.getInputStream();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inSt, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\r');
            }

            return sb.toString();
        }
    }

    public static void setUserApiDomain(String domain) {
        USER_API_DOMAIN = domain;
        String host = Environment.PROD.sProtocol + domain;
        PROD_LABS.put("ApiLabHost", host);
    }

    /**
     * The environment properties are checked only for presence, not value, and the first one found
     * wins: with both DEV and PRODSERVER set, the local map is used. Map lookups return null for
     * keys without an entry, such as ReportLabHost under DEV or AssembledLabHost under TESTSERVER,
     * and GetLabAdrs turns that null into an exception.
     */
    protected static String getDefaultLabAdrs(
            String labHost, Environment default_environment) {
        if (System.getProperty("DEV") != null) {
            return adrForLocal(labHost);
        }

        if (System.getProperty("TESTSERVER") != null) {
            return adrForTest(labHost);
        }

        if (System.getProperty("UATSERVER") != null) {
            return adrForUAT(labHost);
        }

        if (System.getProperty("PRODSERVER") != null) {
            return adrForProd(labHost);
        }

        // From here on the result ignores labHost: every key gets the same base URL, with no
        // per-lab path such as /gamelab.
        if (ServiceResolver.USER_API_DOMAIN != null) {
            return Environment.PROD.sProtocol + ServiceResolver.USER_API_DOMAIN;
        }

        return default_environment.GetBaseUrl();
    }

    private static String adrForLocal(String labHost) {
        return LOCAL_LABS.get(labHost);
    }

    private static String adrForTest(String labHost) {
        return TEST_LABS.get(labHost);
    }

    private static String adrForUAT(String labHost) {
        return UAT_LABS.get(labHost);
    }

    private static String adrForProd(String labHost) {
        return PROD_LABS.get(labHost);
    }

    public enum Environment {
        LOCAL("http://", DEFAULT_LOCAL_DOMAIN),
        TEST("http://", DEFAULT_TEST_DOMAIN),
        UAT("http://", DEFAULT_UAT_DOMAIN),
        PROD("https://", DEFAULT_PROD_DOMAIN);

        private final String sHost;
        private final String sProtocol;

        Environment(String protocol, String host) {
            this.sHost = host;
            this.sProtocol = protocol;
        }

        public String GetHost() {
            return sHost;
        }

        /**
         * Package-private; the outer class reads sProtocol directly instead.
         */
        String GetProtocol() {
            return sProtocol;
        }

        public String GetBaseUrl() {
            return sProtocol + sHost;
        }
    }

    /**
     * Built once when the class initialises; the wrapper makes any later put on these three maps
     * throw UnsupportedOperationException.
     */
    private static final Map<String, String> LOCAL_LABS = Collections.unmodifiableMap(getLocalURLs());
    private static final Map<String, String> TEST_LABS = Collections.unmodifiableMap(getTestURLs());
    private static final Map<String, String> UAT_LABS = Collections.unmodifiableMap(getUatURLs());
    // Left modifiable so that setUserApiDomain can override the API host
    private static final Map<String, String> PROD_LABS = getProdURLs();

    private static Map<String, String> getLocalURLs() {
        Map<String, String> urls = new HashMap<>();
        urls.put(API_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/gatewaylab");
        urls.put(ASMED_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/assembledlab");
        urls.put(CLIENT_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/clientlab");
        urls.put(IDENTITY_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/identitylab");
        urls.put(PERCEPT_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/perceptlab");
        urls.put(FARM_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/farmlab");
        urls.put(GAME_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/gamelab");
        urls.put(REALTIME_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/realtimelab");
        urls.put(SCHEDULER_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/schedulerlab");
        urls.put(OUTDOOR_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/outdoorlab");
        urls.put(FIRMWARE_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/firmwarelab");
        urls.put(AUTH_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/authlab");
        urls.put(ATTRIBUTE_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/attributelab");
        urls.put(COMPOSER_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/composerlab");
        urls.put(TAG_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/taglab");
        urls.put(CALIBRATION_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/calibrationlab");
        urls.put(EXT_DEV_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/extdevlab");
        urls.put(OAUTH2_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/oauth2lab");
        urls.put(HANDSHAKE_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/handshakelab");
        urls.put(NOTIFTHRESH_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/notifthresholdlab");
        urls.put(ALEXA_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/alexalab");
        urls.put(WEATHER_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/weatherlab");
        urls.put(FWUPG_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/fwupgradelab");
        urls.put(CONNECT_HK, "http://" + DEFAULT_LOCAL_DOMAIN + "/connectlab");
        return urls;
    }

    /**
     * Test, UAT and production each map the same nine keys, one host per lab, with ApiLabHost
     * pointing at that environment's default domain; any other key resolves to null.
     */
    private static Map<String, String> getTestURLs() {
        String prefix = "http://";
        Map<String, String> urls = new HashMap<>();
        urls.put(API_HK, prefix + DEFAULT_TEST_DOMAIN);
        urls.put(CLIENT_HK, prefix + "clientlab-test.vendor.example");
        urls.put(IDENTITY_HK, prefix + "identitylab-test.vendor.example");
        urls.put(PERCEPT_HK, prefix + "perceptlab-test.vendor.example");
        urls.put(FARM_HK, prefix + "farmlab-test.vendor.example");
        urls.put(GAME_HK, prefix + "gamelab-test.vendor.example");
        urls.put(REALTIME_HK, prefix + "realtimelab-test.vendor.example");
        urls.put(SCHEDULER_HK, prefix + "schedulerlab-test.vendor.example");
        urls.put(OUTDOOR_HK, prefix + "outdoorlab-test.vendor.example");
        return urls;
    }

    /**
     * The lab hosts here use the internal-vendor.example domain, while ApiLabHost uses
     * DEFAULT_UAT_DOMAIN.
     */
    private static Map<String, String> getUatURLs() {
        String prefix = "http://";
        Map<String, String> urls = new HashMap<>();
        urls.put(API_HK, prefix + DEFAULT_UAT_DOMAIN);
        urls.put(CLIENT_HK, prefix + "clientlab-uat.internal-vendor.example");
        urls.put(IDENTITY_HK, prefix + "identitylab-uat.internal-vendor.example");
        urls.put(PERCEPT_HK, prefix + "perceptlab-uat.internal-vendor.example");
        urls.put(FARM_HK, prefix + "farmlab-uat.internal-vendor.example");
        urls.put(GAME_HK, prefix + "gamelab-uat.internal-vendor.example");
        urls.put(REALTIME_HK, prefix + "realtimelab-uat.internal-vendor.example");
        urls.put(SCHEDULER_HK, prefix + "schedulerlab-uat.internal-vendor.example");
        urls.put(OUTDOOR_HK, prefix + "outdoorlab-uat.internal-vendor.example");
        return urls;
    }

    /**
     * Uses https, matching Environment.PROD's protocol, so a PRODSERVER lookup and the
     * USER_API_DOMAIN fallback build API URLs the same way.
     */
    private static Map<String, String> getProdURLs() {
        String prefix = "https://";
        Map<String, String> urls = new HashMap<>();
        urls.put(API_HK, prefix + DEFAULT_PROD_DOMAIN);
        urls.put(CLIENT_HK, prefix + "clientlab.vendor.example");
        urls.put(IDENTITY_HK, prefix + "identitylab.vendor.example");
        urls.put(PERCEPT_HK, prefix + "perceptlab.vendor.example");
        urls.put(FARM_HK, prefix + "farmlab.vendor.example");
        urls.put(GAME_HK, prefix + "gamelab.vendor.example");
        urls.put(REALTIME_HK, prefix + "realtimelab.vendor.example");
        urls.put(SCHEDULER_HK, prefix + "schedulerlab.vendor.example");
        urls.put(OUTDOOR_HK, prefix + "outdoorlab.vendor.example");
        return urls;
    }
}
