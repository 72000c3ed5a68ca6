/*
 * Base client that turns a URL template into a full address, sends one JSON HTTP request with
 * Apache HttpClient and maps the reply with Jackson. Build creates a subclass by reflection and
 * sets its credentials. A call is staged in instance fields (method, body, extra headers), then
 * GetObjectRequest or GetListRequest runs JsonRequest and calls Init to reset those fields.
 * Because the staged state is shared per instance, setting and sending must happen in that order;
 * prepRequest and prepRequestList do both under the instance lock. A JWT found in a response
 * header replaces the stored one for later calls.
 */
package com.quarorix.liblabclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.core.ServiceResolver;
import com.quarorix.liblabclient.core.WsDefinition;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.misc.Cypher;
import com.quarorix.liblabclient.misc.HttpTools;
import com.quarorix.liblabclient.type.RawString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Base HTTP client for the lab web services.
 */
public abstract class ApiClient extends ServiceResolver implements WsDefinition {

    /**
     * The JWT travels both ways under this name: JsonRequest sends the stored token, and
     * parseResponseHeader stores any token the server returns.
     */
    public static final String JWT_TOKEN_HEADER = "X-AUTH-TOKEN";
    /**
     * Sent only when apiKey is non-empty, alongside whichever of JWT or basic auth is chosen.
     */
    public static final String AK_TOKEN_HEADER = "X-API-KEY-TOKEN";

    /**
     * Read once when the class loads, to put sdk.current.version into the default user agent; if
     * the property is absent the agent ends in "null".
     */
    public static final String MAVEN_PROPERTIES_PATH = "/maven.properties";
    /**
     * JsonRequest matches these with equals, so SetMethod must get the exact lowercase value;
     * "POST" is rejected.
     */
    public static final String POST = "post";
    public static final String PUT = "put";
    public static final String GET = "get";
    public static final String DELETE = "delete";

    // default user agent
    private static String userAgent = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " - ApiClient Java - "
            + System.getProperty("os.version") + " - Android SDK " + getPropertyFromFile(MAVEN_PROPERTIES_PATH, "sdk.current.version");
    /**
     * Fills {version} in sBaseUrl, URL-encoded by GetUrl.
     */
    protected String sVersion = "v2";
    /**
     * Starts at the LOCAL environment address until SetHost or SetHostLab replaces it; GetUrl
     * inserts it without encoding.
     */
    private String sHost = ServiceResolver.Environment.LOCAL.GetBaseUrl();
    private String domain = null;

    protected String sBaseUrl = "{host}/{version}/{what}/{who}/";
    protected String sWhat = "";
    protected String sWho = "";
    protected String sUserName = null;
    private String sPassword = null;
    private String sDelegation = null;

    /**
     * Set by SetJwt or Build, and overwritten by parseResponseHeader whenever a response carries
     * JWT_TOKEN_HEADER.
     */
    private String jwt = null;
    private String apiKey = null;

    /**
     * The next three fields hold the request being staged; Init returns them to GET, no body and
     * no extra headers.
     */
    private String sMethod;
    private Map<String, String> asRequestProperty;
    private String sBody;

    /**
     * Basic-auth client: JsonRequest sends an Authorization header only when both user and
     * password are non-null.
     */
    public static <T extends ApiClient> T Build(String who, String asUser, String password, Class<T> clazz) {
        T api = instanciate(who, clazz);
        api.SetUserPassword(asUser, password);
        api.SetDelegation(null);
        return api;
    }

    public static <T extends ApiClient> T Build(String who, Class<T> clazz) {
        return instanciate(who, clazz);
    }

    /**
     * Reuses the user and password overload, then sets the delegation that overload cleared, so ad
     * must not be null.
     */
    public static <T extends ApiClient> T Build(String who, AuthData ad, Class<T> clazz) {
        T api = Build(who, ad.getUsername(), ad.getPassword(), clazz);
        api.SetDelegation(ad.getDelegation());
        return api;
    }

    /**
     * JWT client; no user or password is set, so the JWT is the only credential unless one is
     * added later.
     */
    public static <T extends ApiClient> T Build(String who, String jwt, Class<T> clazz) {
        T api = instanciate(who, clazz);
        api.SetJwt(jwt);
        api.SetDelegation(null);
        return api;
    }

    /**
     * Init runs here so asRequestProperty is never null before the first header setter.
     */
    public ApiClient(String what, String who) {
        this.sWhat = what;
        this.sWho = who;
        Init();
    }

    /**
     * Final, so a subclass cannot change what the constructor calls; the new map also drops
     * Content-Type and Accept-Language set for the previous request.
     */
    public final void Init() {
        sMethod = ApiClient.GET;
        sBody = null;
        asRequestProperty = new HashMap<>();
    }

    public Environment GetEnvironment() {
        return this.eEnvironnement;
    }

    public void SetEnvironment(Environment eEnvironnement) {
        this.eEnvironnement = eEnvironnement;
    }

    public String getJwt() {
        return jwt;
    }

    /**
     * Resolves the lab through the inherited environment field, so SetEnvironment must come first
     * to change which address is used.
     */
    public void SetHostLab(String sLab) {
        sHost = GetLabAdrs(sLab, this.eEnvironnement);
    }

    protected String getHost() {
        return sHost;
    }

    public void SetHost(String host) {
        this.sHost = host;
    }

    public void SetVersion(String v) {
        this.sVersion = v;
    }

    public synchronized void SetMethod(String m) {
        this.sMethod = m;
    }

    public synchronized void SetBody(String b) {
        this.sBody = b;
    }

    private synchronized void SetContentType(final String sContent) {
        asRequestProperty.put("Content-Type", sContent);
    }

    protected synchronized void SetAcceptLanguage(final String sLang) {
        asRequestProperty.put("Accept-Language", sLang);
    }

    public synchronized void SetHeaderEntry(final String sHeaderName, final String sHeaderValue) {
        asRequestProperty.put(sHeaderName, sHeaderValue);
    }

    public static String GetUserAgent() {
        return userAgent;
    }

    public static void SetUserAgent(String uA) {
        ApiClient.userAgent = uA;
    }

    public synchronized String getDomain() {
        return domain;
    }

    public synchronized void setDomain(String domainName) {
        this.domain = domainName;
    }

    /**
     * True if the PRODSERVER system property exists with any value, even empty, or the environment
     * is PROD.
     */
    protected boolean isProd() {
        return System.getProperty("PRODSERVER") != null || eEnvironnement == Environment.PROD;
    }

    /**
     * Method and host are set before GetUrl because GetUrl reads sHost; holding the lock keeps
     * other callers of the synchronized setters from restaging in between.
     */
    protected synchronized <T> List<T> prepRequestList(String method, String lab, String sUrl, Class<T> type) {
        this.SetMethod(method);
        this.SetHostLab(lab);
        return this.GetListRequest(this.GetUrl(sUrl), type);
    }

    protected synchronized <T> T prepRequest(String method, String lab, String sUrl, Class<T> type) {
        this.SetMethod(method);
        this.SetHostLab(lab);
        return this.GetObjectRequest(this.GetUrl(sUrl), type);
    }

    /**
     * Serializes a POJO to JSON and sets it as the request body
     *
     * @param body the object to serialize
     */
    protected synchronized void SetBodyJson(Object body) {
        // A new mapper per call; a serialization failure is logged and rethrown, leaving the body
        // unchanged.
        ObjectMapper mapper = new ObjectMapper();
        try {
            SetBody(mapper.writeValueAsString(body));
            // Stored as a custom header, so it is sent in addition to the content type JsonRequest
            // puts on the entity.
            SetContentType("application/json;charset=UTF-8");
        } catch (JsonProcessingException ex) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new InternalServerErrorException("JsonProcessingException " + ex.getMessage());
        }
    }

    public void SetAuthData(AuthData ad) {
        SetUserPassword(ad.getUsername(), ad.getPassword());
        SetDelegation(ad.getDelegation());
    }

    public void SetUserPassword(String asUser, String password) {
        this.sUserName = asUser;
        this.sPassword = password;
    }

    public synchronized void SetJwt(String jwt) {
        this.jwt = jwt;
    }

    public synchronized void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public synchronized void SetDelegation(String sDelegationA) {
        this.sDelegation = sDelegationA;
    }

    public String GetUrl(String sUrl) {
        return sBaseUrl.replace("{host}", sHost).replace("{version}", Cypher.UrlEncodeUTF8(sVersion)).replace("{what}", Cypher.UrlEncodeUTF8(sWhat)).replace("{who}", Cypher.UrlEncodeUTF8(sWho)) + sUrl;
    }

    private String JsonRequest(String sUrl) {
        /* 
            Execute the request with the lab
         */
        HttpRequestBase req = null;
        // Only get, post, put and delete build a request; anything else leaves req null.
        if (sMethod.equals(ApiClient.GET)) {
            req = new HttpGet(sUrl);
        } else if (sMethod.equals(ApiClient.POST) || sMethod.equals(ApiClient.PUT)) {
            if (sMethod.equals(ApiClient.POST)) {
                req = new HttpPost(sUrl);
            } else {
                req = new HttpPut(sUrl);
            }
            // A body is attached only for POST and PUT; one staged for GET or DELETE is ignored
            // and then cleared by Init.
            if (sBody != null) {
                // Length is counted in UTF-8 bytes, not characters, so "é" counts as 2 and the
                // Content-Length matches the stream.
                final byte[] bodyBytes = sBody.getBytes(Charset.forName("utf-8"));
                final InputStream inputS = new ByteArrayInputStream(bodyBytes);
                InputStreamEntity input = new InputStreamEntity(inputS, bodyBytes.length);
                input.setContentType("application/json;charset=UTF-8");
                ((HttpEntityEnclosingRequestBase)req).setEntity(input);
            }
        } else if (sMethod.equals(ApiClient.DELETE)) {
            req = new HttpDelete(sUrl);
        }

        // Throws before any network I/O, naming the rejected method.
        if (req == null) {
            throw new InternalServerErrorException("HTTP " + sMethod + " method not supported");
        }

        // common headers
        req.addHeader("Accept-Charset", "UTF-8");
        req.addHeader("User-Agent", ApiClient.GetUserAgent());
        // A non-empty JWT wins over basic auth, except on URLs ending in "/login/", where the user
        // and password are sent instead if both are set.
        if (!StringUtils.isEmpty(jwt) && !sUrl.endsWith("/login/")) {
            req.addHeader(JWT_TOKEN_HEADER, jwt);
        } else if (sPassword != null && sUserName != null) {
            req.addHeader("Authorization", HttpTools.GetBasicAuth(this.sUserName, this.sPassword));
        }
        if (!StringUtils.isEmpty(apiKey)) {
            req.addHeader(AK_TOKEN_HEADER, apiKey);
        }

        if (sDelegation != null) {
            req.addHeader("AuthDelegation", sDelegation);
        }
        // Custom headers are added last with addHeader, which appends, so a name already added
        // above is sent twice rather than replaced.
        if (!asRequestProperty.isEmpty()) {
            Iterator<Entry<String, String>> it = asRequestProperty.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, String> pairs = it.next();
                req.addHeader(pairs.getKey(), pairs.getValue());
            }
        }

        int nCode;
        String res = null;
        // The client and its response are closed once the body and headers have been read.
        try (CloseableHttpClient httpclient = HttpClients.createDefault();
                CloseableHttpResponse response = httpclient.execute(req)) {
            nCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                res = EntityUtils.toString(entity, "UTF-8");
            }
            // Runs before the status check, so even an error response carrying a token updates
            // jwt.
            parseResponseHeader(response);
        } catch (IOException exception) {
            throw new InternalServerErrorException("CloseableHttpResponse or HttpEntity error : " + exception.getMessage());
        }

        // Codes of 400 and above are passed to HttpTools.ThrowsHttpException with the URL and
        // body; otherwise the body is returned, null if there was no entity.
        if (nCode >= 400) {
            HttpTools.ThrowsHttpException(sUrl, nCode, res);
        }
        return res;
    }

    public <T> T GetObjectRequest(String sUrl, Class<T> type) {
        T mapped;

        // Init runs only after JsonRequest returns; if JsonRequest throws, the staged method, body
        // and headers stay for the next call.
        String jsonRes = this.JsonRequest(sUrl);
        Init();
        // void.class skips parsing, so a command with no useful reply still runs and returns null.
        if (type == void.class) {
            return null;
        }

        // An empty or whitespace-only body maps to null; RawString gets the text unparsed, with no
        // JSON check.
        if (jsonRes != null && !jsonRes.trim().isEmpty()) {
            if (type.equals(RawString.class)) {
                return (T) new RawString(jsonRes);
            }

            try {
                // translate a JSON String to a POJO
                ObjectMapper mapper = new ObjectMapper();
                // Fields in the reply that type does not declare are skipped instead of failing
                // the mapping.
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapped = mapper.readValue(jsonRes, type);
            } catch (IOException ex) {
                throw new InternalServerErrorException("ObjectMapper IOException : " + ex.getClass().getSimpleName() + " : " + ex.getMessage() + " Json: " + jsonRes);
            }
        } else {
            mapped = null;
        }
        return mapped;
    }

    /**
     * Unlike GetObjectRequest there is no void or RawString case, and an empty body gives null,
     * not an empty list.
     */
    public <T> List<T> GetListRequest(String sUrl, Class<T> type) {
        List<T> mappedList;

        String jsonRes = this.JsonRequest(sUrl);
        Init();

        if (jsonRes != null && !jsonRes.trim().isEmpty()) {
            try {
                // translate a JSON String to a List of POJOs
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // Builds a List<type> descriptor so Jackson maps each array element to type
                // instead of to a generic map.
                mappedList = mapper.readValue(jsonRes, mapper.getTypeFactory().constructCollectionType(List.class, type));
            } catch (IOException ex) {
                throw new InternalServerErrorException("ObjectMapper IOException : " + ex.getClass().getSimpleName() + " : " + ex.getMessage() + " Json: " + jsonRes);
            }
        } else {
            mappedList = null;
        }
        return mappedList;
    }

    /**
     * Reads only the first JWT header; without one, the stored token is kept.
     */
    private void parseResponseHeader(CloseableHttpResponse response) {
        if (response.getFirstHeader(JWT_TOKEN_HEADER) != null) {
            this.jwt = response.getFirstHeader(JWT_TOKEN_HEADER).getValue();
        }
    }

    /**
     * The subclass needs a constructor taking one String, used as its {who}.
     */
    private static <T extends ApiClient> T instanciate(String who, Class<T> clazz) {
        try {
            // The subclass needs a constructor taking one String, the {who} of its URLs. Any
            // reflection failure is wrapped in a RuntimeException.
            return clazz.getDeclaredConstructor(String.class).newInstance(who);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A load failure is only logged, so the returned property is then null; the stream is closed
     * whether or not loading worked.
     */
    private static String getPropertyFromFile(final String filePath, final String propertyName) {
        Properties properties = new Properties();
        InputStream mavenProperties = ApiClient.class.getResourceAsStream(filePath);
        try {
            properties.load(mavenProperties);
        } catch (IOException ex) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.WARNING, "Error loading maven properties", ex);
        }
        try {
            mavenProperties.close();
        } catch (IOException ex) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.WARNING, "Error closing input stream", ex);
        }
        return properties.getProperty(propertyName);
    }
}
