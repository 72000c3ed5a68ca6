package com.quarorix.liblabclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarorix.liblabclient.core.ServiceResolver;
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

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The rules that every lab call rests on: status mapping, host choice and the auth header. */
public class LabClientRulesTest {

    @After
    public void clearProperties() {
        System.clearProperty("DEV");
        System.clearProperty("TESTSERVER");
        System.clearProperty(ServiceResolver.IDENTITY_HK);
    }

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
        assertNull("a status outside the table raises nothing", thrown(416, "oops"));
        assertNull(thrown(200, "{}"));
    }

    @Test
    public void aJsonErrorBodyGivesItsMessageButA404KeepsTheRawBody() {
        String json = "{\"state\":1,\"message\":\"no such user\"}";
        assertEquals("http://lab/x :: no such user", thrown(401, json).getMessage());
        assertEquals("http://lab/x :: " + json, thrown(404, json).getMessage());
        assertTrue(thrown(502, "down").getMessage().startsWith("502 message : [ http://lab/x :: down"));
    }

    @Test
    public void hostComesFromPerLabPropertyThenDevThenEnvironment() {
        assertEquals("https://api.vendor.example",
                ServiceResolver.GetLabAdrs(ServiceResolver.IDENTITY_HK, ServiceResolver.Environment.PROD));

        System.setProperty("DEV", "");
        assertEquals("http://localhost:8080/identitylab",
                ServiceResolver.GetLabAdrs(ServiceResolver.IDENTITY_HK, ServiceResolver.Environment.PROD));
        assertEquals("http://localhost:8080/composerlab",
                ServiceResolver.GetLabAdrs(ServiceResolver.COMPOSER_HK, ServiceResolver.Environment.PROD));

        System.setProperty(ServiceResolver.IDENTITY_HK, "http://elsewhere:1");
        assertEquals("http://elsewhere:1",
                ServiceResolver.GetLabAdrs(ServiceResolver.IDENTITY_HK, ServiceResolver.Environment.PROD));

        System.clearProperty("DEV");
        System.setProperty("TESTSERVER", "");
        try {
            ServiceResolver.GetLabAdrs(ServiceResolver.COMPOSER_HK, ServiceResolver.Environment.TEST);
            fail("the TEST map has no composer lab");
        } catch (InternalServerErrorException expected) {
        }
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
            byte[] body = (path.endsWith("/login/") ? "true" : "{}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(ServiceResolver.IDENTITY_HK, "http://localhost:" + server.getAddress().getPort());
            User withJwt = User.Build("ann@example.com", "token-1");
            withJwt.SetEnvironment(ServiceResolver.Environment.LOCAL);
            withJwt.Get();
            User both = User.Build("ann@example.com", "ann@example.com", "secret");
            both.SetEnvironment(ServiceResolver.Environment.LOCAL);
            both.SetJwt("token-2");
            both.Login();
            both.SetJwt(null);
            both.Get();
        } finally {
            server.stop(0);
        }
        String basic = HttpTools.GetBasicAuth("ann@example.com", "secret");
        assertEquals("/v2/user/ann%40example.com/get/ jwt=token-1 basic=null", seen.get(0));
        assertEquals("/v2/user/ann%40example.com/login/ jwt=null basic=" + basic, seen.get(1));
        assertEquals("/v2/user/ann%40example.com/get/ jwt=null basic=" + basic, seen.get(2));
    }
}
