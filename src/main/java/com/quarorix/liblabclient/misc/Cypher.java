/*
 * Static string helpers: an MD5 hex digest, Base64 encoding and decoding through Commons Codec,
 * and UTF-8 URL encoding.
 */
package com.quarorix.liblabclient.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class Cypher {

    public static String Md5(String src) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(src.getBytes());
        byte[] bytes = messageDigest.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 and dropping the first character keeps a leading zero: byte 0x0a gives
            // "10a", then "0a". The result is always 32 lowercase hex characters.
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    public static String Base64Decode(String key) {
        byte[] decodedBytes = Base64.decodeBase64(key.getBytes());
        // The bytes are turned into text with the platform default charset, as getBytes() on the
        // input is too.
        return new String(decodedBytes);
    }

    public static String Base64Encode(String key) {
        byte[] encodedBytes = Base64.encodeBase64(key.getBytes());
        return new String(encodedBytes);
    }

    public static String UrlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.getLogger(Cypher.class.getName()).log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

}
