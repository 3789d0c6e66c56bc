package standin.nas;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import standin.nas.NasServer.Fail;
import standin.nas.NasSystem.User;

import static standin.nas.NasServer.bool;
import static standin.nas.NasServer.map;
import static standin.nas.NasServer.num;
import static standin.nas.NasServer.str;
import static standin.nas.NasServer.strs;
import static standin.nas.NasSystem.need;

/** The device's files (module file): paths, lists, categories, search, manage, recycle, space. */
final class NasFiles {
    private static final List<String> PIC = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> VIDEO = Arrays.asList("mp4", "avi", "mkv", "mov", "3gp", "flv", "wmv", "rmvb", "ts", "m4v");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "flac", "aac", "m4a", "ogg", "wma", "ape", "amr");
    private static final List<String> DOC = Arrays.asList("txt", "doc", "docx", "wps", "xls", "xlsx", "csv", "ppt", "pptx", "pdf");

    /** A file as the device lists it (Gson writes these fields; null ones are left out). */
    static final class Entry {
        String name, path, type;
        long size, time, cttime;
        Long dirs, files;
        transient File file;
    }

    private final NasServer nas;
    final File root;
    private boolean usbMounted;
    private int dbSignature;

    NasFiles(NasServer nas, File root) throws IOException {
        this.nas = nas;
        this.root = root;
        if (!new File(root, "public").exists()) NasSamples.shared(root);
        for (String d : new String[]{"public/.recycle", "download/complete", "download/.recycle"}) {
            Files.createDirectories(new File(root, d).toPath());
        }
        dbSync();
    }

    synchronized void mountUsb() {
        usbMounted = new File(root, "usbdisk").isDirectory();
    }

    /** The user's private folder, made with sample files the first time. */
    synchronized File home(User u) {
        File h = new File(root, "home/" + u.name);
        if (!h.exists()) {
            try {
                NasSamples.home(h);
                Files.createDirectories(new File(h, ".recycle").toPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            dbSync();
        }
        return h;
    }

    synchronized Object call(String method, User u, JsonObject p) throws IOException {
        switch (method) {
            case "list": return list(u, p);
            case "listdb": {
                String type = need(p, "type");
                Set<String> groups = new HashSet<>(strs(p, "ftype"));
                List<Entry> out = new ArrayList<>();
                for (Entry f : all(u, false)) {
                    if (type.equals(f.type) && (groups.isEmpty() || groups.contains(group(f.name)))) out.add(f);
                }
                return page(sort(out, str(p, "order", "")), p);
            }
            case "recent": {
                long since = System.currentTimeMillis() / 1000 - num(p, "days", 30) * 86400;
                List<Entry> out = new ArrayList<>();
                for (Entry f : all(u, false)) if (f.time >= since) out.add(f);
                return page(sort(out, "TIME_DESC"), p);
            }
            case "search": {
                String type = str(p, "type", "all");
                String[] words = need(p, "filter").toLowerCase(Locale.ROOT).trim().split("\\s+");
                List<Entry> out = new ArrayList<>();
                for (Entry f : all(u, type.equals("all"))) {
                    boolean hit = type.equals("all") || type.equals(f.type);
                    for (String w : words) hit &= f.name.toLowerCase(Locale.ROOT).contains(w);
                    if (hit) out.add(f);
                }
                return map("total", out.size(), "files", sort(out, "NAME_ASC"));
            }
            case "timeline": {
                TreeSet<String> days = new TreeSet<>(Comparator.reverseOrder());
                for (Entry f : all(u, false)) if (f.type.equals("pic")) days.add(day(f));
                return map("times", days);
            }
            case "timefiles": {
                Set<String> days = new HashSet<>(strs(p, "times"));
                if (p.has("time")) days.add(str(p, "time", ""));
                List<Entry> out = new ArrayList<>();
                for (Entry f : all(u, false)) if (f.type.equals("pic") && days.contains(day(f))) out.add(f);
                return page(sort(out, "TIME_DESC"), p);
            }
            case "cityfiles": {
                String city = need(p, "city");
                List<Entry> out = new ArrayList<>();
                for (Entry f : all(u, false)) {
                    if (f.type.equals("pic") && city.equalsIgnoreCase(NasSamples.city(f.file))) out.add(f);
                }
                return page(sort(out, "TIME_DESC"), p);
            }
            case "mkdir": {
                Loc l = loc(u, need(p, "path"));
                if (l.file.exists()) throw new Fail(-40005, "Already exists: " + l.shown);
                if (!l.file.getParentFile().isDirectory()) throw new Fail(-40004, "No such folder: " + l.shown);
                Files.createDirectory(l.file.toPath());
                return changed(l.shown);
            }
            case "rename": {
                Loc l = movable(u, need(p, "path"));
                String name = need(p, "newname");
                if (name.contains("/") || name.startsWith(".")) throw new Fail(-40002, "Bad name: " + name);
                File to = new File(l.file.getParentFile(), name);
                if (to.exists()) throw new Fail(-40005, "Already exists: " + name);
                Files.move(l.file.toPath(), to.toPath());
                String shown = l.shown.endsWith("/") ? l.shown.substring(0, l.shown.length() - 1) : l.shown;
                return changed(shown.substring(0, shown.lastIndexOf('/') + 1) + name);
            }
            case "move":
            case "copy": {
                Loc dir = existing(u, need(p, "todir"));
                if (!dir.file.isDirectory()) throw new Fail(-40004, "No such folder: " + dir.shown);
                List<Loc> src = locs(u, p, method.equals("move"));
                for (Loc s : src) {
                    if (new File(dir.file, s.file.getName()).exists()) throw new Fail(-40005, "Already exists: " + s.file.getName());
                    if (dir.file.toPath().startsWith(s.file.toPath())) throw new Fail(-40002, "Cannot put a folder into itself");
                }
                if (method.equals("move")) {
                    for (Loc s : src) Files.move(s.file.toPath(), new File(dir.file, s.file.getName()).toPath());
                } else {
                    copy(u, src, dir);
                }
                return changed(dir.shown);
            }
            case "delete": {
                for (Loc l : locs(u, p, true)) {
                    File area = area(l.file, u), bin = area == null ? null : new File(area, ".recycle");
                    if (bin == null || bool(p, "permanent") || l.file.toPath().startsWith(bin.toPath())) {
                        remove(l.file);
                        if (bin != null && bin.equals(l.file.getParentFile())) origin(bin, l.file.getName(), null);
                    } else {
                        File to = new File(bin, l.file.getName());
                        for (int i = 1; to.exists(); i++) to = new File(bin, numbered(l.file.getName(), i));
                        Files.createDirectories(bin.toPath());
                        Files.move(l.file.toPath(), to.toPath());
                        origin(bin, to.getName(), area.toPath().relativize(l.file.toPath()).toString());
                    }
                }
                return changed(null);
            }
            case "recover": {
                List<Object[]> moves = new ArrayList<>();
                for (Loc l : locs(u, p, true)) {
                    File area = area(l.file, u), bin = area == null ? null : new File(area, ".recycle");
                    if (bin == null || !l.file.toPath().startsWith(bin.toPath())) throw new Fail(-40002, "Not in a recycle bin: " + l.shown);
                    Path rel = bin.toPath().relativize(l.file.toPath());
                    String top = rel.getName(0).toString(), origin = origins(bin).getProperty(top, top);
                    Path to = area.toPath().resolve(rel.getNameCount() == 1 ? Paths.get(origin)
                            : Paths.get(origin).resolve(rel.subpath(1, rel.getNameCount())));
                    if (to.toFile().exists()) throw new Fail(-40005, "Already exists: " + to.getFileName());
                    moves.add(new Object[]{l.file, to, bin, rel.getNameCount() == 1 ? top : null});
                }
                for (Object[] m : moves) {
                    Files.createDirectories(((Path) m[1]).getParent());
                    Files.move(((File) m[0]).toPath(), (Path) m[1]);
                    if (m[3] != null) origin((File) m[2], (String) m[3], null);
                }
                return changed(null);
            }
            case "cleanrecycle": {
                List<File> bins = new ArrayList<>(Arrays.asList(new File(home(u), ".recycle")));
                if (u.admin == 1) {
                    bins.add(new File(root, "public/.recycle"));
                    bins.add(new File(root, "download/.recycle"));
                }
                for (File bin : bins) {
                    File[] in = bin.listFiles();
                    for (int i = 0; in != null && i < in.length; i++) remove(in[i]);
                }
                return changed(null);
            }
            case "attr": {
                Loc l = existing(u, need(p, "path"));
                Entry e = entry(l.file, l.shown);
                if (l.file.isDirectory()) {
                    long[] c = new long[3];
                    count(l.file, c);
                    e.size = c[0];
                    e.dirs = c[1];
                    e.files = c[2];
                }
                return e;
            }
            case "scan":
                if (!existing(u, need(p, "path")).file.isDirectory()) throw new Fail(-40004, "No such folder");
                dbSync();
                return map();
            case "umount":
                if (!usbMounted) throw new Fail(-40004, "No USB disk");
                usbMounted = false;
                return map();
            default:
                throw new Fail(-40002, "Unknown method: file " + method);
        }
    }

    // ---- paths

    static final class Loc {
        final File file;
        final String shown;

        Loc(File file, String shown) {
            this.file = file;
            this.shown = shown;
        }
    }

    /** "/x" in the user's home, "/sata/x" and "x" on the disk root (not in others' homes). */
    synchronized Loc loc(User u, String path) {
        if (path == null || path.isEmpty()) throw new Fail(-40002, "Missing path");
        File base = path.startsWith("/") && !(path + "/").startsWith("/sata/") ? home(u) : root;
        String rel = base == root && path.startsWith("/") ? path.substring(5) : path;
        File f = base;
        List<String> segs = new ArrayList<>();
        for (String s : rel.split("/")) {
            if (s.isEmpty()) continue;
            if (s.equals("..") || s.equals(".")) throw new Fail(-40002, "Bad path: " + path);
            segs.add(s);
            f = new File(f, s);
        }
        if (base == root) {
            if (segs.isEmpty() || segs.get(0).equals("home")) throw new Fail(-40003, "Permission denied: " + path);
            if (segs.get(0).equals("usbdisk") && !usbMounted) throw new Fail(-40004, "No USB disk");
        }
        return new Loc(f, path);
    }

    private Loc existing(User u, String path) {
        Loc l = loc(u, path);
        if (!l.file.exists()) throw new Fail(-40004, "Not found: " + path);
        return l;
    }

    /** An existing path that is not one of the device's fixed folders (roots, bins). */
    private Loc movable(User u, String path) {
        Loc l = existing(u, path);
        File h = home(u);
        for (File fixed : new File[]{h, new File(h, ".recycle"), new File(root, "public"), new File(root, "public/.recycle"),
                new File(root, "download"), new File(root, "download/complete"), new File(root, "download/.recycle"),
                new File(root, "usbdisk")}) {
            if (l.file.equals(fixed)) throw new Fail(-40003, "Permission denied: " + path);
        }
        return l;
    }

    private List<Loc> locs(User u, JsonObject p, boolean change) {
        List<String> paths = strs(p, "paths");
        if (paths.isEmpty()) throw new Fail(-40002, "Missing paths");
        List<Loc> out = new ArrayList<>();
        for (String path : paths) out.add(change ? movable(u, path) : existing(u, path));
        return out;
    }

    /** The area (home, public, download) holding f, whose .recycle takes its deleted files. */
    private File area(File f, User u) {
        for (File a : new File[]{home(u), new File(root, "public"), new File(root, "download")}) {
            if (f.toPath().startsWith(a.toPath()) && !f.equals(a)) return a;
        }
        return null;
    }

    /** The path the user sees for a file of the home or of the disk. */
    private String shown(User u, File f) {
        Path h = home(u).toPath();
        return f.toPath().startsWith(h) ? "/" + h.relativize(f.toPath()) : root.toPath().relativize(f.toPath()).toString();
    }

    // ---- lists

    private Map<String, Object> list(User u, JsonObject p) {
        List<String> paths = strs(p, "paths");
        if (paths.isEmpty()) paths.add(need(p, "path"));
        boolean dirsOnly = "dir".equals(str(p, "filter", "")), hidden = bool(p, "hidden");
        List<Entry> out = new ArrayList<>();
        for (String path : paths) {
            Loc l = loc(u, path);
            if (!l.file.isDirectory()) throw new Fail(-40004, "No such folder: " + path);
            String dir = path.endsWith("/") ? path : path + "/";
            File[] in = l.file.listFiles();
            for (int i = 0; in != null && i < in.length; i++) {
                File c = in[i];
                if ((!hidden && c.getName().startsWith(".")) || (dirsOnly && !c.isDirectory())) continue;
                out.add(entry(c, dir + c.getName()));
            }
        }
        Map<String, Object> page = page(sort(out, str(p, "order", "")), p);
        page.put("path", paths.get(0).endsWith("/") ? paths.get(0) : paths.get(0) + "/");
        return page;
    }

    /** Files (and folders if asked) of the user's home and of public, hidden ones and bins left out. */
    private List<Entry> all(User u, boolean dirs) {
        List<Entry> out = new ArrayList<>();
        walk(home(u), "/", dirs, out);
        walk(new File(root, "public"), "public/", dirs, out);
        return out;
    }

    private void walk(File dir, String shown, boolean dirs, List<Entry> out) {
        File[] in = dir.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            File c = in[i];
            if (c.getName().startsWith(".")) continue;
            if (c.isDirectory()) {
                if (dirs) out.add(entry(c, shown + c.getName()));
                walk(c, shown + c.getName() + "/", dirs, out);
            } else {
                out.add(entry(c, shown + c.getName()));
            }
        }
    }

    static Entry entry(File f, String shown) {
        Entry e = new Entry();
        boolean dir = f.isDirectory();
        e.file = f;
        e.name = f.getName();
        e.path = dir && !shown.endsWith("/") ? shown + "/" : shown;
        e.type = dir ? "dir" : type(f.getName());
        e.size = dir ? 0 : f.length();
        e.time = e.cttime = f.lastModified() / 1000;
        return e;
    }

    static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return PIC.contains(ext) ? "pic" : VIDEO.contains(ext) ? "video" : AUDIO.contains(ext) ? "audio"
                : DOC.contains(ext) ? "doc" : "other";
    }

    /** The document tab of a file: txt, doc, xls, ppt, pdf. */
    private static String group(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return ext.equals("docx") || ext.equals("wps") ? "doc" : ext.equals("xlsx") || ext.equals("csv") ? "xls"
                : ext.equals("pptx") ? "ppt" : ext;
    }

    private static String day(Entry f) {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(f.cttime * 1000));
    }

    private static List<Entry> sort(List<Entry> list, String order) {
        String o = order.isEmpty() ? "NAME_ASC" : order;
        Comparator<Entry> c = o.startsWith("TIME") ? Comparator.comparingLong(f -> f.time)
                : o.startsWith("SIZE") ? Comparator.comparingLong(f -> f.size)
                : Comparator.comparing(f -> f.name.toLowerCase(Locale.ROOT));
        if (o.endsWith("DESC")) c = c.reversed();
        list.sort(Comparator.<Entry, Boolean>comparing(f -> !f.type.equals("dir")).thenComparing(c));
        return list;
    }

    private static Map<String, Object> page(List<Entry> list, JsonObject p) {
        int num = (int) Math.max(0, num(p, "num", 0)), page = (int) Math.max(0, num(p, "page", 0));
        int total = list.size(), pages = num == 0 ? (total == 0 ? 0 : 1) : (total + num - 1) / num;
        List<Entry> part = num == 0 ? list : list.subList(Math.min(total, page * num), Math.min(total, (page + 1) * num));
        return map("total", total, "pages", pages, "page", page, "files", part);
    }

    // ---- manage

    private void copy(User u, List<Loc> src, Loc dir) throws IOException {
        List<File[]> plan = new ArrayList<>();
        long bytes = 0;
        for (Loc s : src) bytes += plan(s.file, new File(dir.file, s.file.getName()), plan);
        quota(u, dir.file, bytes);
        int count = 0, total = 0;
        for (File[] f : plan) if (!f[0].isDirectory()) total++;
        for (File[] f : plan) {
            if (f[0].isDirectory()) {
                Files.createDirectories(f[1].toPath());
                continue;
            }
            count++;
            long size = Math.max(1, f[0].length()), length = 0, next = 262144;
            byte[] buf = new byte[65536];
            try (InputStream in = new FileInputStream(f[0]); OutputStream out = new FileOutputStream(f[1])) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    length += n;
                    if (length >= next && length < size) {
                        next += 262144;
                        copyEvent(u, count, total, size, length, 0, shown(u, f[0]));
                    }
                }
            }
            copyEvent(u, count, total, size, size, 1, shown(u, f[0]));
        }
        copyEvent(u, count, total, 1, 1, 1, "");
    }

    private static long plan(File from, File to, List<File[]> plan) {
        plan.add(new File[]{from, to});
        if (!from.isDirectory()) return from.length();
        long bytes = 0;
        File[] in = from.listFiles();
        for (int i = 0; in != null && i < in.length; i++) bytes += plan(in[i], new File(to, in[i].getName()), plan);
        return bytes;
    }

    private void copyEvent(User u, int count, int total, long size, long length, int state, String src) {
        nas.emit(u.name, "file", "copy", map("count", count, "total", total, "size", size, "length", length,
                "state", state, "progress", (int) (100 * length / size), "src_path", src));
    }

    /** Refuses writing bytes into the user's home beyond the quota (space set by chspace). */
    synchronized void quota(User u, File target, long bytes) {
        File h = home(u);
        if (u.spaceGb > 0 && target.toPath().startsWith(h.toPath())) {
            long[] c = new long[3];
            count(h, c);
            if (c[0] + bytes > u.spaceGb << 30) throw new Fail(-41004, "Not enough user space");
        }
    }

    /** The bin's index (hidden .origins): where each top entry came from, relative to its area. */
    private static Properties origins(File bin) throws IOException {
        Properties o = new Properties();
        File f = new File(bin, ".origins");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                o.load(in);
            }
        }
        return o;
    }

    /** Records (or, with null, forgets) where the bin's entry name came from. */
    private static void origin(File bin, String name, String origin) throws IOException {
        Properties o = origins(bin);
        if (origin == null) o.remove(name); else o.setProperty(name, origin);
        try (OutputStream out = new FileOutputStream(new File(bin, ".origins"))) {
            o.store(out, null);
        }
    }

    /** "a.txt", 2 -> "a(2).txt". */
    static String numbered(String name, int i) {
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        return name.substring(0, dot) + "(" + i + ")" + name.substring(dot);
    }

    private static void remove(File f) throws IOException {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) remove(in[i]);
        Files.deleteIfExists(f.toPath());
    }

    /** c[0] bytes, c[1] folders, c[2] files under dir. */
    private static void count(File dir, long[] c) {
        File[] in = dir.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            if (in[i].isDirectory()) {
                c[1]++;
                count(in[i], c);
            } else {
                c[0] += in[i].length();
                c[2]++;
            }
        }
    }

    private Map<String, Object> changed(String shown) {
        dbSync();
        return shown == null ? map() : map("path", shown);
    }

    // ---- space and the file database

    synchronized Map<String, Object> userDisk(User u) {
        long[] c = new long[3];
        count(home(u), c);
        long total = u.spaceGb << 30;
        return disk("user", total, c[0], Math.max(0, total - c[0]));
    }

    synchronized List<Object> disks() {
        long[] all = new long[3], usb = new long[3];
        count(root, all);
        if (usbMounted) count(new File(root, "usbdisk"), usb);
        long free = root.getUsableSpace(), sata = all[0] - usb[0];
        return Arrays.<Object>asList(disk("sata", sata + free, sata, free), disk("usb", usb[0], usb[0], 0));
    }

    private static Map<String, Object> disk(String name, long total, long used, long free) {
        return map("name", name, "total", total, "used", used, "free", free);
    }

    /** The database index: what the device's own actions left in the folder (hidden files aside). */
    synchronized void dbSync() {
        dbSignature = signature();
    }

    synchronized boolean dbInSync() {
        return dbSignature == signature();
    }

    private int signature() {
        List<String> entries = new ArrayList<>();
        sign(root, "", entries);
        return entries.hashCode();
    }

    private static void sign(File dir, String rel, List<String> out) {
        File[] in = dir.listFiles();
        if (in == null) return;
        Arrays.sort(in);
        for (File c : in) {
            if (c.getName().startsWith(".") || rel.isEmpty() && c.getName().equals("usbdisk")) continue;
            if (c.isDirectory()) {
                out.add(rel + c.getName() + "/");
                sign(c, rel + c.getName() + "/", out);
            } else {
                out.add(rel + c.getName() + "|" + c.length() + "|" + c.lastModified());
            }
        }
    }
}
