/*
 * Static HTTP helpers: building and parsing Basic Authorization values through Cypher's Base64,
 * mapping an error status and response body to a typed ExceptionLab and throwing it, and checking
 * email format with a regex. ThrowsHttpException first passes the body to toExceptionData, then
 * uses the parsed message and attaches the parsed data to the exception it throws.
 */
package com.quarorix.liblabclient.misc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.ExceptionData;
import com.quarorix.liblabclient.exception.BadRequestException;
import com.quarorix.liblabclient.exception.ConflictException;
import com.quarorix.liblabclient.exception.ForbiddenException;
import com.quarorix.liblabclient.exception.GenericRuntimeException;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.MethodNotAllowedException;
import com.quarorix.liblabclient.exception.NotFoundException;
import com.quarorix.liblabclient.exception.TooManyRequestsException;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.exception.UnknownSensorException;
import com.quarorix.liblabclient.exception.UuidException;
import com.quarorix.liblabclient.exception.core.ExceptionLab;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpTools {

    /**
     * The username and password are joined with ':'; a username that itself contains ':' would be
     * split wrongly by GetAuthData.
     */
    public static String GetBasicAuth(String username, String password) {
        return "Basic " + Cypher.Base64Encode(username + ":" + password);
    }

    public static AuthData GetAuthData(String authorization) {

        // Removes every space and every occurrence of "Basic", so both "Basic <value>" and a bare
        // encoded value are accepted.
        String cypher = authorization.replace(" ", "").replace("Basic", "");

        // Split at the first ':' only, so the password keeps any ':' of its own; "user:" gives an
        // empty password and a value without ':' gives null.
        String[] splitted = Cypher.Base64Decode(cypher).split(":", 2);

        if (splitted.length > 1) {

            AuthData authData = new AuthData();
            authData.setUsername(splitted[0]);
            authData.setPassword(splitted[1]);

            return authData;
        }

        return null;
    }

    /**
     * Throws only for the statuses in the switch; any other status, such as 200, 416 or 506,
     * returns normally.
     */
    public static void ThrowsHttpException(String source, int status, String message) {

        ExceptionLab exception = null;

        ExceptionData exceptionData = null;

        // A 404 body is never parsed, so its message stays the raw body and no data is attached.
        if (status != 404) {
            exceptionData = toExceptionData(message);

            if (exceptionData != null) {
                message = exceptionData.message;
            }
        }

        // For example, source "getUser", status 400 and body {"message":"bad id"} give "getUser ::
        // bad id".
        String messageTxt = source + " :: " + message;

        switch (status) {
            case 400:
                exception = new BadRequestException(messageTxt);
                break;
            case 401:
                exception = new UnauthorizedException(messageTxt);
                break;
            // 402 is treated like 403, so getHttpStatus reports 403 for it.
            case 402:
            case 403:
                exception = new ForbiddenException(messageTxt);
                break;
            case 404:
                exception = new NotFoundException(messageTxt);
                break;
            case 405:
                exception = new MethodNotAllowedException(messageTxt);
                break;
            case 406:
                exception = new UuidException(messageTxt);
                break;
            case 407: // proxy
            case 408:
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
            case 415:
                exception = new GenericRuntimeException(messageTxt, status);
                break;

            case 409:
                exception = new ConflictException(messageTxt);
                break;
            case 418:
                exception = new UnknownSensorException(messageTxt);
                break;
            case 429:
                exception = new TooManyRequestsException(messageTxt);
                break;
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
                // For example, 502 with "svc :: down" gives "502 message : [ svc :: down ]", yet
                // getHttpStatus still reports 500.
                exception = new InternalServerErrorException(status + " message : [ " + messageTxt + " ]");
                break;

        }

        if (exception != null) {
            exception.setPropagatedException(exceptionData);

            throw exception;
        }
    }

    /**
     * Returns null for null, blank or unparsable input; parse errors are logged at INFO and not
     * rethrown.
     */
    public static ExceptionData toExceptionData(String json) {

        ExceptionData data = null;

        if (json != null && !json.trim().isEmpty()) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                data = objectMapper.readValue(json, ExceptionData.class);
            } catch (IOException ex) {
                Logger.getLogger(HttpTools.class.getName()).log(Level.INFO, "unable to parse json", ex);
            }
        }

        return data;
    }

    /**
     * Anchored at both ends and case-insensitive, with a final label of 2 to 6 letters.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX
            = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    public static boolean IsEmail(String email) {

        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);

        // Because of the ^ and $ anchors, find() succeeds only when the whole string matches.
        return matcher.find();
    }

}
