package standin.baidu;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.baidu.BaiduPan.Account;
import standin.baidu.BaiduPan.BaiduError;

/**
 * The Baidu hosts (openapi.baidu.com, pan.baidu.com) of the stand-in, as contexts on the cloud
 * stand-in's HTTPS server (127.0.0.1:443) and on http 127.0.0.1:80 (the app's authorize url is http):
 *  GET /oauth/2.0/authorize?response_type=code&client_id&redirect_uri  -> 302 to redirect_uri?code=
 *      (no sign-in form: the account baidu.signin signs in at once)
 *  GET /oauth/2.0/token?grant_type=authorization_code&code&client_id&client_secret&redirect_uri
 *      -> {access_token, expires_in, scope}; refused: 400 / 401 {error, error_description}
 *  GET /rest/2.0/xpan/nas?method=uinfo&access_token -> {uk, baidu_name, netdisk_name, avatar_url, vip_type}
 *  GET /rest/2.0/xpan/file?method=list&access_token&dir&start&limit&folder(1 = folders only)&web(1 = thumbs)
 *      -> {list:[{fs_id, path, server_filename, size, isdir, category, server_ctime, server_mtime, thumbs{url3}}]}
 *  POST /rest/2.0/xpan/file?method=create&access_token, form path, isdir=1 -> the folder's entry
 *  GET /api/categorylist?access_token&category(7 torrents)&start&limit -> {info:[entries]}
 *  GET /rest/2.0/xpan/thumb?uk&fs_id (JPEG, at most 256 px), /rest/2.0/xpan/avatar?uk (PNG)
 * Calls that carry device_id need a device the account registered (errno 42650). Answers carry
 * errno (0 = done) and request_id; refusals {errno, errmsg}: -6 token, -7 path, -8 exists, -9 not found.
 */
public class BaiduServer {
    private final BaiduPan pan;
    private final HttpServer http;
    private long requestId;

    private BaiduServer(BaiduPan pan, HttpServer https) throws IOException {
        this.pan = pan;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("yunpan.standin.host", "127.0.0.1")), 80), 0);
        for (HttpServer s : new HttpServer[]{https, http}) {
            for (String context : new String[]{"/oauth/2.0/", "/rest/2.0/xpan/", "/api/categorylist"}) {
                s.createContext(context, this::handle);
            }
        }
        http.start();
    }

    /** Adds the Baidu contexts to the (started) HTTPS server and starts the http one. */
    public static BaiduServer start(HttpServer https, BaiduPan pan) throws IOException {
        return new BaiduServer(pan, https);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        form(p, ex.getRequestURI().getRawQuery());
        form(p, new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        try {
            if (path.equals("/oauth/2.0/authorize")) {
                ex.getResponseHeaders().set("Location", pan.authorize(p.get("client_id"), p.get("response_type"), p.get("redirect_uri")));
                ex.sendResponseHeaders(302, -1);
                ex.close();
            } else if (path.equals("/oauth/2.0/token")) {
                json(ex, 200, pan.token(p.get("grant_type"), p.get("code"), p.get("client_id"), p.get("client_secret"), p.get("redirect_uri")));
            } else if (path.equals("/rest/2.0/xpan/thumb") || path.equals("/rest/2.0/xpan/avatar")) {
                image(ex, path.endsWith("thumb"), p);
            } else {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("errno", 0);
                answer.putAll(api(path, p));
                answer.put("request_id", ++requestId);
                json(ex, 200, answer);
            }
        } catch (BaiduError e) {
            Map<String, Object> answer = new LinkedHashMap<>();
            if (path.startsWith("/oauth/")) {
                answer.put("error", e.getMessage());
                answer.put("error_description", e.getMessage().equals("invalid_grant") ? "Invalid or used authorization code"
                        : "Invalid client or request");
                json(ex, e.getMessage().equals("invalid_client") ? 401 : 400, answer);
            } else {
                answer.put("errno", e.errno);
                answer.put("errmsg", e.getMessage());
                answer.put("request_id", ++requestId);
                json(ex, 200, answer);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
    }

    private Map<String, Object> api(String path, Map<String, String> p) throws IOException {
        Account a = pan.account(p.get("access_token"));
        String method = p.getOrDefault("method", "");
        Map<String, Object> out = new LinkedHashMap<>();
        if (path.equals("/rest/2.0/xpan/nas") && method.equals("uinfo")) {
            out.put("uk", a.uk);
            out.put("baidu_name", a.name);
            out.put("netdisk_name", a.netdiskName);
            out.put("avatar_url", "https://pan.baidu.com/rest/2.0/xpan/avatar?uk=" + a.uk);
            out.put("vip_type", a.vipType);
            return out;
        }
        pan.checkDevice(a, p.get("device_id"));
        if (path.equals("/rest/2.0/xpan/file") && method.equals("list")) {
            out.put("list", pan.list(a, p.getOrDefault("dir", "/"), num(p, "start", 0), num(p, "limit", 1000),
                    num(p, "folder", 0) == 1, num(p, "web", 0) == 1));
        } else if (path.equals("/rest/2.0/xpan/file") && method.equals("create")) {
            if (num(p, "isdir", 0) != 1) throw new BaiduError(BaiduPan.ERR_PARAM, "Only folders are created here");
            out.putAll(pan.mkdir(a, p.get("path")));
        } else if (path.equals("/api/categorylist")) {
            out.put("info", pan.category(a, num(p, "category", 0), num(p, "start", 0), num(p, "limit", 1000)));
        } else {
            throw new BaiduError(BaiduPan.ERR_PARAM, "Unknown method: " + path + " " + method);
        }
        return out;
    }

    private void image(HttpExchange ex, boolean thumb, Map<String, String> p) throws IOException {
        byte[] body = null;
        if (thumb) {
            for (Account a : pan.accountsByUk(p.get("uk"))) {
                File f = pan.byFsId(a, Long.parseLong(p.getOrDefault("fs_id", "0")));
                BufferedImage img = ImageIO.read(f);
                if (img == null) break;
                double k = Math.min(1, 256.0 / Math.max(img.getWidth(), img.getHeight()));
                int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
                BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                small.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(small, "jpg", out);
                body = out.toByteArray();
            }
        } else if (!pan.accountsByUk(p.get("uk")).isEmpty()) {
            body = BaiduPan.picture(Long.parseLong(p.get("uk")), 96);
        }
        if (body == null) throw new BaiduError(BaiduPan.ERR_NOT_FOUND, "No such picture");
        ex.getResponseHeaders().set("Content-Type", thumb ? "image/jpeg" : "image/png");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static int num(Map<String, String> p, String key, int def) {
        try {
            return p.containsKey(key) ? Integer.parseInt(p.get(key).trim()) : def;
        } catch (NumberFormatException e) {
            throw new BaiduError(BaiduPan.ERR_PARAM, "Invalid " + key);
        }
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = new GsonBuilder().disableHtmlEscaping().create().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void form(Map<String, String> p, String form) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
