package standin.nas;

import static standin.nas.NasServer.map;
import static standin.nas.NasServer.num;
import static standin.nas.NasServer.str;
import static standin.nas.NasServer.strs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.baidu.BaiduPan;
import standin.baidu.BaiduPan.Account;
import standin.baidu.BaiduPan.BaiduError;
import standin.nas.NasServer.Fail;
import standin.nas.NasSystem.User;

/*
 * The NAS's Baidu pan client: POST /oneapi/apps/netdisk/baidu (the NAS copies the files itself,
 * between its folder and the Baidu pan stand-in's).
 *  register {access_token} (admin) -> {device_id}: the NAS registers with Baidu for the token's
 *           account and keeps the token; Baidu's refusal -> its errno (-6 bad token)
 *  upload   {path:[NAS paths], to_dir: Baidu folder (made if missing)}    one type 1 task a path
 *  download {files:[{fs_id, path, size, isdir}], to_dir: NAS folder}      one type 2 task a file
 *  list     {type, status: 1 active (0 waiting, 1 running, 3 pending, 4 paused), 2 done (5), 3 failed (6), else all}
 *           -> [{id, type, status, name, ftype (1 folder), size, length (bytes done), speed, count, total (files), to_dir}]
 *  manage   {type, id, action: 1 pause, 2 resume, 4 retry, 7 delete};  clean {type, status group}
 *  unbind   {} (admin): forgets the token and the registration, drops the tasks
 * Tasks run one at a time, RATE bytes/s (so pause and resume can be watched); a paused or resumed
 * task starts its copy again (same targets; taken names get "(n)" when the task is first planned).
 * Without a registration: 42650. Tasks that the cloud relays (BaiduPan.Device) run as the user who
 * registered and are listed apart.
 */
final class NasBaidu implements BaiduPan.Device {
    private static final long RATE = 1 << 20;
    private static final int WAITING = 0, RUNNING = 1, PENDING = 3, PAUSED = 4, DONE = 5, FAILED = 6;

    private static final class Task {
        int id, type, status, ftype, count, total;
        String name, toDir, source;
        long size, length, speed;
        User user;
        boolean cloud, deleted;
        List<File[]> plan;
    }

    private final NasServer nas;
    private final List<Task> tasks = new ArrayList<>();
    private String token, deviceId;
    private User owner;
    private int nextId = 1;
    private Thread worker;

    NasBaidu(NasServer nas) {
        this.nas = nas;
    }

    private BaiduPan pan() {
        return nas.cloud.baidu();
    }

    Object call(String method, User u, JsonObject p) {
        return call(method, u, p, false);
    }

    @Override
    public Object relay(String method, JsonObject params, String accessToken) {
        User u;
        synchronized (this) {
            if (owner == null) throw new BaiduError(42650, "The device is not bound to a Baidu account");
            token = accessToken;
            u = owner;
        }
        try {
            return call(method, u, params, true);
        } catch (Fail f) {
            throw new BaiduError(f.code, f.getMessage());
        }
    }

    private synchronized Object call(String method, User u, JsonObject p, boolean cloud) {
        int type = (int) num(p, "type", 0);
        switch (method) {
            case "register": {
                admin(u);
                String t = NasSystem.need(p, "access_token");
                try {
                    deviceId = pan().register(t, nas.sn, this);
                } catch (BaiduError e) {
                    throw new Fail(e.errno, e.getMessage());
                }
                token = t;
                owner = u;
                return map("device_id", deviceId);
            }
            case "unbind":
                admin(u);
                if (deviceId != null) pan().unregister(deviceId);
                token = deviceId = null;
                owner = null;
                for (Task t : tasks) t.deleted = true;
                tasks.clear();
                return null;
            case "upload": {
                Account a = account();
                pan().file(a, NasSystem.need(p, "to_dir"));
                List<String> paths = strs(p, "path");
                if (paths.isEmpty()) throw new Fail(-40002, "Missing path");
                for (String path : paths) {
                    File f = nas.files.loc(u, path).file;
                    if (!f.exists()) throw new Fail(-40004, "Not found: " + path);
                }
                for (String path : paths) add(1, path, nas.files.loc(u, path).file, str(p, "to_dir", ""), u, cloud);
                return null;
            }
            case "download": {
                Account a = account();
                String toDir = NasSystem.need(p, "to_dir");
                if (!nas.files.loc(u, toDir).file.isDirectory()) throw new Fail(-40004, "Not found: " + toDir);
                JsonElement files = p.get("files");
                if (files == null || !files.isJsonArray() || files.getAsJsonArray().size() == 0) throw new Fail(-40002, "Missing files");
                List<File> sources = new ArrayList<>();
                try {
                    for (JsonElement e : files.getAsJsonArray()) {
                        JsonObject f = e.getAsJsonObject();
                        sources.add(f.has("path") ? pan().existing(a, f.get("path").getAsString())
                                : pan().byFsId(a, f.get("fs_id").getAsLong()));
                    }
                } catch (BaiduError e) {
                    throw new Fail(e.errno, e.getMessage());
                }
                for (File f : sources) add(2, pan().path(a, f), f, toDir, u, cloud);
                return null;
            }
            case "list": {
                int group = (int) num(p, "status", 0);
                List<Object> out = new ArrayList<>();
                for (Task t : tasks) {
                    int g = t.status == DONE ? 2 : t.status == FAILED ? 3 : 1;
                    if (t.type != type || t.cloud != cloud || (group >= 1 && group <= 3 && g != group)) continue;
                    out.add(map("id", t.id, "type", t.type, "status", t.status, "name", t.name, "ftype", t.ftype,
                            "size", t.size, "length", t.length, "speed", t.status == RUNNING ? t.speed : 0,
                            "count", t.count, "total", t.total, "to_dir", t.toDir));
                }
                return out;
            }
            case "manage": {
                int id = (int) num(p, "id", 0), action = (int) num(p, "action", 0);
                Task t = null;
                for (Task x : tasks) if (x.id == id && x.type == type && x.cloud == cloud) t = x;
                if (t == null) throw new Fail(-40004, "No such task: " + id);
                if (action == 1 && (t.status == WAITING || t.status == RUNNING || t.status == PENDING)) {
                    t.status = PAUSED;
                } else if (action == 2 && t.status == PAUSED || action == 4 && t.status == FAILED) {
                    t.status = PENDING;
                    kick();
                } else if (action == 7) {
                    t.deleted = true;
                    tasks.remove(t);
                } else if (action != 1 && action != 2 && action != 4) {
                    throw new Fail(-40002, "Invalid action: " + action);
                }
                return null;
            }
            case "clean": {
                int group = (int) num(p, "status", 0);
                for (Task t : new ArrayList<>(tasks)) {
                    int g = t.status == DONE ? 2 : t.status == FAILED ? 3 : 1;
                    if (t.type == type && t.cloud == cloud && g == group) {
                        t.deleted = true;
                        tasks.remove(t);
                    }
                }
                return null;
            }
            default:
                throw new Fail(-40002, "Unknown method: " + method);
        }
    }

    /** "name:status ..." of the tasks of a type, the cloud's or the app's. */
    synchronized String tasks(int type, boolean cloud) {
        StringBuilder b = new StringBuilder();
        for (Task t : tasks) if (t.type == type && t.cloud == cloud) b.append(b.length() > 0 ? " " : "").append(t.name).append(':').append(t.status);
        return b.toString();
    }

    private static void admin(User u) {
        if (u.admin != 1) throw new Fail(-40003, "Permission denied");
    }

    private Account account() {
        if (token == null) throw new Fail(42650, "The device is not bound to a Baidu account");
        try {
            return pan().account(token);
        } catch (BaiduError e) {
            throw new Fail(e.errno, e.getMessage());
        }
    }

    private void add(int type, String source, File f, String toDir, User u, boolean cloud) {
        Task t = new Task();
        t.id = nextId++;
        t.type = type;
        t.source = source;
        t.name = f.getName();
        t.ftype = f.isDirectory() ? 1 : 0;
        t.toDir = toDir;
        t.user = u;
        t.cloud = cloud;
        tasks.add(t);
        kick();
    }

    private synchronized void kick() {
        if (worker != null) return;
        worker = new Thread(this::work, "nas-baidu-" + nas.key);
        worker.setDaemon(true);
        worker.start();
    }

    private void work() {
        while (true) {
            Task t = null;
            synchronized (this) {
                for (Task x : tasks) if (t == null && (x.status == WAITING || x.status == PENDING)) t = x;
                if (t == null) {
                    worker = null;
                    return;
                }
                t.status = RUNNING;
            }
            try {
                run(t);
            } catch (IOException | RuntimeException e) {
                synchronized (this) {
                    if (t.status == RUNNING) t.status = FAILED;
                }
            }
        }
    }

    /** Copies the task's files; stops when the task is no longer running. */
    private void run(Task t) throws IOException {
        synchronized (this) {
            Account a = account();
            if (t.plan == null) {
                File src = t.type == 1 ? nas.files.loc(t.user, t.source).file : pan().existing(a, t.source);
                File dir = t.type == 1 ? pan().file(a, t.toDir) : nas.files.loc(t.user, t.toDir).file;
                Files.createDirectories(dir.toPath());
                List<File[]> plan = new ArrayList<>();
                plan(src, BaiduPan.free(dir, src.getName()), plan);
                long bytes = 0;
                int files = 0;
                for (File[] f : plan) if (!f[0].isDirectory()) {
                    bytes += f[0].length();
                    files++;
                }
                if (t.type == 2) nas.files.quota(t.user, dir, bytes);
                t.plan = plan;
                t.size = bytes;
                t.total = files;
            }
            t.length = 0;
            t.count = 0;
        }
        long start = System.currentTimeMillis();
        byte[] buf = new byte[65536];
        for (File[] f : t.plan) {
            if (f[0].isDirectory()) {
                Files.createDirectories(f[1].toPath());
                continue;
            }
            Files.createDirectories(f[1].getParentFile().toPath());
            try (InputStream in = new FileInputStream(f[0]); OutputStream out = new FileOutputStream(f[1])) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    synchronized (this) {
                        if (t.status != RUNNING || t.deleted) {
                            if (t.deleted && !f[1].delete()) f[1].deleteOnExit();
                            return;
                        }
                        t.length += n;
                        t.speed = t.length * 1000 / Math.max(1, System.currentTimeMillis() - start);
                    }
                    long ahead = t.length * 1000 / RATE - (System.currentTimeMillis() - start);
                    if (ahead > 0) try {
                        Thread.sleep(ahead);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
            synchronized (this) {
                t.count++;
            }
        }
        synchronized (this) {
            if (t.status == RUNNING) t.status = DONE;
        }
        if (t.type == 2) nas.files.dbSync();
    }

    private static void plan(File from, File to, List<File[]> plan) {
        plan.add(new File[]{from, to});
        File[] in = from.listFiles();
        for (int i = 0; in != null && i < in.length; i++) plan(in[i], new File(to, in[i].getName()), plan);
    }
}
