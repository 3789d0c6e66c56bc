package standin.nas;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.Settings;
import standin.cloud.CloudState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The NAS stand-in's rules, over HTTP: device login, sessions, manage actions, resumable transfers. */
public class NasServerTest {
    private static NasServer nas;
    private static String base, work;

    @BeforeClass
    public static void start() throws IOException {
        Settings settings = Settings.load();
        // Cloud tokens are faked; the bindings (NAS1: owner 10001) are the settings' own.
        CloudState cloud = new CloudState(settings) {
            @Override
            public synchronized Long uidForAccessToken(String token) {
                return "owner".equals(token) ? Long.valueOf(10001) : "stranger".equals(token) ? Long.valueOf(10009) : null;
            }
        };
        nas = new NasServer(settings, "NAS1", cloud);
        base = "http://" + settings.get("device.NAS1.vip") + ":" + nas.start(0);
        work = "/test-" + System.nanoTime() + "/";
        file(login(), "mkdir", "{\"path\":\"" + work + "\"}");
    }

    @AfterClass
    public static void stop() throws IOException {
        file(login(), "delete", "{\"paths\":[\"" + work + "\"],\"permanent\":true}");
        nas.stop();
    }

    @Test
    public void loginNeedsALiveTokenOfABoundAccountAndCallsNeedItsSession() throws IOException {
        JsonObject user = call("user", "access", "", "{\"token\":\"owner\"}").getAsJsonObject("data");
        assertEquals("10001", user.getAsJsonObject("user").get("username").getAsString());
        assertEquals(1, user.getAsJsonObject("user").get("admin").getAsInt());
        assertEquals(-40001, code(call("user", "access", "", "{\"token\":\"expired\"}")));
        assertEquals(-40003, code(call("user", "access", "", "{\"token\":\"stranger\"}")));
        assertEquals(-40001, code(call("file", "list", "", "{\"path\":\"/\"}")));
        assertEquals(-40001, code(call("file", "list", "forged", "{\"path\":\"/\"}")));
        assertTrue(call("file", "list", user.get("session").getAsString(), "{\"path\":\"/\"}").get("result").getAsBoolean());
    }

    @Test
    public void manageActionsChangeTheFolderAndDeleteGoesToTheRecycleBin() throws IOException {
        String s = login(), x = "x" + System.nanoTime(), dir = work + "t/";
        for (String d : new String[]{dir, dir + "a", dir + "b"}) file(s, "mkdir", "{\"path\":\"" + d + "\"}");
        assertEquals(-40005, code(call("file", "rename", s, "{\"path\":\"" + dir + "a\",\"newname\":\"b\"}")));
        file(s, "rename", "{\"path\":\"" + dir + "a\",\"newname\":\"" + x + "\"}");
        file(s, "delete", "{\"paths\":[\"" + dir + x + "/\"]}");
        assertEquals("[b]", names(s, dir));
        assertTrue(names(s, "/.recycle/").contains(x));
        file(s, "recover", "{\"paths\":[\"/.recycle/" + x + "/\"]}");
        assertEquals("[b, " + x + "]", names(s, dir));
        assertFalse(names(s, "/.recycle/").contains(x));
    }

    @Test
    public void uploadAndDownloadResumeAtAnOffset() throws IOException {
        String s = login(), dir = work;
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        String q = "session=" + s + "&path=" + URLEncoder.encode(dir, "UTF-8") + "&name=r.bin&size=" + data.length;
        assertFalse(upload(q + "&offset=0", Arrays.copyOf(data, 70000)).get("done").getAsBoolean());
        assertEquals(-40002, code(post(base + "/oneapi/file/upload?" + q + "&offset=90000", new byte[1], null)));
        assertTrue(upload(q + "&offset=50000", Arrays.copyOfRange(data, 50000, data.length)).get("done").getAsBoolean());

        HttpURLConnection c = (HttpURLConnection) new URL(base + "/oneapi/file/download?session=" + s
                + "&path=" + URLEncoder.encode(dir + "r.bin", "UTF-8")).openConnection();
        c.setRequestProperty("Range", "bytes=150000-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 150000-199999/200000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 150000, data.length), read(c.getInputStream()));
    }

    private static String login() throws IOException {
        return call("user", "access", "", "{\"token\":\"owner\"}").getAsJsonObject("data").get("session").getAsString();
    }

    private static JsonObject file(String session, String method, String params) throws IOException {
        JsonObject r = call("file", method, session, params);
        assertTrue(r.toString(), r.get("result").getAsBoolean());
        return r.getAsJsonObject("data");
    }

    private static String names(String session, String dir) throws IOException {
        StringBuilder out = new StringBuilder();
        file(session, "list", "{\"path\":\"" + dir + "\"}").getAsJsonArray("files")
                .forEach(f -> out.append(out.length() == 0 ? "" : ", ").append(f.getAsJsonObject().get("name").getAsString()));
        return "[" + out + "]";
    }

    private static JsonObject upload(String query, byte[] chunk) throws IOException {
        JsonObject r = post(base + "/oneapi/file/upload?" + query, chunk, null);
        assertTrue(r.toString(), r.get("result").getAsBoolean());
        return r.getAsJsonObject("data");
    }

    private static JsonObject call(String module, String method, String session, String params) throws IOException {
        String body = "{\"method\":\"" + method + "\",\"session\":\"" + session + "\",\"params\":" + params + "}";
        return post(base + "/oneapi/" + module, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static JsonObject post(String url, byte[] body, String type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type == null ? "application/octet-stream" : type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return JsonParser.parseString(new String(read(c.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static int code(JsonObject r) {
        assertFalse(r.get("result").getAsBoolean());
        return r.getAsJsonObject("error").get("code").getAsInt();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NasServer.copy(in, out);
        in.close();
        return out.toByteArray();
    }
}
