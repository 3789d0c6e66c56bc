package com.telvelia.yunpan.model.oneserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature of the cloud server's requests made without a token: sign = lowercase hex
 * HMAC-SHA256 of the random number, keyed with the app's sign key.
 */
class VerifyUtils {
    private static final String SIGN_KEY = "standin-cloud-sign-key";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random number in [min, max]. */
    static int random(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    static String sign(String random) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(random.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
