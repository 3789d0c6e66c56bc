/*
 * Runs HttpRequest against a JDK HttpServer on a free loopback port and checks the success body,
 * an error status and a refused connection. The server answers /echo with 200 and the request
 * method plus the body, and every other path with 401. Each request goes through call, which idles
 * the Robolectric main looper until the listener has stored a result, because the listener is
 * invoked on the main thread.
 */
package com.telvelia.yunpan.model.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * HttpRequest's contract: the body on a 2xx answer, the status and "Http error: &lt;status&gt;" on
 * an error answer, 5001 when the connection is refused; all on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = ex.getRequestBody()) {
                byte[] buf = new byte[4096];
                // The request body is read to its end before answering, so that a POST's JSON can
                // be echoed back.
                for (int n; (n = is.read(buf)) > 0; ) in.write(buf, 0, n);
            }
            boolean ok = ex.getRequestURI().getPath().equals("/echo");
            byte[] out = (ok ? ex.getRequestMethod() + " " + in.toString("UTF-8") : "no").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 200 : 401, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void successBodyAndFailureStatus() throws Exception {
        JSONObject params = new JSONObject().put("a", 1);
        RequestBody body = new RequestBody("list", "S1", Collections.singletonMap("p", new JSONArray().put(params)));
        String[] ok = call(r -> r.postJson(base + "/echo", body, r.l));
        assertTrue(ok[0], ok[0].startsWith("POST "));
        // Dropping the five characters of "POST " leaves the JSON that postJson sent, with method,
        // session and params as separate fields.
        JSONObject sent = new JSONObject(ok[0].substring(5));
        assertEquals("list", sent.getString("method"));
        assertEquals("S1", sent.getString("session"));
        assertEquals(1, sent.getJSONObject("params").getJSONArray("p").getJSONObject(0).getInt("a"));

        String[] denied = call(r -> r.get(base + "/other", r.l));
        assertEquals("401", denied[1]);
        assertEquals("Http error: 401", denied[2]);

        int closed;
        // Binding a server socket and closing it again yields a loopback port with nothing
        // listening on it, so the request below is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        // A refused connection reports error number 5001 in the second slot of the result.
        assertEquals("5001", call(r -> r.get("http://127.0.0.1:" + closed + "/", r.l))[1]);
    }

    private interface Send {
        void send(Req r);
    }

    private static class Req extends HttpRequest<String> {
        /**
         * Holds one array: on success just the body, on failure null, the error number as text and
         * the message.
         */
        final AtomicReference<String[]> result = new AtomicReference<>();
        final OnHttpListener<String> l = new OnHttpListener<String>() {
            @Override
            public void onSuccess(String s) {
                // Fails if success is delivered on a thread other than the main looper's.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                result.set(new String[]{s});
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String msg) {
                result.set(new String[]{null, String.valueOf(errorNo), msg});
            }
        };
    }

    private static String[] call(Send send) throws InterruptedException {
        Req r = new Req();
        send.send(r);
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each time so posted callbacks run; a null return means no answer came.
        for (int i = 0; i < 500 && r.result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return r.result.get();
    }
}
