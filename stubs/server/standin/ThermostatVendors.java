// Stands in for the two thermostat vendors that the app signs in to (its connected devices): Nest
// (the sign-in page on home.nest.com, the token exchange and revoke on api.home.nest.com, the
// thermostats and structures on developer-api.nest.com) and LuxGEO (sign-in, token exchange,
// revoke and thermostats on my.luxproducts.com). Each has a plain sign-in page whose form issues a
// code to the redirect URI, exchanges only a code it issued for a token, and lists the thermostats
// of the signed-in vendor account, which a run or test fills; a revoked token is forgotten.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ThermostatVendors {

    /** Where Nest sends its codes: the redirect URI registered for the app's client id. */
    static final String NEST_REDIRECT = "http://localhost:8080/auth/nest/callback";

    /** One vendor: its accounts and their thermostats, and the codes and tokens it issued. */
    public static final class Vendor {
        final Map<String, String> passwords = new HashMap<>();
        final Map<String, List<Map<String, Object>>> thermostats = new HashMap<>();
        /** code -> login, client id (Nest) or redirect URI (LuxGEO) */
        final Map<String, String[]> codes = new HashMap<>();
        final Map<String, String> tokens = new HashMap<>();

        /** A vendor account that the sign-in page accepts. */
        public void account(String login, String password) {
            synchronized (ThermostatVendors.class) {
                passwords.put(login, password);
                thermostats.put(login, new ArrayList<>());
            }
        }

        void thermostat(String login, Map<String, Object> fields) {
            synchronized (ThermostatVendors.class) {
                thermostats.get(login).add(fields);
            }
        }

        /** The vendor account that a live token belongs to, or null. */
        String owner(String token) {
            return token == null ? null : tokens.get(token);
        }
    }

    public static final Vendor NEST = new Vendor(), LUXGEO = new Vendor();
    private static final ObjectMapper JSON = new ObjectMapper();

    /** A Nest thermostat of that account, in the named home (structure). */
    public static void nestThermostat(String login, String home, String id, String name, boolean hasFan) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("device_id", id);
        t.put("name", name);
        t.put("has_fan", hasFan);
        t.put("structure_id", "structure-" + home.hashCode());
        t.put("home", home);
        NEST.thermostat(login, t);
    }

    /** A LuxGEO thermostat of that account, at the named location ("" for none). */
    public static void luxThermostat(String login, String location, String uuid, String name) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("uuid", uuid);
        t.put("name", name);
        t.put("location_id", location.isEmpty() ? "" : "location-" + location.hashCode());
        t.put("location_name", location);
        LUXGEO.thermostat(login, t);
    }

    static void start() {
        for (String host : List.of("home.nest.com", "api.home.nest.com", "developer-api.nest.com", "my.luxproducts.com")) {
            LabStandIn.outside(host, ThermostatVendors::handle);
        }
    }

    static synchronized void clear() {
        for (Vendor v : List.of(NEST, LUXGEO)) {
            v.passwords.clear();
            v.thermostats.clear();
            v.codes.clear();
            v.tokens.clear();
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        synchronized (ThermostatVendors.class) {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            Map<String, String> q = params(x.getRequestURI().getRawQuery());
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (path.equals("/home.nest.com/login/oauth2") || path.equals("/my.luxproducts.com/connect/oauth/authorize")) {
                boolean nest = path.startsWith("/home.nest.com/");
                if (method.equals("GET")) {
                    send(x, 200, "text/html", "<html><body><form method=\"post\">"
                            + "<input name=\"login\"><input name=\"password\" type=\"password\">"
                            + "<button type=\"submit\">Sign in</button></form></body></html>");
                    return;
                }
                Map<String, String> form = params(new String(x.getRequestBody().readAllBytes(), UTF_8));
                Vendor v = nest ? NEST : LUXGEO;
                String login = form.get("login");
                if (login == null || !form.get("password").equals(v.passwords.get(login))) {
                    send(x, 401, "text/html", "<html><body>Wrong login or password</body></html>");
                    return;
                }
                String issued = UUID.randomUUID().toString();
                // Any client id or redirect URI is taken and stored with the code, with no check
                // against a registered client, unlike an OAuth 2.0 server, which refuses a
                // redirect URI it does not know for that client.
                v.codes.put(issued, new String[] {login, nest ? q.get("client_id") : q.get("redirect_uri")});
                x.getResponseHeaders().set("Location", nest ? NEST_REDIRECT + "?state=" + q.get("state") + "&code=" + issued
                        : q.get("redirect_uri") + "?code=" + issued);
                send(x, 302, "text/html", "");
                return;
            } else if (path.equals("/api.home.nest.com/oauth2/access_token") && method.equals("POST")) {
                String[] issued = NEST.codes.remove(String.valueOf(q.get("code")));
                // The client secret only has to be present; its value is never compared, unlike
                // the vendor's token endpoint, which authenticates the client with it before it
                // issues a token.
                out = issued != null && issued[1].equals(q.get("client_id")) && q.get("client_secret") != null
                        && "authorization_code".equals(q.get("grant_type")) ? token(NEST, issued[0]) : null;
            } else if (path.equals("/my.luxproducts.com/connect/oauth/token") && method.equals("POST")) {
                String[] issued = LUXGEO.codes.remove(String.valueOf(q.get("code")));
                // Only the "Basic " prefix of the Authorization header is checked, not the
                // credentials after it, whereas an OAuth 2.0 token endpoint verifies the client's
                // id and secret in that header.
                out = issued != null && issued[1].equals(q.get("redirect_uri")) && auth != null && auth.startsWith("Basic ")
                        && "authorization_code".equals(q.get("grant_type")) ? token(LUXGEO, issued[0]) : null;
            } else if (path.startsWith("/api.home.nest.com/oauth2/access_tokens/") && method.equals("DELETE")) {
                out = NEST.tokens.remove(path.substring(path.lastIndexOf('/') + 1)) != null ? "" : null;
            } else if (path.startsWith("/my.luxproducts.com/connect/oauth/token/") && method.equals("DELETE")) {
                out = LUXGEO.tokens.remove(path.substring(path.lastIndexOf('/') + 1)) != null ? "" : null;
            } else if (path.equals("/developer-api.nest.com/devices") && NEST.owner(q.get("auth")) != null) {
                Map<String, Object> thermostats = new LinkedHashMap<>();
                for (Map<String, Object> t : NEST.thermostats.get(NEST.owner(q.get("auth")))) {
                    Map<String, Object> shown = new LinkedHashMap<>(t);
                    shown.remove("home");
                    thermostats.put((String) t.get("device_id"), shown);
                }
                out = Map.of("thermostats", thermostats);
            } else if (path.equals("/developer-api.nest.com/structures") && NEST.owner(q.get("auth")) != null) {
                Map<String, Map<String, Object>> structures = new LinkedHashMap<>();
                for (Map<String, Object> t : NEST.thermostats.get(NEST.owner(q.get("auth")))) {
                    Map<String, Object> s = structures.computeIfAbsent((String) t.get("structure_id"), id -> new LinkedHashMap<>(
                            Map.of("structure_id", id, "name", t.get("home"), "thermostats", new ArrayList<String>())));
                    ((List<String>) s.get("thermostats")).add((String) t.get("device_id"));
                }
                out = structures;
            } else if (path.equals("/my.luxproducts.com/connect/api/v1/devices") && auth != null
                    && LUXGEO.owner(auth.replaceFirst("^Bearer ", "")) != null) {
                out = LUXGEO.thermostats.get(LUXGEO.owner(auth.replaceFirst("^Bearer ", "")));
            } else {
                code = path.contains("oauth") ? 404 : 401;
                out = Map.of("error", code == 404 ? "not found" : "unauthorized");
            }
            if (out == null) {
                code = 400;
                out = Map.of("error", "invalid_grant");
            }
        }
        send(x, code, "application/json", out.equals("") ? "" : JSON.writeValueAsString(out));
    }

    private static Map<String, Object> token(Vendor v, String login) {
        String token = "tok-" + UUID.randomUUID();
        v.tokens.put(token, login);
        return Map.of("access_token", token, "expires_in", 315360000L);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        x.sendResponseHeaders(code == 200 && bytes.length == 0 ? 204 : code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(bytes);
        }
    }
}
