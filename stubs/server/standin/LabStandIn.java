// Stands in for the vendor's lab API (identitylab, composerlab, perceptlab, farmlab, clientlab and
// extdevlab under http://localhost:8080/<lab>lab/v2/, where ServiceResolver sends every lab call
// when the system property DEV is set) and starts the STOMP relay beside it. It answers only the
// endpoints that the app's requests call, plus the device's upload (datapoint/add/), and keeps its
// state in memory: what one call stores, the next one returns. The outside services that the app
// names by a fixed URL are answered beside it under /<host>/<path>, on localhost:8080 for http and
// on localhost:8443 (stubs/localhost.p12, a self-signed localhost certificate) for https.
package standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.core.LabReturn;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.DeviceStatus;
import com.quarorix.liblabclient.domain.DeviceToken;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.Interval;
import com.quarorix.liblabclient.domain.IntervalList;
import com.quarorix.liblabclient.domain.ListSensorData;
import com.quarorix.liblabclient.domain.ListSensorData.SensorData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.Thresholds;
import com.quarorix.liblabclient.domain.UserCreate;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.domain.UsernamePassword;
import com.quarorix.liblabclient.domain.extdev.ExternalDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.quarorix.liblabclient.type.CompositeResponse;
import com.quarorix.liblabclient.type.CompositeResponse.HttpResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the lab calls from in-memory state on a loopback HTTP server, while a loopback HTTPS
 * server carries only the outside-service contexts that outside() adds to both servers, and a
 * STOMP relay hands each SEND to DeviceStandIn.onSend. Requests that reach the root context go
 * through handle, which, holding LOCK, tries ROUTES in the order the static block registered them;
 * a route that is not open needs caller() to find an account or device, by a token it issued or by
 * Basic credentials, which earn one reused token per caller. The handler's answer goes back as
 * JSON, and a thrown Status or other exception becomes a LabReturn with its code. Accounts,
 * devices and tokens live in maps keyed by user name, uuid and token, which DeviceStandIn reads
 * and changes under the same LOCK. start() must run before outside() or any call, and stop() shuts
 * all three servers and empties those maps.
 */
public final class LabStandIn {

    static final int HTTP_PORT = 8080;
    /** Outside https services, under https://localhost:8443/<host>/<path> (Utils.resolveUrl). */
    static final int HTTPS_PORT = 8443;
    /** The self-signed localhost certificate of the https server, which runs and tests trust. */
    static final String KEYSTORE = "stubs/localhost.p12";
    static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    static final int STOMP_PORT = 61613;
    static final List<String> SENSORS = List.of("time", "pm", "tmp", "hum", "co2", "voc", "allpollu");
    static final List<String> UNITS = List.of("s", "ugm3", "C", "pc", "ppm", "ppb", "%");
    private static final List<Function<SensorData, Float>> VALUES =
            List.of(p -> p.pm, p -> p.tmp, p -> p.hum, p -> p.co2, p -> p.voc, p -> p.allpollu);
    /** The lab's reference scale per sensor (minimum, threshold, maximum): what thresholds/ answers. */
    private static final Map<String, float[]> SCALE = Map.of("pm", new float[] {0, 25, 150},
            "voc", new float[] {0, 300, 1000}, "co2", new float[] {400, 1300, 3000},
            "tmp", new float[] {18, 24, 30}, "hum", new float[] {30, 60, 80});

    private static final ObjectMapper JSON =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final List<Route> ROUTES = new ArrayList<>();

    /** Guards all the state below; held while a call runs and while the device stand-in reads. */
    static final Object LOCK = new Object();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, DeviceState> devices = new HashMap<>();
    private static final Map<String, Object> tokens = new HashMap<>();
    private static final Map<Object, String> issued = new HashMap<>();
    /** ids of accounts and intervals */
    private static int lastId;
    private static HttpServer http;
    private static HttpsServer https;
    static StompRelay stomp;

    static final class Account {
        final int id = ++lastId;
        final long created = System.currentTimeMillis() / 1000;
        String username, password, language;
        long forgotten;
        final Map<String, Attribute> attributes = new LinkedHashMap<>();
        NotificationsFlags flags = new NotificationsFlags();
        final List<DeviceToken> pushDevices = new ArrayList<>();
        /** by vendor/uuid; links by vendor/external uuid */
        final Map<String, ExternalDevice> extDevices = new LinkedHashMap<>();
        final Map<String, ExternalDeviceAssociation> links = new HashMap<>();
    }

    static final class DeviceState {
        final String uuid;
        /** the device's own credential (Basic uuid:key), given at provisioning */
        final String key = UUID.randomUUID().toString();
        DeviceInfoData info = new DeviceInfoData();
        Account owner;
        LocationData location = new LocationData();
        GeoLocation geo;
        final BrightnessData brightness = new BrightnessData();
        BrightnessSchedulerData schedule = new BrightnessSchedulerData();
        boolean online = true, upgrading;
        final List<Attribute> attributes = new ArrayList<>();
        List<NotificationThreshold> thresholds = new ArrayList<>();
        final TreeMap<Long, SensorData> points = new TreeMap<>();
        final Map<Integer, Interval> intervals = new TreeMap<>();

        DeviceState(String uuid) {
            this.uuid = uuid;
            // the factory LED timer, which the lab holds for every device: off, 07:00 to 22:00
            schedule.active = false;
            schedule.start = "07:00";
            schedule.end = "22:00";
            schedule.timezone = "UTC";
        }
    }

    /** Starts the lab on localhost:8080 and the STOMP relay on localhost:61613 (once). */
    public static synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        stomp = new StompRelay(STOMP_PORT, DeviceStandIn::onSend);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
        http.createContext("/", LabStandIn::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.start();
        ThermostatVendors.start();
        LegalStandIn.register();
        outside("api.breezometer.com", BreezoMeterStandIn::handle);
    }

    /** Answers an outside service, by its host name, on both servers: /<host>/<path>. */
    static void outside(String host, HttpHandler handler) {
        http.createContext("/" + host + "/", handler);
        https.createContext("/" + host + "/", handler);
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Stops both and forgets all state. */
    public static synchronized void stop() throws IOException {
        if (http == null) {
            return;
        }
        http.stop(0);
        https.stop(0);
        stomp.close();
        http = null;
        DeviceStandIn.stopAll();
        ThermostatVendors.clear();
        SetupDeviceStandIn.stopAll();
        BreezoMeterStandIn.clear();
        synchronized (LOCK) {
            accounts.clear();
            devices.clear();
            tokens.clear();
            issued.clear();
        }
    }

    /** The push devices (tokens) that the account has registered, for tests in other packages. */
    public static List<DeviceToken> pushDevices(String username) {
        synchronized (LOCK) {
            Account a = accounts.get(username);
            return a == null ? List.of() : List.copyOf(a.pushDevices);
        }
    }

    /**
     * Runs the stand-in on its own. With the arguments "uuid mac" it also provisions that device,
     * which uploads a made-up reading every minute.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("DEV", "true");
        start();
        System.out.println("Lab stand-in on http://localhost:" + HTTP_PORT + ", STOMP on localhost:" + STOMP_PORT);
        if (args.length == 2) {
            DeviceStandIn device = new DeviceStandIn(args[0], args[1]);
            Random r = new Random();
            while (true) {
                device.upload(DeviceStandIn.reading(System.currentTimeMillis() / 1000, 5 + 30 * r.nextFloat(),
                        19 + 6 * r.nextFloat(), 35 + 20 * r.nextFloat(), 450 + 800 * r.nextFloat(),
                        150 + 300 * r.nextFloat(), 100 * r.nextFloat()));
                Thread.sleep(60_000);
            }
        }
        Thread.currentThread().join();
    }

    /** A factory-provisioned device: known by uuid and mac, owned by nobody; returns its key. */
    static String provision(String uuid, String mac) {
        synchronized (LOCK) {
            DeviceState d = new DeviceState(uuid);
            d.info.uuid = uuid;
            d.info.mac = mac;
            devices.put(uuid, d);
            return d.key;
        }
    }

    static DeviceState device(String uuid) {
        return devices.get(uuid);
    }

    /** When the account last asked for a password reset (epoch ms, 0: never); no lab call reads it. */
    public static long forgotten(String username) {
        synchronized (LOCK) {
            return accounts.get(username).forgotten;
        }
    }


    // ---- HTTP ----------------------------------------------------------------------------------

    private interface Handler {
        Object answer(Call c) throws Exception;
    }

    private record Route(String method, Pattern path, boolean open, Handler handler) { }

    /** An error answer: the status and a LabReturn body, as the lab sends them. */
    private static final class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** {u} is a user name, {d} a device uuid; the path is /<lab>lab/v2/<path>. */
    private static void route(String method, String lab, String path, boolean open, Handler handler) {
        String regex = "/" + lab + "lab/v2/" + path.replace("{u}", "(?<u>[^/]+)").replace("{d}", "(?<d>[^/]+)");
        ROUTES.add(new Route(method, Pattern.compile(regex), open, handler));
    }

    private static final class Call {
        final HttpExchange x;
        final Matcher m;
        final Object caller;

        Call(HttpExchange x, Matcher m, Object caller) {
            this.x = x;
            this.m = m;
            this.caller = caller;
        }

        /** The account named in the path, which must be the caller's. */
        Account user() {
            return user(m.group("u"));
        }

        Account user(String name) {
            if (!(caller instanceof Account a) || !a.username.equals(name)) {
                throw new Status(403, "Not this account: " + name);
            }
            return a;
        }

        /** The device named in the path, which the caller must own (or be). */
        DeviceState dev() {
            return dev(m.group("d"));
        }

        DeviceState dev(String uuid) {
            DeviceState d = devices.get(uuid);
            if (d == null) {
                throw new Status(404, "Unknown device " + uuid);
            }
            if (caller != d && caller != d.owner) {
                throw new Status(403, "Not your device " + uuid);
            }
            return d;
        }

        long num(int group) {
            return Long.parseLong(m.group(group));
        }

        String text() throws IOException {
            return new String(x.getRequestBody().readAllBytes(), UTF_8);
        }

        <T> T body(Class<T> type) throws IOException {
            return JSON.readValue(text(), type);
        }

        <T> T body(TypeReference<T> type) throws IOException {
            return JSON.readValue(text(), type);
        }

        String query(String name) {
            String q = x.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], UTF_8);
                }
            }
            return null;
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        int code = 200;
        String out = null;
        try {
            synchronized (LOCK) {
                for (Route r : ROUTES) {
                    Matcher m = r.path.matcher(x.getRequestURI().getPath());
                    if (r.method.equals(x.getRequestMethod()) && m.matches()) {
                        Object caller = r.open ? null : caller(x);
                        if (!r.open && caller == null) {
                            throw new Status(401, "No credentials");
                        }
                        Object answer = r.handler.answer(new Call(x, m, caller));
                        out = answer == null ? "" : JSON.writeValueAsString(answer);
                        break;
                    }
                }
            }
            if (out == null) {
                throw new Status(404, "No such endpoint");
            }
        } catch (Status s) {
            code = s.code;
            out = JSON.writeValueAsString(new LabReturn(s.code, s.getMessage()));
        } catch (Exception e) {
            code = e instanceof JsonProcessingException ? 400 : 500;
            out = JSON.writeValueAsString(new LabReturn(code, String.valueOf(e)));
        }
        byte[] bytes = out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(bytes);
        }
    }

    /**
     * The account or device that the call authenticates as: an X-AUTH-TOKEN this stand-in issued,
     * or valid Basic credentials, answered with a token for that account in X-AUTH-TOKEN.
     */
    private static Object caller(HttpExchange x) {
        String token = x.getRequestHeaders().getFirst("X-AUTH-TOKEN");
        if (token != null) {
            Object caller = tokens.get(token);
            if (caller == null) {
                throw new Status(401, "Unknown token");
            }
            return caller;
        }
        String basic = x.getRequestHeaders().getFirst("Authorization");
        if (basic == null || !basic.startsWith("Basic ")) {
            return null;
        }
        String[] userPassword = new String(Base64.getDecoder().decode(basic.substring(6).trim()), UTF_8).split(":", 2);
        Account a = accounts.get(userPassword[0]);
        DeviceState d = devices.get(userPassword[0]);
        Object caller = a != null && a.password.equals(userPassword[1]) ? a
                : d != null && d.key.equals(userPassword[1]) ? d : null;
        if (caller == null) {
            throw new Status(401, "Wrong user name or password");
        }
        issueToken(x, caller);
        return caller;
    }

    private static void issueToken(HttpExchange x, Object caller) {
        x.getResponseHeaders().set("X-AUTH-TOKEN", issued.computeIfAbsent(caller, c -> {
            String t = UUID.randomUUID().toString();
            tokens.put(t, c);
            return t;
        }));
    }

    // ---- answers -------------------------------------------------------------------------------

    private static UserData userData(Account a) {
        UserData u = new UserData();
        u.id = a.id;
        u.username = a.username;
        u.acceptLanguage = a.language;
        u.create = a.created;
        return u;
    }

    private static StompEndPointInfo stompInfo() {
        StompEndPointInfo s = new StompEndPointInfo();
        s.ip = "localhost";
        s.port = STOMP_PORT;
        return s;
    }

    private static MapThresholds thresholds() {
        MapThresholds map = new MapThresholds();
        SCALE.forEach((sensor, s) -> {
            Thresholds t = new Thresholds();
            t.setMinimum(s[0]);
            t.setThreshold(s[1]);
            t.setMaximum(s[2]);
            map.put(sensor, t);
        });
        return map;
    }

    /** The stored points in [from, to], averaged per step seconds (step <= 0: each point). */
    private static DatapointStrip strip(DeviceState d, long from, long to, long step) {
        DatapointStrip s = new DatapointStrip();
        s.uuid = d.uuid;
        s.start = from;
        s.end = to;
        s.sensors = new ArrayList<>(SENSORS);
        s.units = new ArrayList<>(UNITS);
        TreeMap<Long, List<SensorData>> buckets = new TreeMap<>();
        for (SensorData p : d.points.subMap(from, true, to, true).values()) {
            long bucket = step > 0 ? from + (p.time - from) / step * step : p.time;
            buckets.computeIfAbsent(bucket, b -> new ArrayList<>()).add(p);
        }
        buckets.forEach((time, points) -> {
            List<Number> row = new ArrayList<>();
            row.add(time);
            for (Function<SensorData, Float> value : VALUES) {
                double sum = 0;
                int n = 0;
                for (SensorData p : points) {
                    if (value.apply(p) != null) {
                        sum += value.apply(p);
                        n++;
                    }
                }
                row.add(n == 0 ? null : sum / n);
            }
            s.datapoints.add(row);
        });
        return s;
    }

    /** The last period seconds before the latest point, per step (period 0: the latest point). */
    private static DatapointStrip last(DeviceState d, long period, long step) {
        long to = d.points.isEmpty() ? 0 : d.points.lastKey();
        return strip(d, to - period, to, step);
    }

    private static HttpResponse sub(String uri, Object answer) throws JsonProcessingException {
        HttpResponse r = new HttpResponse();
        r.uri = uri;
        r.response = JSON.writeValueAsString(answer);
        r.status = 200;
        return r;
    }

    private static CompositeResponse composite(List<HttpResponse> subs) {
        CompositeResponse c = new CompositeResponse();
        c.responses = subs;
        return c;
    }

    private static ExternalDeviceInfo extInfo(Account a, ExternalDevice ed) {
        ExternalDeviceInfo info = new ExternalDeviceInfo();
        info.extDev = ed;
        ExternalDeviceAssociation link = a.links.get(ed.vendor + "/" + ed.uuid);
        if (link != null) {
            info.internalUuid = link.internalUuid;
            info.sensorsTrigger = link.sensorsTrigger;
            info.activeLink = link.activeLink;
        }
        return info;
    }

    static {
        // identitylab: accounts, their attributes and language, device ownership
        route("POST", "identity", "user/{u}/create/", true, c -> {
            String name = c.m.group("u");
            UserCreate body = c.body(UserCreate.class);
            if (accounts.containsKey(name)) {
                throw new Status(409, "This username already exists");
            }
            if (body.password == null || body.password.isEmpty()) {
                throw new Status(400, "A password is needed");
            }
            Account a = new Account();
            a.username = name;
            a.password = body.password;
            a.language = c.x.getRequestHeaders().getFirst("Accept-Language");
            accounts.put(name, a);
            issueToken(c.x, a);
            return userData(a);
        });
        route("POST", "identity", "user/{u}/forgotten/", true, c -> {
            Account a = accounts.get(c.m.group("u"));
            if (a == null) {
                throw new Status(404, "Unknown user");
            }
            a.forgotten = System.currentTimeMillis();
            return null;
        });
        route("GET", "identity", "user/{u}/homehost/", false, c -> {
            c.user();
            return c.x.getRequestHeaders().getFirst("Host");
        });
        route("GET", "identity", "user/{u}/get/", false, c -> userData(c.user()));
        route("GET", "identity", "user/{u}/stomp/", false, c -> {
            c.user();
            return stompInfo();
        });
        route("POST", "identity", "user/{u}/language/([^/]+)/", false, c -> {
            c.user().language = c.m.group(2);
            return null;
        });
        route("GET", "identity", "user/{u}/attributes/", false, c -> new ArrayList<>(c.user().attributes.values()));
        route("POST", "identity", "user/{u}/attributes/", false, c -> {
            Account a = c.user();
            for (Attribute attribute : c.body(new TypeReference<List<Attribute>>() { })) {
                attribute.userId = a.id;
                a.attributes.put(attribute.name, attribute);
            }
            return null;
        });
        route("POST", "identity", "user/{u}/username-password/", false, c -> {
            Account a = c.user();
            UsernamePassword body = c.body(UsernamePassword.class);
            if (body.username != null && !body.username.equals(a.username)) {
                if (accounts.containsKey(body.username)) {
                    throw new Status(400, "This e-mail is already used");
                }
                accounts.remove(a.username);
                a.username = body.username;
                accounts.put(a.username, a);
            }
            if (body.password != null) {
                a.password = body.password;
            }
            return null;
        });
        route("POST", "identity", "owner/{u}/add/{d}/", false, c -> {
            Account a = c.user();
            DeviceState d = devices.get(c.m.group("d"));
            if (d == null) {
                throw new Status(404, "Unknown device " + c.m.group("d"));
            }
            if (d.owner != null && d.owner != a) {
                throw new Status(409, "The device belongs to another account");
            }
            d.owner = a;
            return null;
        });

        // composerlab: the app's composite loads (sub-responses named by the uri of each part)
        route("GET", "composer", "user/{u}/login/foobotapp/", false, c -> {
            Account a = c.user();
            String user = "/identitylab/v2/user/" + a.username;
            List<HttpResponse> subs = new ArrayList<>(List.of(sub(user + "/login/", true),
                    sub(user + "/get/", userData(a)), sub(user + "/stomp/", stompInfo())));
            for (DeviceState d : devices.values()) {
                if (d.owner == a) {
                    subs.add(sub("/farmlab/v2/device/" + d.uuid + "/info/", d.info));
                }
            }
            return composite(subs);
        });
        route("GET", "composer", "user/home/foobotapp/", false, c -> {
            Account a = c.user(c.query("username"));
            DeviceState d = c.dev(c.query("uuid"));
            String dev = "/v2/device/" + d.uuid;
            return composite(List.of(sub("/identitylab/v2/user/" + a.username + "/stomp/", stompInfo()),
                    sub("/farmlab" + dev + "/info/", d.info),
                    sub("/perceptlab" + dev + "/thresholds/all/", thresholds()),
                    sub("/perceptlab" + dev + "/datapoint/0/last/0/", last(d, 0, 0))));
        });
        route("GET", "composer", "user/settings/foobotapp/", false, c -> {
            Account a = c.user(c.query("username"));
            DeviceState d = c.dev(c.query("uuid"));
            String dev = "/farmlab/v2/device/" + d.uuid;
            return composite(List.of(sub(dev + "/location/", d.location), sub(dev + "/brightness/", d.brightness),
                    sub(dev + "/brightness/scheduler/", d.schedule),
                    sub("/clientlab/v2/user/" + a.username + "/notifications/flags/", a.flags)));
        });

        // clientlab: notification flags, push devices, notification thresholds
        route("GET", "client", "user/{u}/notificationsflags/", false, c -> c.user().flags);
        route("POST", "client", "user/{u}/notificationsflags/", false, c -> {
            c.user().flags = c.body(NotificationsFlags.class);
            return null;
        });
        route("POST", "client", "user/{u}/pushdevice/", false, c -> {
            // a token registered again is the same push device: it replaces the earlier entry
            DeviceToken added = c.body(DeviceToken.class);
            c.user().pushDevices.removeIf(t -> Objects.equals(added.android, t.android)
                    && Objects.equals(added.ios, t.ios) && Objects.equals(added.pushyId, t.pushyId));
            c.user().pushDevices.add(added);
            return null;
        });
        route("DELETE", "client", "user/{u}/pushdevice/([^/]+)/", false, c -> {
            String token = c.m.group(2);
            c.user().pushDevices.removeIf(t -> token.equals(t.android) || token.equals(t.ios) || token.equals(t.pushyId));
            return null;
        });
        route("GET", "client", "device/{d}/notif_thresholds/", false, c -> {
            String product = c.query("product");
            return c.dev().thresholds.stream().filter(t -> product == null || product.equals(t.product)).toList();
        });
        route("POST", "client", "device/{d}/notif_thresholds/", false, c -> {
            c.dev().thresholds = c.body(new TypeReference<List<NotificationThreshold>>() { });
            return null;
        });

        // farmlab: what the device is and where
        route("GET", "farm", "device/{d}/info/", false, c -> c.dev().info);
        route("POST", "farm", "device/{d}/info/", false, c -> {
            DeviceState d = c.dev();
            DeviceInfoData info = c.body(DeviceInfoData.class);
            info.uuid = d.uuid;
            info.mac = d.info.mac;
            info.lastSyncDate = d.info.lastSyncDate;
            d.info = info;
            return null;
        });
        route("GET", "farm", "device/{d}/location/", false, c -> c.dev().location);
        route("POST", "farm", "device/{d}/location/", false, c -> {
            c.dev().location = c.body(LocationData.class);
            return null;
        });
        route("GET", "farm", "device/{d}/geoloc/", false, c -> c.dev().geo);
        route("POST", "farm", "device/{d}/unconditional-brightness/(\\d+)/", false, c -> {
            c.dev().brightness.brightness = (int) c.num(2);
            return null;
        });
        route("GET", "farm", "device/{d}/unconditional-brightness/", false, c -> c.dev().brightness);
        route("GET", "farm", "device/{d}/brightness/scheduler/", false, c -> c.dev().schedule);
        route("POST", "farm", "device/{d}/brightness/scheduler/", false, c -> {
            c.dev().schedule = c.body(BrightnessSchedulerData.class);
            return null;
        });
        route("GET", "farm", "device/{d}/attributes/", false, c -> c.dev().attributes);
        route("GET", "farm", "device/{d}/status/", false, c -> c.dev().online ? DeviceStatus.OK : DeviceStatus.DISCONNECTED);
        route("GET", "farm", "device/{d}/upgrading/", false, c -> c.dev().upgrading);

        // perceptlab: readings and intervals (tags)
        route("POST", "percept", "device/{d}/datapoint/add/", false, c -> {
            DeviceState d = c.dev();
            for (SensorData p : c.body(ListSensorData.class).data) {
                d.points.put(p.time, p);
            }
            d.info.lastSyncDate = System.currentTimeMillis() / 1000;
            return null;
        });
        route("GET", "percept", "device/{d}/datapoint/(\\d+)/(\\d+)/(\\d+)/", false,
                c -> strip(c.dev(), c.num(2), c.num(3), c.num(4)));
        route("GET", "percept", "device/{d}/datapoint/(\\d+)/last/(\\d+)/", false, c -> last(c.dev(), c.num(2), c.num(3)));
        route("POST", "percept", "device/{d}/interval/(\\d+)/delete/", false, c -> {
            if (c.dev().intervals.remove((int) c.num(2)) == null) {
                throw new Status(404, "Unknown interval " + c.num(2));
            }
            return null;
        });
        route("POST", "percept", "device/{d}/interval/(\\d+)/(\\d+)/", false, c -> {
            DeviceState d = c.dev();
            Interval i = new Interval(++lastId, d.uuid, new Date(c.num(2) * 1000), (int) c.num(3), c.text());
            d.intervals.put(i.id, i);
            return i;
        });
        route("GET", "percept", "device/{d}/interval/(\\d+)/(\\d+)/", false, c -> {
            IntervalList list = new IntervalList();
            for (Interval i : c.dev().intervals.values()) {
                long start = i.start.getTime() / 1000;
                if (start <= c.num(3) && start + i.duration >= c.num(2)) {
                    list.add(i);
                }
            }
            return list;
        });

        // extdevlab: the account's outside devices (thermostats) and their links to its devices
        route("GET", "extdev", "user/{u}/ext_devices/", false, c -> {
            Account a = c.user();
            return a.extDevices.values().stream().map(ed -> extInfo(a, ed)).toList();
        });
        route("POST", "extdev", "user/{u}/ext_devices/authentication/", false, c -> {
            Account a = c.user();
            Map<?, ?> auth = c.body(Map.class); // ExternalAuthentication, which has no empty constructor
            for (ExternalDevice ed : a.extDevices.values()) {
                if (ed.vendor.equals(auth.get("vendor"))) {
                    ed.authType = (String) auth.get("authType");
                    ed.auth = (String) auth.get("auth");
                    ed.updated = new Date();
                    ed.validCredentials = 1;
                }
            }
            return null;
        });
        route("POST", "extdev", "ext_device/([^/]+)/", false, c -> {
            ExternalDevice ed = c.body(ExternalDevice.class);
            c.user(ed.username).extDevices.put(ed.vendor + "/" + ed.uuid, ed);
            return null;
        });
        route("POST", "extdev", "ext_device/([^/]+)/manage_link/", false, c -> {
            ExternalDeviceAssociation link = c.body(ExternalDeviceAssociation.class);
            Account a = c.user(link.username);
            c.dev(link.internalUuid);
            a.links.put(link.vendor + "/" + link.externalUuid, link);
            return null;
        });
    }
}
