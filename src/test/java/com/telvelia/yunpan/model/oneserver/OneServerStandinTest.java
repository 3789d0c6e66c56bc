package com.telvelia.yunpan.model.oneserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Settings;
import standin.cloud.CloudServer;
import standin.cloud.CloudState;

/** Rules of the cloud account stand-in that the sign-in, device and member jobs rest on, over HTTPS. */
public class OneServerStandinTest {
    private static final String API = "https://api.nas-cloud.example/service/nas001/api/v1/";
    private static final String NAS1 = "TV21A0000001", NAS2 = "TV21A0000002";
    private final Settings settings = Settings.load();
    private final long[] now = {System.currentTimeMillis() / 1000};
    private CloudServer server;

    @Before
    public void start() throws Exception {
        server = CloudServer.start(new CloudState(settings, () -> now[0]));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void expiredTokenIsRefusedThenRenewedByRefresh() throws Exception {
        JsonObject login = call("GET", "oauth/mi?client=android&code=" + miCode("880001", now[0] + 60), null).getAsJsonObject("data");
        assertEquals("10001", login.getAsJsonObject("user").get("uid").getAsString());
        assertEquals("vpn-pass-10001", login.getAsJsonObject("memenet").get("password").getAsString());
        String token = login.get("access_token").getAsString(), refresh = login.get("refresh_token").getAsString();
        assertEquals(NAS1, call("GET", "user/devices?token=" + token, null).getAsJsonArray("data").get(0).getAsJsonObject().get("sn").getAsString());

        now[0] += settings.getLong("token.access_ttl", 0);
        JsonObject refused = call("GET", "user/devices?token=" + token, null);
        assertEquals(401, code(refused));
        assertTrue(refused.getAsJsonObject("error").get("msg").getAsString().contains("Invalid access token"));

        String renewed = call("POST", "user/refresh/token", "token=" + refresh).getAsJsonObject("data").get("access_token").getAsString();
        assertEquals(0, code(call("GET", "user/devices?token=" + renewed, null)));
        assertEquals(401, code(call("POST", "user/refresh/token", "token=" + refresh)));
    }

    @Test
    public void badXiaomiCodesAreRefused() throws Exception {
        String good = miCode("880001", now[0] + 60);
        String forged = good.substring(0, good.length() - 1) + (good.endsWith("0") ? "1" : "0");
        assertEquals(-47002, code(call("GET", "oauth/mi?client=android&code=" + forged, null)));
        assertEquals(-47002, code(call("GET", "oauth/mi?client=android&code=" + miCode("880001", now[0] - 1), null)));
        assertEquals(0, code(call("GET", "oauth/mi?client=android&code=" + good, null)));
        assertEquals(-47002, code(call("GET", "oauth/mi?client=android&code=" + good, null)));
    }

    @Test
    public void ownerAndMemberRules() throws Exception {
        String lin = signIn("880001"), chen = signIn("880002");
        assertEquals(-40003, code(call("POST", "user/invite/gen/code", "sn=" + NAS1 + "&remark=&token=" + chen)));
        assertEquals(-40003, code(call("POST", "user/remove", "sn=" + NAS1 + "&del_uid=10001&token=" + chen)));
        assertEquals(0, code(call("POST", "user/remove", "sn=" + NAS1 + "&del_uid=10002&token=" + chen)));
        assertEquals(-40003, code(call("GET", "user/device/members?sn=" + NAS1 + "&token=" + chen, null)));

        String invite = call("POST", "user/invite/gen/code", "sn=" + NAS1 + "&remark=&token=" + lin).getAsJsonObject("data").get("code").getAsString();
        assertEquals(0, code(call("POST", "user/invite/code/join", "code=" + invite + "&token=" + chen)));
        assertEquals(-41011, code(call("POST", "user/invite/code/join", "code=" + invite + "&token=" + chen)));
        JsonArray users = call("GET", "user/device/members?sn=" + NAS1 + "&token=" + chen, null).getAsJsonArray("data");
        StringBuilder seen = new StringBuilder();
        for (JsonElement u : users) seen.append(u.getAsJsonObject().get("uid").getAsString()).append(u.getAsJsonObject().get("admin")).append(' ');
        assertEquals("10001true 10002false ", seen.toString());

        assertEquals(0, code(call("POST", "user/modify/admin", "sn=" + NAS1 + "&to_uid=10002&token=" + lin)));
        assertEquals(1, call("GET", "user/devices?token=" + chen, null).getAsJsonArray("data").get(0).getAsJsonObject().get("admin").getAsInt());

        assertEquals(-45004, code(call("POST", "user/bind", "sn=TV21A9999999&token=" + lin)));
        assertEquals(0, code(call("POST", "user/bind", "sn=" + NAS2 + "&token=" + lin)));
        assertEquals(-45002, code(call("POST", "user/bind", "sn=" + NAS2 + "&token=" + chen)));
        assertEquals(0, code(call("POST", "user/unbind", "sn=" + NAS1 + "&token=" + chen)));
        JsonArray bound = call("GET", "device/info?token=" + lin + "&sn=%5B%22" + NAS1 + "%22%2C%22" + NAS2 + "%22%5D", null).getAsJsonArray("data");
        assertEquals("false true", bound.get(0).getAsJsonObject().get("bind") + " " + bound.get(1).getAsJsonObject().get("bind"));
    }

    private String signIn(String xiaomiAccount) throws Exception {
        return call("GET", "oauth/mi?client=android&code=" + miCode(xiaomiAccount, now[0] + 60), null)
                .getAsJsonObject("data").get("access_token").getAsString();
    }

    /** A code as the Xiaomi sign-in stand-in makes it. */
    private String miCode(String account, long expiry) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(settings.get("xiaomi.code_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((account + "." + expiry).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return account + "." + expiry + "." + hex;
    }

    /** 0 for a true result, else the error code. */
    private static int code(JsonObject answer) {
        return answer.get("result").getAsBoolean() ? 0 : answer.getAsJsonObject("error").get("code").getAsInt();
    }

    private static JsonObject call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject();
        }
    }
}
