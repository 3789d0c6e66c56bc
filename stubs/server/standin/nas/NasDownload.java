/*
 * Has three entry points over task maps that share this object's monitor: call answers the
 * permission module, handle routes HTTP to rpc and aria for aria2 tasks or to qbt for torrents,
 * and each change ends in schedule, which marks waiting tasks ACTIVE and starts one daemon worker
 * per task. Each worker carries the task's gen value, so a pause, removal or restart makes current
 * false and stops the old worker from writing. work then sets COMPLETE or ERROR and calls schedule
 * again.
 */
package standin.nas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.nas.NasServer.Fail;
import standin.nas.NasSystem.User;

import static standin.nas.NasServer.map;
import static standin.nas.NasServer.str;

/*
 * Offline downloads of the NAS stand-in: aria2 (links) and qBittorrent (torrents), device-wide
 * tasks saved into "/sata/download/complete/" (download/complete/ of the disk root). Content comes
 * only over HTTP from loopback hosts (127.x.x.x, localhost), e.g. the NAS's own
 * /oneapi/file/download links; a torrent's content comes from its web seed (url-list, magnet ws=),
 * there are no peers: without a web seed a torrent stays stalledDL (a magnet: metaDL). Each task
 * moves RATE bytes/s, so progress, pause and resume can be watched.
 *  POST /aria2/jsonrpc  aria2 JSON-RPC, params[0] "token:<session>" (else error 1 Unauthorized):
 *       addUri([uri], {out}) -> gid; tellActive(); tellWaiting(offset, num) (waiting and paused);
 *       tellStopped(offset, num); tellStatus(gid); pause|forcePause, unpause, remove|forceRemove
 *       (-> removed), removeDownloadResult (stopped tasks only) -> gid; pauseAll|forcePauseAll,
 *       unpauseAll, changeOption(gid, {..}) -> "OK"; system.multicall. At most 5
 *       active. File name: option out, else Content-Disposition, else the link's "path" query
 *       parameter (the NAS's own links), else its last segment; a taken name becomes "a(1).b".
 *  /qbt/api/v2/torrents/<action>?session= (else 403): GET info (filter all), GET files?hash=;
 *       POST (form or multipart) add urls=(magnet or loopback
 *       .torrent link, one a line) / file parts "torrents" -> "Ok." (415 "Fails." when none is
 *       added), pause|resume hashes=h1|h2|all, delete hashes,deleteFiles, filePrio hash,id=0|2,
 *       priority (0 skip, 1, 6, 7). States: downloading, stalledDL, metaDL, pausedDL, error,
 *       pausedUP (finished: seeding limit 0).
 *  module v1/app/download: status -> {status: 1 may use offline download | 0, mode};
 *       conf {mode: "" ask | all | admin (admin only)} -> {mode}.
 *  Mode "admin" shuts other users out of both (aria2 error 1, qBittorrent 403).
 */
/** The device's offline downloads (aria2 and qBittorrent stand-ins) and their permission. */
final class NasDownload {
    private static final long RATE = 1 << 20;
    private static final int MAX_ACTIVE = 5;
    private static final String SAVE = "/sata/download/complete/";
    private static final Pattern DISPOSITION = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    enum St { WAITING, ACTIVE, PAUSED, COMPLETE, ERROR, REMOVED }

    /** One file of a task: its source, its path under the save folder ("" until known). */
    static final class Part {
        String url, name = "";
        long length = -1, done;
        int priority = 1;
    }

    static final class Task {
        final String id;
        final boolean bt;
        final long addedOn = System.currentTimeMillis() / 1000;
        final List<Part> parts = new ArrayList<>();
        String name = "", error = "";
        St st = St.WAITING;
        boolean meta;
        long speed, gen;

        Task(String id, boolean bt) {
            this.id = id;
            this.bt = bt;
        }
    }

    private final NasServer nas;
    private final Map<String, Task> aria = new LinkedHashMap<>(), torrents = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String mode = "all";

    NasDownload(NasServer nas) {
        this.nas = nas;
    }

    private boolean allowed(User u) {
        return u.admin == 1 || mode.equals("all");
    }

    synchronized Object call(String method, User u, JsonObject p) {
        switch (method) {
            case "status":
                return map("status", allowed(u) ? 1 : 0, "mode", mode);
            case "conf": {
                String m = str(p, "mode", "");
                if (!m.isEmpty()) {
                    if (u.admin != 1) throw new Fail(-40003, "Permission denied: administrator only");
                    if (!m.equals("all") && !m.equals("admin")) throw new Fail(-40002, "Bad mode: " + m);
                    mode = m;
                }
                return map("mode", mode);
            }
            default:
                throw new Fail(-40002, "Unknown method: " + method);
        }
    }

    void handle(HttpExchange ex, String path) throws IOException {
        if (path.equals("/aria2/jsonrpc")) {
            rpc(ex);
        } else if (path.startsWith("/qbt/api/v2/torrents/")) {
            qbt(ex, path.substring(21));
        } else {
            text(ex, 404, "Not Found");
        }
    }

    // ---- aria2

    private static final class RpcFail extends RuntimeException {
        final int code;

        RpcFail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private void rpc(HttpExchange ex) throws IOException {
        JsonElement id = JsonNull.INSTANCE;
        Map<String, Object> answer;
        try {
            JsonObject req;
            try {
                req = JsonParser.parseString(new String(NasServer.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new RpcFail(-32700, "Parse error");
            }
            id = req.has("id") ? req.get("id") : id;
            String method = req.has("method") ? req.get("method").getAsString() : "";
            JsonArray params = req.has("params") ? req.getAsJsonArray("params") : new JsonArray();
            Object result;
            if (method.equals("system.multicall")) {
                List<Object> out = new ArrayList<>();
                for (JsonElement c : params.get(0).getAsJsonArray()) {
                    try {
                        JsonObject call = c.getAsJsonObject();
                        out.add(Collections.singletonList(aria(call.get("methodName").getAsString(), call.getAsJsonArray("params"))));
                    } catch (RpcFail f) {
                        out.add(map("faultCode", f.code, "faultString", f.getMessage()));
                    }
                }
                result = out;
            } else {
                result = aria(method, params);
            }
            answer = map("id", id, "jsonrpc", "2.0", "result", result);
        } catch (RpcFail f) {
            answer = map("id", id, "jsonrpc", "2.0", "error", map("code", f.code, "message", f.getMessage()));
        } catch (RuntimeException e) {
            answer = map("id", id, "jsonrpc", "2.0", "error", map("code", -32602, "message", "Invalid params: " + e));
        }
        NasServer.send(ex, 200, answer);
    }

    private Object aria(String method, JsonArray all) {
        String token = all.size() > 0 && all.get(0).isJsonPrimitive() ? all.get(0).getAsString() : "";
        User u;
        try {
            u = nas.system.userOfSession(token.startsWith("token:") ? token.substring(6) : null);
        } catch (Fail f) {
            throw new RpcFail(1, "Unauthorized");
        }
        if (!allowed(u)) throw new RpcFail(1, "Unauthorized: offline download is for the administrator");
        List<JsonElement> a = new ArrayList<>();
        for (int i = 1; i < all.size(); i++) a.add(all.get(i));
        Object out;
        synchronized (this) {
            switch (method) {
                case "aria2.addUri": {
                    // Only the first URI of the list is used: aria2 treats further URIs as mirrors
                    // of the same file, but here they are ignored.
                    String uri = a.get(0).getAsJsonArray().get(0).getAsString();
                    if (!uri.matches("(?i)https?://.+")) throw new RpcFail(1, "No URI to download: " + uri);
                    Task t = new Task(String.format("%016x", random.nextLong()), false);
                    Part p = new Part();
                    p.url = uri;
                    JsonObject options = a.size() > 1 ? a.get(1).getAsJsonObject() : new JsonObject();
                    if (options.has("out")) p.name = freeName(options.get("out").getAsString());
                    t.parts.add(p);
                    aria.put(t.id, t);
                    out = t.id;
                    break;
                }
                case "aria2.tellActive":
                    return list(Arrays.asList(St.ACTIVE), a);
                case "aria2.tellWaiting":
                    return list(Arrays.asList(St.WAITING, St.PAUSED), a);
                case "aria2.tellStopped":
                    return list(Arrays.asList(St.COMPLETE, St.ERROR, St.REMOVED), a);
                case "aria2.tellStatus":
                    // The optional keys argument is ignored and every field is returned, whereas
                    // aria2 returns only the requested keys.
                    return ariaStatus(gid(a));
                case "aria2.pause":
                case "aria2.forcePause": {
                    Task t = gid(a);
                    if (t.st != St.ACTIVE && t.st != St.WAITING) throw new RpcFail(1, "GID " + t.id + " cannot be paused now");
                    t.st = St.PAUSED;
                    t.speed = 0;
                    out = t.id;
                    break;
                }
                case "aria2.unpause": {
                    Task t = gid(a);
                    if (t.st != St.PAUSED) throw new RpcFail(1, "GID " + t.id + " cannot be unpaused now");
                    t.st = St.WAITING;
                    out = t.id;
                    break;
                }
                case "aria2.remove":
                case "aria2.forceRemove": {
                    Task t = gid(a);
                    if (stopped(t)) throw new RpcFail(1, "Active Download not found for GID#" + t.id);
                    t.st = St.REMOVED;
                    t.speed = 0;
                    out = t.id;
                    break;
                }
                case "aria2.removeDownloadResult": {
                    Task t = gid(a);
                    if (!stopped(t)) throw new RpcFail(1, "Could not remove download result of GID#" + t.id);
                    aria.remove(t.id);
                    return "OK";
                }
                case "aria2.pauseAll":
                case "aria2.forcePauseAll":
                case "aria2.unpauseAll": {
                    boolean pause = !method.equals("aria2.unpauseAll");
                    for (Task t : aria.values()) {
                        if (pause && (t.st == St.ACTIVE || t.st == St.WAITING)) {
                            t.st = St.PAUSED;
                            t.speed = 0;
                        } else if (!pause && t.st == St.PAUSED) {
                            t.st = St.WAITING;
                        }
                    }
                    out = "OK";
                    break;
                }
                // The options are never applied, since only the GID is checked, whereas aria2
                // changes the given options of the download.
                case "aria2.changeOption": {
                    gid(a);
                    out = "OK";
                    break;
                }
                // Other aria2 methods, such as getVersion, getGlobalStat or getFiles, fail here
                // with error 1, whereas aria2 answers them.
                default:
                    throw new RpcFail(1, "No such method: " + method);
            }
        }
        schedule();
        return out;
    }

    private Task gid(List<JsonElement> a) {
        String gid = a.isEmpty() ? "" : a.get(0).getAsString();
        Task t = aria.get(gid);
        if (t == null) throw new RpcFail(1, "GID " + gid + " is not found");
        return t;
    }

    private static boolean stopped(Task t) {
        return t.st == St.COMPLETE || t.st == St.ERROR || t.st == St.REMOVED;
    }

    private List<Object> list(List<St> states, List<JsonElement> a) {
        List<Object> out = new ArrayList<>();
        for (Task t : aria.values()) if (states.contains(t.st)) out.add(ariaStatus(t));
        // A negative offset is clamped to 0 here, whereas aria2 counts a negative offset back from
        // the end of the list.
        int offset = a.isEmpty() ? 0 : Math.max(0, a.get(0).getAsInt());
        int num = a.size() < 2 ? out.size() : Math.max(0, a.get(1).getAsInt());
        return out.subList(Math.min(offset, out.size()), Math.min(out.size(), offset + num));
    }

    private Map<String, Object> ariaStatus(Task t) {
        List<Object> files = new ArrayList<>();
        for (Part p : t.parts) {
            files.add(map("index", String.valueOf(files.size() + 1), "path", p.name.isEmpty() ? "" : SAVE + p.name,
                    "length", String.valueOf(Math.max(0, p.length)), "completedLength", String.valueOf(p.done),
                    "selected", String.valueOf(p.priority > 0), "uris", Collections.singletonList(map("uri", p.url, "status", "used"))));
        }
        Map<String, Object> m = map("gid", t.id, "status", t.st.name().toLowerCase(Locale.ROOT),
                "totalLength", String.valueOf(total(t)), "completedLength", String.valueOf(done(t)),
                "downloadSpeed", String.valueOf(t.speed), "uploadSpeed", "0", "dir", SAVE.substring(0, SAVE.length() - 1), "files", files);
        if (t.st == St.ERROR) {
            // errorCode is always "1" here whatever went wrong, whereas aria2 reports a different
            // code for each cause of failure.
            m.put("errorCode", "1");
            m.put("errorMessage", t.error);
        }
        return m;
    }

    // ---- qBittorrent

    private void qbt(HttpExchange ex, String action) throws IOException {
        Map<String, String> q = NasServer.query(ex);
        User u;
        try {
            u = nas.system.userOfSession(q.get("session"));
        } catch (Fail f) {
            text(ex, 403, "Forbidden");
            return;
        }
        if (!allowed(u)) {
            text(ex, 403, "Forbidden");
            return;
        }
        List<byte[]> files = new ArrayList<>();
        if ("POST".equals(ex.getRequestMethod())) {
            byte[] body = NasServer.body(ex);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type, files);
            } else {
                form(new String(body, StandardCharsets.UTF_8), q);
            }
        }
        // Add options such as savepath or paused are ignored here: every torrent is saved under
        // SAVE and schedule starts it at once, whereas qBittorrent honours them.
        if (action.equals("add")) {
            List<Task> added = new ArrayList<>();
            for (byte[] f : files) added.add(torrent(f));
            for (String line : q.containsKey("urls") ? q.get("urls").split("\n") : new String[0]) {
                line = line.trim();
                if (line.regionMatches(true, 0, "magnet:", 0, 7)) {
                    added.add(magnet(line));
                } else if (!line.isEmpty()) {
                    try {
                        added.add(torrent(fetchAll(line)));
                    } catch (IOException e) {
                        added.add(null);
                    }
                }
            }
            int n = 0;
            synchronized (this) {
                for (Task t : added) {
                    if (t != null && !torrents.containsKey(t.id)) {
                        torrents.put(t.id, t);
                        n++;
                    }
                }
            }
            schedule();
            text(ex, n > 0 ? 200 : 415, n > 0 ? "Ok." : "Fails.");
            return;
        }
        Object json = null;
        int status = 200;
        synchronized (this) {
            switch (action) {
                case "info": {
                    List<Object> out = new ArrayList<>();
                    // The query parameters sort, limit, category and hashes are ignored, and each
                    // entry carries only these fields, whereas qBittorrent filters and sorts the
                    // list and reports many more fields per torrent.
                    for (Task t : torrents.values()) {
                        out.add(map("hash", t.id, "name", t.name, "state", qbtState(t), "progress", progress(t),
                                "dlspeed", t.speed, "size", total(t), "save_path", SAVE, "added_on", t.addedOn));
                    }
                    json = out;
                    break;
                }
                case "files": {
                    Task t = torrents.get(String.valueOf(q.get("hash")));
                    if (t == null) {
                        status = 404;
                        break;
                    }
                    List<Object> out = new ArrayList<>();
                    for (Part p : t.parts) {
                        out.add(map("name", p.name, "size", Math.max(0, p.length),
                                "progress", p.length > 0 ? (double) p.done / p.length : 0, "priority", p.priority));
                    }
                    json = out;
                    break;
                }
                case "pause":
                case "resume":
                case "delete":
                    if (!q.containsKey("hashes")) {
                        status = 400;
                        break;
                    }
                    for (Task t : hashes(q.get("hashes"))) {
                        if (action.equals("pause") && (t.st == St.ACTIVE || t.st == St.WAITING)) {
                            t.st = St.PAUSED;
                            t.speed = 0;
                        } else if (action.equals("resume") && (t.st == St.PAUSED || t.st == St.ERROR)) {
                            t.st = St.WAITING;
                        } else if (action.equals("delete")) {
                            t.st = St.REMOVED;
                            torrents.remove(t.id);
                            if ("true".equals(q.get("deleteFiles"))) deleteFiles(t);
                        }
                    }
                    break;
                case "filePrio": {
                    Task t = torrents.get(String.valueOf(q.get("hash")));
                    int prio = parseInt(q.get("priority"));
                    if (t == null) {
                        status = 404;
                        break;
                    }
                    if (prio != 0 && prio != 1 && prio != 6 && prio != 7) {
                        status = 400;
                        break;
                    }
                    List<Part> chosen = new ArrayList<>();
                    for (String id : String.valueOf(q.get("id")).split("\\|")) {
                        int i = parseInt(id);
                        if (i < 0 || i >= t.parts.size()) {
                            status = 409;
                            break;
                        }
                        chosen.add(t.parts.get(i));
                    }
                    if (status != 200) break;
                    for (Part p : chosen) p.priority = prio;
                    if (t.st == St.COMPLETE && next(t) != null) t.st = St.WAITING;
                    break;
                }
                default:
                    status = 404;
            }
        }
        schedule();
        if (json != null) {
            byte[] b = NasServer.GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } else {
            text(ex, status, status == 200 ? "" : status == 404 ? "Not Found" : status == 409 ? "Conflict" : "Bad Request");
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private List<Task> hashes(String hashes) {
        if (hashes.equals("all")) return new ArrayList<>(torrents.values());
        List<Task> out = new ArrayList<>();
        for (String h : hashes.split("\\|")) if (torrents.containsKey(h.toLowerCase(Locale.ROOT))) out.add(torrents.get(h.toLowerCase(Locale.ROOT)));
        return out;
    }

    private String qbtState(Task t) {
        switch (t.st) {
            case ERROR: return "error";
            case COMPLETE: return "pausedUP";
            case PAUSED: return !t.meta && next(t) == null ? "pausedUP" : "pausedDL";
            default: return t.meta ? "metaDL" : t.parts.get(0).url == null ? "stalledDL" : "downloading";
        }
    }

    private static double progress(Task t) {
        long total = total(t);
        return total > 0 ? (double) done(t) / total : t.st == St.COMPLETE ? 1 : 0;
    }

    /** Deletes a torrent's files and the folders they leave empty. */
    private void deleteFiles(Task t) {
        for (Part p : t.parts) {
            File f = new File(save(), p.name);
            while (!p.name.isEmpty() && !f.equals(save()) && f.delete()) f = f.getParentFile();
        }
        nas.files.dbSync();
    }

    /** A torrent file's task: hash = SHA-1 of its info dictionary, web seed from url-list; null if unreadable. */
    private static Task torrent(byte[] data) {
        try {
            Bencode d = new Bencode(data);
            Map<?, ?> top = (Map<?, ?>) d.read(0);
            Map<?, ?> info = (Map<?, ?>) top.get("info");
            Object seeds = top.get("url-list");
            String seed = seeds instanceof byte[] ? utf8(seeds) : seeds instanceof List && !((List<?>) seeds).isEmpty() ? utf8(((List<?>) seeds).get(0)) : null;
            Task t = new Task(hex(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, d.infoStart, d.infoEnd))), true);
            t.name = segment(utf8(info.get("name")));
            if (info.containsKey("files")) {
                for (Object o : (List<?>) info.get("files")) {
                    Map<?, ?> f = (Map<?, ?>) o;
                    StringBuilder path = new StringBuilder(), url = new StringBuilder(enc(t.name));
                    for (Object s : (List<?>) f.get("path")) {
                        path.append('/').append(segment(utf8(s)));
                        url.append('/').append(enc(segment(utf8(s))));
                    }
                    Part p = new Part();
                    p.name = t.name + path;
                    p.length = (Long) f.get("length");
                    p.url = seed == null ? null : seed + (seed.endsWith("/") ? "" : "/") + url;
                    t.parts.add(p);
                }
            } else {
                Part p = new Part();
                p.name = t.name;
                p.length = (Long) info.get("length");
                p.url = seed == null ? null : seed.endsWith("/") ? seed + enc(t.name) : seed;
                t.parts.add(p);
            }
            return t.parts.isEmpty() ? null : t;
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** A magnet's task: xt=urn:btih:<hash>, dn = name, ws = web seed (without one: metaDL). */
    private static Task magnet(String uri) {
        Map<String, String> q = new HashMap<>();
        form(uri.substring(uri.indexOf('?') + 1), q);
        String xt = String.valueOf(q.get("xt"));
        if (!xt.regionMatches(true, 0, "urn:btih:", 0, 9) || xt.length() < 41) return null;
        // A base32 btih is kept as it is, only lowercased, so its id has 32 characters, whereas
        // qBittorrent converts it to the 40-digit hex info hash.
        Task t = new Task(xt.substring(9).toLowerCase(Locale.ROOT), true);
        t.name = q.containsKey("dn") ? segment(q.get("dn")) : t.id;
        t.meta = !q.containsKey("ws");
        if (!t.meta) {
            Part p = new Part();
            p.name = t.name;
            p.url = q.get("ws");
            t.parts.add(p);
        }
        return t;
    }

    private static String segment(String s) {
        if (s.isEmpty() || s.contains("/") || s.equals(".") || s.equals("..")) throw new IllegalArgumentException("Bad name: " + s);
        return s;
    }

    private static String utf8(Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Minimal bencode reader (Long, byte[], List, Map); keeps the span of the top-level "info" value. */
    private static final class Bencode {
        final byte[] b;
        int i, infoStart, infoEnd;

        Bencode(byte[] b) {
            this.b = b;
        }

        Object read(int depth) {
            byte c = b[i];
            if (c == 'i' || c == 'l' || c == 'd') i++;
            if (c == 'i') {
                int end = find('e');
                long v = Long.parseLong(new String(b, i, end - i, StandardCharsets.US_ASCII));
                i = end + 1;
                return v;
            }
            if (c == 'l' || c == 'd') {
                List<Object> l = new ArrayList<>();
                Map<String, Object> m = new LinkedHashMap<>();
                while (b[i] != 'e') {
                    if (c == 'l') {
                        l.add(read(depth + 1));
                        continue;
                    }
                    String key = utf8(read(depth + 1));
                    int start = i;
                    m.put(key, read(depth + 1));
                    if (depth == 0 && key.equals("info")) {
                        infoStart = start;
                        infoEnd = i;
                    }
                }
                i++;
                return c == 'l' ? l : m;
            }
            int colon = find(':');
            int len = Integer.parseInt(new String(b, i, colon - i, StandardCharsets.US_ASCII));
            i = colon + 1 + len;
            return Arrays.copyOfRange(b, colon + 1, i);
        }

        private int find(char c) {
            for (int j = i; j < b.length; j++) if (b[j] == c) return j;
            throw new IllegalArgumentException("bencode: no '" + c + "'");
        }
    }

    // ---- the engine: one worker thread per running task

    private File save() {
        return new File(nas.files.root, "download/complete");
    }

    private static long total(Task t) {
        long n = 0;
        for (Part p : t.parts) if (p.priority > 0) n += Math.max(0, p.length);
        return n;
    }

    private static long done(Task t) {
        long n = 0;
        for (Part p : t.parts) if (p.priority > 0) n += p.done;
        return n;
    }

    /** The first wanted, unfinished part. */
    private static Part next(Task t) {
        for (Part p : t.parts) if (p.priority > 0 && (p.length < 0 || p.done < p.length)) return p;
        return null;
    }

    /** Starts waiting tasks: every torrent, links up to MAX_ACTIVE at a time. */
    private synchronized void schedule() {
        int active = 0;
        for (Task t : aria.values()) if (t.st == St.ACTIVE) active++;
        for (Task t : aria.values()) {
            if (t.st == St.WAITING && active < MAX_ACTIVE) {
                start(t);
                active++;
            }
        }
        for (Task t : torrents.values()) if (t.st == St.WAITING) start(t);
    }

    private void start(final Task t) {
        t.st = St.ACTIVE;
        final long gen = ++t.gen;
        if (t.meta || t.parts.get(0).url == null) return;
        Thread worker = new Thread(() -> work(t, gen), "nas-download-" + t.id);
        worker.setDaemon(true);
        worker.start();
    }

    private synchronized boolean current(Task t, long gen) {
        return t.gen == gen && t.st == St.ACTIVE;
    }

    private synchronized Part nextFor(Task t, long gen) {
        return current(t, gen) ? next(t) : null;
    }

    private void work(Task t, long gen) {
        String error = null;
        try {
            for (Part p; (p = nextFor(t, gen)) != null; ) fetch(t, p, gen);
        } catch (IOException | RuntimeException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        synchronized (this) {
            if (current(t, gen)) {
                t.speed = 0;
                t.st = error != null ? St.ERROR : St.COMPLETE;
                t.error = error != null ? error : "";
            }
        }
        nas.files.dbSync();
        schedule();
    }

    /** Fetches the rest of one part from its loopback source, RATE bytes/s, until done or stopped. */
    private void fetch(Task t, Part p, long gen) throws IOException {
        HttpURLConnection c = (HttpURLConnection) loopback(p.url).openConnection(Proxy.NO_PROXY);
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        long from;
        synchronized (this) {
            from = p.done;
        }
        if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
        try {
            int code = c.getResponseCode();
            if (code != 200 && code != 206) throw new IOException("HTTP " + code + " from " + p.url);
            String range = c.getHeaderField("Content-Range");
            long total = code == 206 && range != null ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim())
                    : c.getContentLengthLong();
            if (code == 200) from = 0;
            File f;
            synchronized (this) {
                if (!current(t, gen)) return;
                if (p.name.isEmpty()) p.name = freeName(fileName(p.url, c.getHeaderField("Content-Disposition")));
                if (total >= 0) p.length = total;
                p.done = from;
                f = new File(save(), p.name);
            }
            Files.createDirectories(f.getParentFile().toPath());
            try (InputStream in = c.getInputStream(); RandomAccessFile out = new RandomAccessFile(f, "rw")) {
                out.setLength(from);
                out.seek(from);
                byte[] buf = new byte[32768];
                long mark = System.nanoTime(), moved = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (this) {
                        if (!current(t, gen) || p.priority == 0) return;
                        out.write(buf, 0, n);
                        p.done += n;
                    }
                    moved += n;
                    long elapsed = System.nanoTime() - mark, ahead = moved * 1000000000L / RATE - elapsed;
                    if (ahead > 0) Thread.sleep(ahead / 1000000, (int) (ahead % 1000000));
                    if (elapsed >= 1000000000L) {
                        synchronized (this) {
                            t.speed = moved * 1000000000L / (System.nanoTime() - mark);
                        }
                        mark = System.nanoTime();
                        moved = 0;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
            synchronized (this) {
                if (p.length < 0) p.length = p.done;
                if (p.done < p.length && current(t, gen)) throw new IOException("Connection closed early: " + p.url);
            }
        } finally {
            c.disconnect();
        }
    }

    /** The whole body of a loopback link (a .torrent file), at most 4 MB. */
    private static byte[] fetchAll(String link) throws IOException {
        HttpURLConnection c = (HttpURLConnection) loopback(link).openConnection(Proxy.NO_PROXY);
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[32768];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (out.size() > 4 << 20) throw new IOException("Too large: " + link);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /** The link as a URL if it is http(s) on a loopback host; nothing else is ever contacted. */
    private static URL loopback(String link) throws IOException {
        URL url = new URL(link);
        String host = url.getHost();
        if (!url.getProtocol().matches("https?") || !(host.equalsIgnoreCase("localhost")
                || host.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") || host.equals("[::1]"))) {
            throw new IOException("The stand-in fetches loopback links only: " + link);
        }
        return url;
    }

    /** The name a link's file gets (see the top). */
    private static String fileName(String link, String disposition) throws IOException {
        String name = "";
        Matcher m = DISPOSITION.matcher(disposition == null ? "" : disposition);
        if (m.find()) {
            name = URLDecoder.decode(m.group(1).replace("+", "%2B"), "UTF-8");
        } else {
            Map<String, String> q = new HashMap<>();
            int at = link.indexOf('?');
            if (at >= 0) form(link.substring(at + 1), q);
            String path = q.containsKey("path") ? q.get("path") : URLDecoder.decode(new URL(link).getPath().replace("+", "%2B"), "UTF-8");
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        name = name.replaceAll("^[.\\s]+", "").trim();
        return name.isEmpty() ? "index.html" : name;
    }

    /** A name not yet used in the save folder (by a file or another task), made into an empty file. */
    private String freeName(String name) {
        name = name.replace('/', '_');
        String chosen = name;
        for (int i = 1; taken(chosen); i++) chosen = NasFiles.numbered(name, i);
        try {
            Files.createDirectories(save().toPath());
            new File(save(), chosen).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return chosen;
    }

    private boolean taken(String name) {
        if (new File(save(), name).exists()) return true;
        for (Task t : aria.values()) for (Part p : t.parts) if (p.name.equals(name)) return true;
        return false;
    }

    // ---- wire helpers

    private static void form(String raw, Map<String, String> into) {
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            try {
                into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new Fail(-40002, "Bad form: " + kv);
            }
        }
    }

    /** The file parts "torrents" of a multipart/form-data body. */
    private static void multipart(byte[] body, String type, List<byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        byte[] dash = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int at = indexOf(body, dash, 0); at >= 0; ) {
            int start = at + dash.length;
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') return;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = head < 0 ? -1 : indexOf(body, delim, head + 4);
            if (end < 0) return;
            String h = new String(body, start, head - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(h);
            byte[] value = Arrays.copyOfRange(body, head + 4, end);
            if (h.contains("filename=") && name.find() && name.group(1).equals("torrents")) files.add(value);
            at = end + 2;
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void text(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
