package standin.nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Settings;
import standin.cloud.CloudState;

/*
 * Stand-in of one NAS device (OneOS device API), on http://<device vip>:80, files in the device's
 * folder (settings device.<key>.folder): home/<username>/ (private, "/..."), public/ ("public/..."),
 * usbdisk/ ("/sata/usbdisk/..."), download/ ("/sata/download/..."); "/sata/x" = "x" (disk root).
 * Recycle bins "/.recycle/", "public/.recycle/", "/sata/download/.recycle/": deleted items go on top
 * by name ("a(1).txt" when taken), their origin kept in the hidden .recycle/.origins.
 *
 * JSON calls: POST /oneapi/<module>, body {"method","session","params":{}}; answer
 * {"result":true,"data":{..}} or {"result":false,"error":{"code","msg"}} (no "data" on errors).
 * Session: from user/access; every other call needs it (-40001 otherwise) except those marked *.
 * Usernames are the cloud uids (as strings); owner of the device = admin 1.
 *  user   access* {token}                      -> {user:{username,uid,gid,admin}, session}
 *                  (the session is also given to CloudState.addDeviceSession)
 *                  bad/expired token -40001 "Invalid access 'token'"; account not bound -40003
 *         add {username,password} (admin), delete {username} (admin or self),
 *         admin {username} (admin: hands admin over), clear {} (admin: drops all users, sessions),
 *         chspace {username,space(GB, 0 = none)} (admin), chpwdsmb {username,password}
 *                                              -> {username}; unknown user -41001, exists -40005
 *  GET /ver.json*                              -> {version:"5.1.6", verno:5010602, sn, product}
 *  net    getmac*                              -> {mac, ip (LAN), sn}
 *  v1/sys getsn*                               -> {sn};   led {cmd:state|on|off} -> {on} (on/off admin)
 *  sys    space {sata:false} -> {disks:[user: total = quota (0 none), used = home size, free]}
 *               {sata:true}  -> {disks:[sata disk {name,total,used,free}, usb disk (zeros if none)]}
 *         power {cmd:reboot|poweroff} (admin) -> {}; sessions end, listener closes (reboot: back in 2 s)
 *         standby {cmd:state|standby|active} -> {standby}; files/space answer -40012 in standby
 *         mysql {cmd:status|rebuild} -> {status: 0 ok, -1 folder changed outside the API, 1 rebuilt}
 *         newversion -> {upgrade:bool, ver, verno, log:[..], url, size, time} (newest verno of the settings' devices
 *                       and firmware.verno, log firmware.log, url/size/time firmware.url/size/time)
 *  log    plan {action:-2 read|1 agree|0 refuse} -> {status: -1 undecided, 0, 1} (change: admin)
 *  event/sub sub {seq, wait(s, default 8, max 30)}: long poll -> {seq, events:[..]} for this user and device-wide;
 *         seq 0 (or unknown) = from now. Copy events: {channel:"file", user, action:"copy",
 *         content:{count,total,size,length,state(1 = file done),progress,src_path}}, then one with
 *         src_path "" when the whole copy is done (size never 0: the app divides by it).
 *  file   list {path | paths[], order, filter:"dir", hidden, page, num} -> {path,total,pages,page,files}
 *         listdb {type:pic|video|audio|doc, ftype:[txt,doc,xls,ppt,pdf], order, page, num}
 *         recent {page, num, days(30)} | timefiles {times:["yyyyMMdd"], page, num}
 *         cityfiles {city, page, num} (PNG tEXt "City")  -> {total,pages,page,files}
 *         search {type:all|pic|doc|video|audio, filter} -> {total, files};  timeline -> {times:["yyyyMMdd"]}
 *         mkdir {path}, rename {path,newname}, move {paths[],todir}, copy {paths[],todir} (events),
 *         delete {paths[], permanent} (to recycle unless permanent / inside a recycle / no area),
 *         recover {paths[]}, cleanrecycle {}, attr {path} (+dirs,files), umount {} (USB),
 *         scan {path} (takes files written outside the API, e.g. offline downloads, into the database)
 *         -> {path} or {}; exists -40005, not found -40004, bad path -40002, other home -40003
 *  files: {name, path (dirs end with "/"), type: dir|pic|video|audio|doc|other, size, time, cttime (s)}
 *         pages are 0-based; num 0 = all; order NAME_ASC|NAME_DESC|TIME_ASC|TIME_DESC|SIZE_ASC|SIZE_DESC
 * Transfers (session in the query, paths Uri-encoded):
 *  GET  /oneapi/file/download?session=&path=   bytes; Range "bytes=a-b" / "a-" / "-n" -> 206
 *  GET  /oneapi/file/thumbnail?session=&path=  JPEG of at most 256 px (pictures only, else 404)
 *  GET  /oneapi/file/upload?session=&path=<dir>&name=  -> {offset (bytes held), exists}
 *  POST /oneapi/file/upload?session=&path=<dir>&name=&offset=&size=&overwrite=0|1, raw body
 *       (application/octet-stream), one or more chunks; offset <= held bytes, else -40002; makes a missing <dir>
 *       -> {offset, size, done, path}; when done a taken name becomes "name(1).ext" unless overwrite=1
 * Offline downloads (aria2 /aria2/jsonrpc, qBittorrent /qbt/api/v2/torrents/*, module v1/app/download
 * status/conf): see NasDownload.
 * Cameras (module camera, methods mi: bound cameras, dir: camera folders): see NasCamera.
 * Baidu pan tasks (module apps/netdisk/baidu): see NasBaidu.
 * Apps, DLNA, Samba (modules app, v1/app/dlna, v1/app/samba) and sys install (firmware): see NasApps.
 * HTTP errors of GET transfers: 401 (-40001), 403, 404, 416, 503 (standby), body = error envelope.
 */
/** The NAS device stand-in: dispatcher, sessions (via NasSystem), events, listener. */
public class NasServer {
    final Settings settings;
    final CloudState cloud;
    final String key, sn, mac, lanIp, vip;
    final NasSystem system;
    final NasFiles files;
    final NasTransfer transfer;
    final NasBaidu baidu = new NasBaidu(this);
    final NasCamera camera = new NasCamera(this);
    final NasDownload download = new NasDownload(this);
    private HttpServer http;
    private ExecutorService pool;
    private int port;
    private final ArrayDeque<Object[]> events = new ArrayDeque<>();
    private long seq;

    public NasServer(Settings settings, String device, CloudState cloud) throws IOException {
        this.settings = settings;
        this.cloud = cloud;
        this.key = device;
        sn = dev("sn");
        mac = dev("mac");
        lanIp = dev("lan_ip");
        vip = dev("vip");
        files = new NasFiles(this, new File(dev("folder")).getAbsoluteFile());
        system = new NasSystem(this);
        transfer = new NasTransfer(this);
    }

    /** One NAS per device of the settings, each on its vip, port 80. */
    public static List<NasServer> startAll(Settings settings, CloudState cloud) throws IOException {
        List<NasServer> out = new ArrayList<>();
        for (String device : settings.list("devices")) {
            NasServer nas = new NasServer(settings, device, cloud);
            nas.start(80);
            out.add(nas);
        }
        return out;
    }

    String dev(String name) {
        return settings.get("device." + key + "." + name);
    }

    /** Listens on vip:port (0 = any free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nas-" + key);
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(vip, port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        this.port = http.getAddress().getPort();
        files.mountUsb();
        return this.port;
    }

    /** The NAS's Baidu tasks of a type (1 to Baidu, 2 to the NAS), relayed by the cloud or not: "name:status ...". */
    public String baiduTasks(int type, boolean cloud) {
        return baidu.tasks(type, cloud);
    }

    /** The password a user of the NAS last set (user add / chpwdsmb), or null. */
    public String userPassword(String name) {
        return system.password(name);
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        pool.shutdownNow();
        http = null;
        synchronized (events) {
            events.notifyAll();
        }
    }

    /** Power actions: the answer goes out first, then the listener closes (and reopens on reboot). */
    void powerOffLater(boolean reboot) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(200);
                stop();
                if (reboot) {
                    Thread.sleep(2000);
                    start(port);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "nas-power-" + key);
        t.setDaemon(true);
        t.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/ver.json")) {
                send(ex, 200, ok(system.version()));
            } else if (path.equals("/oneapi/file/download") || path.equals("/oneapi/file/thumbnail")) {
                transfer.get(ex, path.endsWith("download"));
            } else if (path.equals("/aria2/jsonrpc") || path.startsWith("/qbt/")) {
                download.handle(ex, path);
            } else if (path.equals("/oneapi/file/upload")) {
                send(ex, 200, ok(transfer.upload(ex)));
            } else if (path.startsWith("/oneapi/") && "POST".equals(ex.getRequestMethod())) {
                JsonElement body = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8));
                if (!body.isJsonObject()) throw new JsonParseException("not an object");
                send(ex, 200, ok(call(path.substring(8), body.getAsJsonObject())));
            } else {
                send(ex, 404, fail(-40000, "No such API: " + path));
            }
        } catch (Fail f) {
            send(ex, path.startsWith("/oneapi/file/") && "GET".equals(ex.getRequestMethod()) ? f.http : 200,
                    fail(f.code, f.getMessage()));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            send(ex, 200, fail(-40000, "Bad request: " + e.getMessage()));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, fail(-40000, String.valueOf(e)));
        }
    }

    private Object call(String module, JsonObject body) throws IOException {
        String method = str(body, "method", "");
        JsonObject p = body.has("params") && body.get("params").isJsonObject()
                ? body.getAsJsonObject("params") : new JsonObject();
        boolean open = module.equals("user") && method.equals("access")
                || module.equals("net") && method.equals("getmac")
                || module.equals("v1/sys") && method.equals("getsn");
        NasSystem.User u = open ? null : system.userOfSession(str(body, "session", ""));
        switch (module) {
            case "file":
                system.checkAwake();
                return files.call(method, u, p);
            case "v1/app/download":
                return download.call(method, u, p);
            case "camera": return camera.call(method, u, p);
            case "backup": return NasBackup.of(this).call(method, u, p);
            case "apps/netdisk/baidu":
                return baidu.call(method, u, p);
            case "app": case "v1/app/dlna": case "v1/app/samba": return NasApps.of(this).call(module, method, u, p);
            case "event/sub":
                if (!method.equals("sub")) throw new Fail(-40002, "Unknown method: " + method);
                return poll(u, p);
            case "sys": if (method.equals("install")) return NasApps.of(this).install(u, p);
            default:
                return system.call(module, method, u, p);
        }
    }

    /** Queues an event for one user ("" = device-wide) and wakes the long polls. */
    void emit(String user, String channel, String action, Map<String, Object> content) {
        emit(user, map("channel", channel, "user", user, "action", action, "content", content));
    }

    /** Queues an event made of its channel's own fields (e.g. the firmware upgrade's). */
    void emit(String user, Map<String, Object> e) {
        synchronized (events) {
            events.add(new Object[]{++seq, user, e});
            if (events.size() > 500) events.removeFirst();
            events.notifyAll();
        }
    }

    private Map<String, Object> poll(NasSystem.User u, JsonObject p) {
        long wait = Math.min(Math.max(num(p, "wait", 8), 0), 30) * 1000L;
        long end = System.currentTimeMillis() + wait;
        synchronized (events) {
            long from = num(p, "seq", 0);
            if (from <= 0 || from > seq) from = seq;
            try {
                while (seq == from && http != null && System.currentTimeMillis() < end) {
                    events.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            List<Object> out = new ArrayList<>();
            for (Object[] e : events) {
                if ((Long) e[0] > from && (e[1].equals(u.name) || e[1].equals(""))) out.add(e[2]);
            }
            return map("seq", seq, "events", out);
        }
    }

    // ---- wire helpers

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(JsonObject p, String key, String def) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static long num(JsonObject p, String key, long def) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    static boolean bool(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static List<String> strs(JsonObject p, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = p.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : (JsonArray) e) out.add(x.getAsString());
        return out;
    }

    static Map<String, Object> ok(Object data) {
        return map("result", true, "data", data == null ? map() : data);
    }

    static Map<String, Object> fail(int code, String msg) {
        return map("result", false, "error", map("code", code, "msg", msg));
    }

    static void send(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(ex.getRequestBody(), out);
        return out.toByteArray();
    }

    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(buf)) > 0; total += n) out.write(buf, 0, n);
        return total;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            try {
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new Fail(-40002, "Bad query: " + kv);
            }
        }
        return q;
    }

    /** A device error: code and message for the envelope, status for the GET transfers. */
    static final class Fail extends RuntimeException {
        final int code, http;

        Fail(int code, String msg) {
            this(code, msg, code == -40001 ? 401 : code == -40003 ? 403 : code == -40004 ? 404
                    : code == -40012 ? 503 : code == -41004 ? 507 : 400);
        }

        Fail(int code, String msg, int http) {
            super(msg);
            this.code = code;
            this.http = http;
        }
    }
}
