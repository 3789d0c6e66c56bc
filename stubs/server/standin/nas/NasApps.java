package standin.nas;

import static standin.nas.NasServer.map;
import static standin.nas.NasServer.num;
import static standin.nas.NasServer.str;
import static standin.nas.NasServer.strs;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import standin.nas.NasServer.Fail;

/*
 * The device's apps and firmware install, in memory (changes: administrator only, else -40003):
 *  app          list -> {apps:[{pack,name,path,running}]};  state|on|off {pack} -> {pack,name,path,running}
 *                unknown pack -40004
 *  v1/app/dlna  conf {append?:[..]} -> {default:["/"], append:[..]}; append holds "/sata/usbdisk",
 *                "/sata/download/complete" and at most 5 existing "public/..." folders (else -40002)
 *               cmd {cmd:"rescan"} -> {count: media files in the scan paths} (DLNA off: -40006)
 *  v1/app/samba guest {conf:""|"yes"|"no"} -> {guest};  path {download?,usbdisk? 0|1} -> {download,usbdisk}
 *  sys          install {url} (the url newversion offers, else -40002) -> {started} (false: one runs);
 *                then the device fetches url (the cloud stand-in serves it, routed by stubs/hosts) and
 *                sends device-wide events {channel:"sys", name:"upgrade", action:"download"|"install",
 *                percent 0..100 (download: of the bytes received; -1 failed)}; at install 100 the
 *                device has the new verno (reboot follows).
 * The Samba password is user chpwdsmb (NasSystem).
 */
/** Apps (DLNA, Samba) and the firmware install of one NAS stand-in. */
final class NasApps {
    private static final Map<NasServer, NasApps> ALL = new WeakHashMap<>();
    private static final String USB = "/sata/usbdisk", DOWNLOAD = "/sata/download/complete";
    private static final List<String> MEDIA = Arrays.asList("pic", "video", "audio");

    private final NasServer nas;
    private final Map<String, Map<String, Object>> apps = new LinkedHashMap<>();
    private final List<String> dlnaAppend = new ArrayList<>();
    private boolean guest, installing;
    private long sambaDownload = 1, sambaUsb = 1;

    private NasApps(NasServer nas) {
        this.nas = nas;
        for (String[] a : new String[][]{{"dlna", "DLNA"}, {"samba", "Samba"}}) {
            apps.put(a[0], map("pack", a[0], "name", a[1], "path", "/sata/apps/" + a[0], "running", true));
        }
    }

    static synchronized NasApps of(NasServer nas) {
        NasApps a = ALL.get(nas);
        if (a == null) ALL.put(nas, a = new NasApps(nas));
        return a;
    }

    synchronized Object call(String module, String method, NasSystem.User u, JsonObject p) {
        switch (module + " " + method) {
            case "app list": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> a : apps.values()) list.add(new LinkedHashMap<>(a));
                return map("apps", list);
            }
            case "app state":
                return new LinkedHashMap<>(app(p));
            case "app on":
            case "app off": {
                admin(u);
                Map<String, Object> a = app(p);
                a.put("running", method.equals("on"));
                return new LinkedHashMap<>(a);
            }
            case "v1/app/dlna conf":
                if (p.has("append")) {
                    admin(u);
                    List<String> append = strs(p, "append");
                    int pub = 0;
                    for (String path : append) {
                        if (path.equals(USB) || path.equals(DOWNLOAD)) continue;
                        if (!path.startsWith("public/") || !nas.files.loc(u, path).file.isDirectory()) {
                            throw new Fail(-40002, "Bad DLNA path: " + path);
                        }
                        if (++pub > 5) throw new Fail(-40002, "At most 5 public folders");
                    }
                    dlnaAppend.clear();
                    dlnaAppend.addAll(append);
                }
                return map("default", Arrays.asList("/"), "append", new ArrayList<>(dlnaAppend));
            case "v1/app/dlna cmd": {
                admin(u);
                if (!str(p, "cmd", "").equals("rescan")) throw new Fail(-40002, "Bad cmd: " + str(p, "cmd", ""));
                if (!Boolean.TRUE.equals(apps.get("dlna").get("running"))) throw new Fail(-40006, "DLNA is off");
                long[] count = {0};
                List<String> scan = new ArrayList<>(dlnaAppend);
                scan.add("/");
                for (String path : scan) {
                    if (path.equals(USB) && !new File(nas.files.root, "usbdisk").isDirectory()) continue;
                    media(nas.files.loc(u, path).file, count);
                }
                return map("count", count[0]);
            }
            case "v1/app/samba guest": {
                String conf = str(p, "conf", "");
                if (!conf.isEmpty()) {
                    admin(u);
                    if (!conf.equals("yes") && !conf.equals("no")) throw new Fail(-40002, "Bad conf: " + conf);
                    guest = conf.equals("yes");
                }
                return map("guest", guest);
            }
            case "v1/app/samba path":
                if (p.has("download") || p.has("usbdisk")) {
                    admin(u);
                    sambaDownload = num(p, "download", sambaDownload) == 1 ? 1 : 0;
                    sambaUsb = num(p, "usbdisk", sambaUsb) == 1 ? 1 : 0;
                }
                return map("download", sambaDownload, "usbdisk", sambaUsb);
            default:
                throw new Fail(-40002, "Unknown method: " + module + " " + method);
        }
    }

    /** Fetches and installs the offered firmware, reporting progress as events. */
    Object install(NasSystem.User u, JsonObject p) {
        admin(u);
        String url = str(p, "url", "");
        Map<?, ?> offer = (Map<?, ?>) nas.system.call("sys", "newversion", u, new JsonObject());
        if (!Boolean.TRUE.equals(offer.get("upgrade")) || url.isEmpty() || !url.equals(offer.get("url"))) {
            throw new Fail(-40002, "No such firmware: " + url);
        }
        synchronized (this) {
            if (installing) return map("started", false);
            installing = true;
        }
        final int verno = ((Number) offer.get("verno")).intValue();
        Thread t = new Thread(() -> {
            try {
                if (!fetch(url)) return;
                for (int i = 0; i <= 100; i += 25) {
                    if (i == 100) nas.system.setVerno(verno);
                    progress("install", i);
                }
            } catch (InterruptedException e) {
                nas.emit("", map("channel", "sys", "name", "upgrade", "action", "install", "percent", -1));
            } finally {
                synchronized (this) {
                    installing = false;
                }
            }
        }, "nas-install-" + nas.key);
        t.setDaemon(true);
        t.start();
        return map("started", true);
    }

    /** Downloads the firmware, reporting the percentage of its bytes received; false (and -1) when it fails. */
    private boolean fetch(String url) throws InterruptedException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            long size = c.getContentLengthLong(), received = 0;
            int last = -1;
            byte[] buf = new byte[512];
            try (InputStream in = c.getInputStream()) {
                progress("download", last = 0);
                for (int n; (n = in.read(buf)) > 0; ) {
                    received += n;
                    int percent = size > 0 ? (int) (received * 100 / size) : 0;
                    if (percent != last) progress("download", last = percent);
                }
            }
            if (size > 0 && received == size) return true;
        } catch (IOException e) {
            System.out.println("[nas] firmware download failed: " + e);
        }
        nas.emit("", map("channel", "sys", "name", "upgrade", "action", "download", "percent", -1));
        return false;
    }

    private void progress(String action, int percent) throws InterruptedException {
        Thread.sleep(100);
        nas.emit("", map("channel", "sys", "name", "upgrade", "action", action, "percent", percent));
    }

    private Map<String, Object> app(JsonObject p) {
        Map<String, Object> a = apps.get(str(p, "pack", ""));
        if (a == null) throw new Fail(-40004, "No such app: " + str(p, "pack", ""));
        return a;
    }

    private static void media(File f, long[] count) {
        File[] list = f.listFiles();
        if (list == null) return;
        for (File c : list) {
            if (c.getName().startsWith(".")) continue;
            if (c.isDirectory()) media(c, count);
            else if (MEDIA.contains(NasFiles.type(c.getName()))) count[0]++;
        }
    }

    private static void admin(NasSystem.User u) {
        if (u.admin != 1) throw new Fail(-40003, "Permission denied: administrator only");
    }
}
