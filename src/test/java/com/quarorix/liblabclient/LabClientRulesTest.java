/*
 * Tests the lab client library on its own: HttpTools' status-to-exception mapping and error
 * messages, ServiceResolver's choice of host from system properties and environment, basic-auth
 * encoding, and two domain calculations. Three tests start a local server, either a raw socket or
 * the JDK HttpServer, and point a lab key's system property at it, so real User and Device calls
 * can be observed on the wire. The host rules read system properties, so clearProperties removes
 * every property these tests set after each test.
 */
package com.quarorix.liblabclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarorix.liblabclient.core.ServiceResolver;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.sample.DataSampleCluster;
import com.quarorix.liblabclient.exception.BadRequestException;
import com.quarorix.liblabclient.exception.ConflictException;
import com.quarorix.liblabclient.exception.ForbiddenException;
import com.quarorix.liblabclient.exception.GenericRuntimeException;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.NotFoundException;
import com.quarorix.liblabclient.exception.TooManyRequestsException;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.exception.UnknownSensorException;
import com.quarorix.liblabclient.exception.UuidException;
import com.quarorix.liblabclient.exception.core.ExceptionLab;
import com.quarorix.liblabclient.misc.HttpTools;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;

/** The rules that every lab call rests on: status mapping, host choice and the auth header. */
public class LabClientRulesTest {

    @After
    public void clearProperties() {
        System.clearProperty("DEV");
        System.clearProperty("TESTSERVER");
        System.clearProperty("PRODSERVER");
        System.clearProperty(ServiceResolver.IDENTITY_HK);
        System.clearProperty(ServiceResolver.FARM_HK);
    }

    /**
     * Returns the ExceptionLab thrown for the status and body, or null if the call returns
     * normally, so a status that raises nothing can be checked with assertNull.
     */
    private static ExceptionLab thrown(int status, String body) {
        try {
            HttpTools.ThrowsHttpException("http://lab/x", status, body);
        } catch (ExceptionLab e) {
            return e;
        }
        return null;
    }

    @Test
    public void statusCodesMapToTheLabExceptions() {
        // Status 402 and 403 both give ForbiddenException, 408 gives the generic runtime
        // exception, and 503 maps to InternalServerErrorException.
        Object[][] table = {
                {400, BadRequestException.class}, {401, UnauthorizedException.class},
                {402, ForbiddenException.class}, {403, ForbiddenException.class},
                {404, NotFoundException.class}, {406, UuidException.class},
                {408, GenericRuntimeException.class}, {409, ConflictException.class},
                {418, UnknownSensorException.class}, {429, TooManyRequestsException.class},
                {503, InternalServerErrorException.class}};
        for (Object[] row : table) {
            ExceptionLab e = thrown((Integer) row[0], "oops");
            assertEquals("status " + row[0], row[1], e.getClass());
        }
        // A status missing from the table, such as 416, and a success status both return without
        // throwing.
        assertNull("a status outside the table raises nothing", thrown(416, "oops"));
        assertNull(thrown(200, "{}"));
    }

    @Test
    public void aJsonErrorBodyGivesItsMessageButA404KeepsTheRawBody() {
        String json = "{\"state\":1,\"message\":\"no such user\"}";
        // For 401, the message is the URL, " :: " and the JSON's message field. A 404 keeps the
        // whole raw body, and a 502 message starts with its own "502 message : [" prefix.
        assertEquals("http://lab/x :: no such user", thrown(401, json).getMessage());
        assertEquals("http://lab/x :: " + json, thrown(404, json).getMessage());
        assertTrue(thrown(502, "down").getMessage().startsWith("502 message : [ http://lab/x :: down"));
    }

    @Test
    public void hostComesFromPerLabPropertyThenDevThenEnvironment() {
        // With no properties set, PROD resolves the identity lab to the public HTTPS host.
        assertEquals("https://api.vendor.example",
                ServiceResolver.GetLabAdrs(ServiceResolver.IDENTITY_HK, ServiceResolver.Environment.PROD));

        // Setting DEV to an empty string is enough; it switches every lab to localhost:8080
        // followed by the lab's own path.
        System.setProperty("DEV", "");
        assertEquals("http://localhost:8080/identitylab",
                ServiceResolver.GetLabAdrs(ServiceResolver.IDENTITY_HK, ServiceResolver.Environment.PROD));
        assertEquals("http://localhost:8080/composerlab",
                ServiceResolver.GetLabAdrs(ServiceResolver.COMPOSER_HK, ServiceResolver.Environment.PROD));

        // A property named after the lab key takes precedence over DEV.
        System.setProperty(ServiceResolver.IDENTITY_HK, "http://elsewhere:1");
        assertEquals("http://elsewhere:1",
                ServiceResolver.GetLabAdrs(ServiceResolver.IDENTITY_HK, ServiceResolver.Environment.PROD));

        System.clearProperty("DEV");
        // With TESTSERVER set, the TEST environment has no composer entry, and asking for one
        // raises InternalServerErrorException.
        System.setProperty("TESTSERVER", "");
        try {
            ServiceResolver.GetLabAdrs(ServiceResolver.COMPOSER_HK, ServiceResolver.Environment.TEST);
            fail("the TEST map has no composer lab");
        } catch (InternalServerErrorException expected) {
        }
    }

    @Test
    public void prodServerLabsAreReachedOverHttpsAndDevStillWins() {
        // PRODSERVER gives each lab its own HTTPS subdomain, but setting DEV afterwards still
        // selects localhost.
        System.setProperty("PRODSERVER", "");
        assertEquals("https://identitylab.vendor.example",
                ServiceResolver.GetLabAdrs(ServiceResolver.IDENTITY_HK, ServiceResolver.Environment.PROD));
        assertEquals("https://clientlab.vendor.example",
                ServiceResolver.GetLabAdrs(ServiceResolver.CLIENT_HK, ServiceResolver.Environment.PROD));
        System.setProperty("DEV", "");
        assertEquals("http://localhost:8080/identitylab",
                ServiceResolver.GetLabAdrs(ServiceResolver.IDENTITY_HK, ServiceResolver.Environment.PROD));
    }

    @Test
    public void aRequestLetsItsConnectionGoOnceTheAnswerIsRead() throws Exception {
        // Port 0 lets the system choose a free port, which is then passed to the client through
        // the identity property.
        try (ServerSocket server = new ServerSocket(0)) {
            FutureTask<Integer> lab = new FutureTask<>(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    // Reads the request's header lines until the blank line that ends them, so the
                    // reply is only sent after the whole request has arrived.
                    while (!in.readLine().isEmpty()) {
                    }
                    // After an empty 200 reply, the server waits up to 5 seconds; read returns -1
                    // only if the client closes its side, while a timeout makes lab.get throw
                    // instead.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                    socket.setSoTimeout(5000);
                    return in.read();
                }
            });
            new Thread(lab).start();
            System.setProperty(ServiceResolver.IDENTITY_HK, "http://localhost:" + server.getLocalPort());
            // The two-argument Build takes an e-mail and a token; with the LOCAL environment,
            // Forgotten goes to the identity host set just above.
            User user = User.Build("ann@example.com", "token-1");
            user.SetEnvironment(ServiceResolver.Environment.LOCAL);
            user.Forgotten();
            assertEquals("the client closed the connection", -1, (int) lab.get());
        }
    }

    @Test
    public void anEmptyUpgradingAnswerReportsNotUpgrading() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Status 204 with length -1 sends no body, so isUpgrading has to treat an empty answer
            // as not upgrading.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(ServiceResolver.FARM_HK, "http://localhost:" + server.getAddress().getPort());
            Device device = new Device("dev-1");
            device.SetEnvironment(ServiceResolver.Environment.LOCAL);
            assertFalse(device.isUpgrading());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void basicAuthKeepsAColonInThePassword() {
        // Encoding and decoding must split user and password at the first colon only, so "se:cret"
        // comes back whole.
        AuthData auth = HttpTools.GetAuthData(HttpTools.GetBasicAuth("ann@example.com", "se:cret"));
        assertEquals("ann@example.com", auth.getUsername());
        assertEquals("se:cret", auth.getPassword());
    }

    @Test
    public void aStripRowAndAWeekAreTheOnesAskedFor() {
        DatapointStrip strip = new DatapointStrip();
        strip.sensors.add("co2");
        strip.datapoints.add(Arrays.<Number>asList(400));
        strip.datapoints.add(Arrays.<Number>asList(900));
        // Row 1 is the second datapoint row, so the co2 value read is 900.
        assertEquals(900f, strip.GetArrayValue(1, "co2"), 0f);

        // Tuesday 31 December 2024 is in week 1 of 2025, which starts on Monday the 30th.
        DataSampleCluster cluster = new DataSampleCluster();
        cluster.setTimezone("Europe/Paris");
        ZonedDateTime monday = ZonedDateTime.of(2024, 12, 30, 0, 0, 0, 0, ZoneId.of("Europe/Paris"));
        // Adding 36 hours lands on Tuesday at noon, and ClockingWeek must return the epoch second
        // of that week's Monday midnight in Paris time.
        assertEquals(monday.toEpochSecond(), (long) cluster.ClockingWeek(monday.plusHours(36).toEpochSecond()));
    }

    @Test
    public void jwtWinsOverBasicAuthExceptOnLogin() throws Exception {
        List<String> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String jwt = exchange.getRequestHeaders().getFirst(ApiClient.JWT_TOKEN_HEADER);
            String basic = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getRawPath();
            seen.add(path + " jwt=" + jwt + " basic=" + basic);
            // The login path answers "true" and every other path answers "{}"; each request is
            // recorded with its raw path and both auth headers.
            byte[] body = (path.endsWith("/login/") ? "true" : "{}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(ServiceResolver.IDENTITY_HK, "http://localhost:" + server.getAddress().getPort());
            // A client built with a token sends only the JWT header on Get.
            User withJwt = User.Build("ann@example.com", "token-1");
            withJwt.SetEnvironment(ServiceResolver.Environment.LOCAL);
            withJwt.Get();
            User both = User.Build("ann@example.com", "ann@example.com", "secret");
            both.SetEnvironment(ServiceResolver.Environment.LOCAL);
            // Although a JWT is set, Login sends only basic auth; once the JWT is cleared, Get
            // falls back to basic auth.
            both.SetJwt("token-2");
            both.Login();
            both.SetJwt(null);
            both.Get();
        } finally {
            server.stop(0);
        }
        String basic = HttpTools.GetBasicAuth("ann@example.com", "secret");
        // The @ in the e-mail is percent-encoded as %40 in the path, and a header that was not
        // sent is recorded as null.
        assertEquals("/v2/user/ann%40example.com/get/ jwt=token-1 basic=null", seen.get(0));
        assertEquals("/v2/user/ann%40example.com/login/ jwt=null basic=" + basic, seen.get(1));
        assertEquals("/v2/user/ann%40example.com/get/ jwt=null basic=" + basic, seen.get(2));
    }
}
