/*
 * HMAC signs as lowercase hex, keyed by a device secret.
 */
package com.pellanex.sdk.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {
    public static String hmacSHA256(String key, String content) throws Exception {
        return hmac("HmacSHA256", key, content);
    }

    public static String hmac(String algorithm, String key, String content) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return ByteTools.byteArrToHex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
    }
}
