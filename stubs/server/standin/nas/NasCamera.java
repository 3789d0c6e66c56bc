/*
 * Serves the camera module from one synchronized entry point, call, which binds the configured
 * cameras through start and bind on its first use and then runs record before every command, so
 * clips appear only when some request arrives. Recording state lives in the cams map, kept in
 * binding order and keyed by did, and in each Cam's since. clip assembles every file from frames
 * built with the Bits writer and a tone encoded by alaw, and writes them through NativeMp4.
 */
package standin.nas;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldevan.mp4.ImiVideoSynthesis;
import com.veldevan.mp4.NativeMp4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.nas.NasServer.Fail;
import standin.nas.NasSystem.User;

import static standin.nas.NasServer.map;
import static standin.nas.NasServer.num;
import static standin.nas.NasServer.str;
import static standin.nas.NasSystem.need;

/*
 * The device's cameras (module camera). Direct cameras (method "mi") are bound by the admin: the
 * camera itself is one of the settings' camera.<key>.* (did, PIN, model, online); the keys in
 * device.<key>.cameras are bound when the device starts. They record into
 * camera/<did>/<yyyy-MM-dd>/<HH>/<yyyyMMddHHmmss>.mp4 ("/sata/camera/..."). Indirect cameras
 * (method "dir") are folders public/{xiaomi,xiaobai}_camera_videos/<name>/ that cameras fill by
 * themselves with <yyyyMMddHH>/<mm>M<ss>S_<epoch s>.mp4 (a sample folder is made once).
 * Every camera records a 2 s clip (H.264 32x32 I_PCM at 1 fps, G.711 A-law 8 kHz mono) at each
 * half hour: a call first writes the clips due since the last one (2 days back at most) and drops
 * direct recordings older than the cycle. A direct camera records while it is online, its switch
 * is on and, when its timer is on, within the timer.
 *  mi list {[did]} -> [{did,name,desc,model,status,space,cycle,record_switch,type,type_param,st_time,end_time,time_switch}]
 *        status 3 offline, 1 switch off, 2 outside the timer, 0 recording
 *     add {did,name,model,space,cycle,pin_code,[desc]}: not a camera -46004, wrong PIN -46001, bound -40005, 8 bound -46003
 *     remove {did} (its recordings go too), update {did,name,desc} (any user), update_cycle {did,cycle (days, 0 = keep)},
 *     update_space {did,space}, switch {did,record_switch 0|1}, update_timer {did,type,type_param,st_time,end_time,time_switch}:
 *        st_time -1 (no timer) or 0 <= st_time < end_time <= 1440 minutes with type 0 and type_param 127 (every day),
 *        3 and 31 (Monday..Friday) or 4 and 1..127 (bit i = Monday + i); else -40002
 *     clear {did,[time:[{date,hours:["HH"]}]],[id:[..]]}: those hours / ids, all when neither
 *        (all but list, update: admin)
 *     date {did} -> ["yyyy-MM-dd"] oldest first; hour {did,date} -> ["HH"]; videos {did,date,[hour]} -> [{id,path,start_time (ms)}]
 *  dir list -> [{name,path "/sata/public/..."}]; date {path} -> ["yyyy-MM-dd"]; videos {path,date} -> [{time "yyyyMMddHHmm",path}]
 * An unknown camera is -46004.
 */
final class NasCamera {
    private static final long HALF_HOUR = 1800000L, DAY = 86400000L;
    private static final int MAX = 8, SIZE = 32;
    private static final List<String> INDIRECT = Arrays.asList("xiaomi_camera_videos", "xiaobai_camera_videos");
    private static final Pattern DIRECT_CLIP = Pattern.compile("(\\d{14})\\.mp4");
    private static final Pattern INDIRECT_CLIP = Pattern.compile("(\\d{2})M\\d{2}S_(\\d+)\\.mp4");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}"), HOUR = Pattern.compile("\\d{2}");
    private static final int[] ALAW_SEG = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /** A bound camera; Gson writes its non-transient fields. */
    static final class Cam {
        String did, name, desc, model;
        int status;
        long space = 500;
        int cycle = 7, record_switch = 1, type, type_param = 127, st_time = -1, end_time = -1, time_switch;
        transient boolean online;
        transient long since;
    }

    private final NasServer nas;
    private final Map<String, Cam> cams = new LinkedHashMap<>();
    private boolean started;

    NasCamera(NasServer nas) {
        this.nas = nas;
    }

    synchronized Object call(String method, User u, JsonObject p) throws IOException {
        if (!started) start();
        record(System.currentTimeMillis());
        if (method.equals("dir")) return dir(p);
        if (!method.equals("mi")) throw new Fail(-40002, "Unknown method: " + method);
        String cmd = str(p, "cmd", "");
        if (!cmd.equals("list") && !cmd.equals("update") && !cmd.equals("date") && !cmd.equals("hour")
                && !cmd.equals("videos") && u.admin != 1) {
            throw new Fail(-40003, "Permission denied: administrator only");
        }
        switch (cmd) {
            case "list": {
                List<Cam> out = new ArrayList<>();
                for (Cam c : cams.values()) {
                    if (p.has("did") && !c.did.equalsIgnoreCase(str(p, "did", ""))) continue;
                    c.status = !c.online ? 3 : c.record_switch == 0 ? 1 : c.time_switch == 1 && !inTimer(c, System.currentTimeMillis()) ? 2 : 0;
                    out.add(c);
                }
                if (p.has("did") && out.isEmpty()) throw new Fail(-46004, "Camera not found");
                return out;
            }
            case "add": return add(p);
            case "remove": {
                Cam c = cam(p);
                cams.remove(c.did);
                delete(dir(c));
                nas.files.dbSync();
                return map();
            }
            case "update": {
                Cam c = cam(p);
                c.name = need(p, "name");
                c.desc = str(p, "desc", "");
                return map();
            }
            case "update_cycle":
                cam(p).cycle = (int) range(p, "cycle", -1, 0, 3650);
                record(System.currentTimeMillis());
                return map();
            case "update_space":
                cam(p).space = range(p, "space", 0, 1, Long.MAX_VALUE);
                return map();
            case "switch":
                cam(p).record_switch = (int) range(p, "record_switch", -1, 0, 1);
                return map();
            case "update_timer": return timer(cam(p), p);
            case "clear": return clear(cam(p), p);
            case "date": {
                TreeSet<String> days = new TreeSet<>();
                for (File clip : clips(dir(cam(p)))) days.add(clip.getParentFile().getParentFile().getName());
                return days;
            }
            case "hour": {
                TreeSet<String> hours = new TreeSet<>();
                for (File clip : clips(new File(dir(cam(p)), date(p)))) hours.add(clip.getParentFile().getName());
                return hours;
            }
            case "videos": {
                Cam c = cam(p);
                File day = new File(dir(c), date(p));
                String hour = str(p, "hour", "");
                if (!hour.isEmpty() && !HOUR.matcher(hour).matches()) throw new Fail(-40002, "Bad hour: " + hour);
                List<Object> out = new ArrayList<>();
                for (File clip : clips(hour.isEmpty() ? day : new File(day, hour))) {
                    long t = time(clip);
                    out.add(map("id", (int) (t / 60000), "path", "/sata/" + rel(clip), "start_time", t));
                }
                return out;
            }
            default:
                throw new Fail(-40002, "Unknown cmd: " + cmd);
        }
    }

    /** Binds the settings' cameras of this device and makes the sample indirect folder, once. */
    private void start() throws IOException {
        started = true;
        for (String key : nas.settings.list("device." + nas.key + ".cameras")) {
            Cam c = bind(nas.settings.get("camera." + key + ".did"));
            for (File clip : clips(dir(c))) c.since = Math.max(c.since, time(clip));
        }
        File sample = new File(nas.files.root, "public/" + INDIRECT.get(0));
        if (!sample.exists()) Files.createDirectories(new File(sample, "5C02A1B2C3D4").toPath());
    }

    private Cam bind(String did) {
        String key = null;
        for (String k : nas.settings.list("cameras")) {
            if (nas.settings.get("camera." + k + ".did").equalsIgnoreCase(did)) key = k;
        }
        if (key == null) throw new Fail(-46004, "Camera not found: " + did);
        Cam c = new Cam();
        c.did = nas.settings.get("camera." + key + ".did");
        c.name = nas.settings.get("camera." + key + ".name");
        c.desc = nas.settings.get("camera." + key + ".desc");
        c.model = nas.settings.get("camera." + key + ".model");
        c.online = Boolean.parseBoolean(nas.settings.get("camera." + key + ".online"));
        cams.put(c.did, c);
        return c;
    }

    private Object add(JsonObject p) {
        String did = need(p, "did");
        for (String k : nas.settings.list("cameras")) {
            String pin = nas.settings.get("camera." + k + ".pin");
            if (nas.settings.get("camera." + k + ".did").equalsIgnoreCase(did) && !pin.isEmpty()
                    && !pin.equals(str(p, "pin_code", ""))) {
                throw new Fail(-46001, "Camera handshake failed: wrong PIN");
            }
        }
        for (String bound : cams.keySet()) if (bound.equalsIgnoreCase(did)) throw new Fail(-40005, "Camera already added: " + did);
        if (cams.size() >= MAX) throw new Fail(-46003, "No more than " + MAX + " cameras");
        Cam c = bind(did);
        c.name = str(p, "name", c.name);
        c.desc = str(p, "desc", c.desc);
        c.model = str(p, "model", c.model);
        c.space = range(p, "space", c.space, 1, Long.MAX_VALUE);
        c.cycle = (int) range(p, "cycle", c.cycle, 0, 3650);
        c.since = System.currentTimeMillis();
        return map();
    }

    private Object timer(Cam c, JsonObject p) {
        int type = (int) num(p, "type", -1), bits = (int) num(p, "type_param", 0);
        int st = (int) num(p, "st_time", -2), end = (int) num(p, "end_time", -2);
        int on = (int) range(p, "time_switch", -1, 0, 1);
        if (st != -1) {
            boolean days = type == 0 ? bits == 127 : type == 3 ? bits == 31 : type == 4 && bits >= 1 && bits <= 127;
            if (!days || st < 0 || st >= end || end > 1440) throw new Fail(-40002, "Bad recording schedule");
        }
        c.type = type;
        c.type_param = bits;
        c.st_time = st;
        c.end_time = end;
        c.time_switch = on;
        return map();
    }

    private Object clear(Cam c, JsonObject p) {
        File dir = dir(c);
        boolean some = false;
        if (p.has("time")) {
            for (JsonElement e : p.getAsJsonArray("time")) {
                JsonObject day = e.getAsJsonObject();
                String date = date(day);
                for (String hour : NasServer.strs(day, "hours")) {
                    if (!HOUR.matcher(hour).matches()) throw new Fail(-40002, "Bad hour: " + hour);
                    delete(new File(dir, date + "/" + hour));
                }
            }
            some = true;
        }
        if (p.has("id")) {
            Set<Long> ids = new HashSet<>();
            for (JsonElement e : p.getAsJsonArray("id")) ids.add(e.getAsLong());
            for (File clip : clips(dir)) if (ids.contains(time(clip) / 60000)) delete(clip);
            some = true;
        }
        if (!some) delete(dir);
        prune(dir);
        nas.files.dbSync();
        return map();
    }

    private Object dir(JsonObject p) {
        String cmd = str(p, "cmd", "");
        if (cmd.equals("list")) {
            List<Object> out = new ArrayList<>();
            for (String root : INDIRECT) {
                File[] in = new File(nas.files.root, "public/" + root).listFiles(File::isDirectory);
                if (in == null) continue;
                Arrays.sort(in);
                for (File f : in) out.add(map("name", f.getName(), "path", "/sata/" + rel(f)));
            }
            return out;
        }
        String path = need(p, "path");
        Matcher m = Pattern.compile("/sata/public/([a-z_]+)/([^/]+)/?").matcher(path);
        File folder = m.matches() && INDIRECT.contains(m.group(1)) && !m.group(2).startsWith(".")
                ? new File(nas.files.root, "public/" + m.group(1) + "/" + m.group(2)) : null;
        if (folder == null || !folder.isDirectory()) throw new Fail(-46004, "Camera not found: " + path);
        if (cmd.equals("date")) {
            TreeSet<String> days = new TreeSet<>();
            for (File clip : clips(folder)) days.add(day(time(clip)));
            return days;
        }
        if (!cmd.equals("videos")) throw new Fail(-40002, "Unknown cmd: " + cmd);
        String date = date(p);
        List<Object> out = new ArrayList<>();
        for (File clip : clips(folder)) {
            String hour = clip.getParentFile().getName();
            if (day(time(clip)).equals(date)) {
                out.add(map("time", hour + clip.getName().substring(0, 2), "path", "/sata/" + rel(clip)));
            }
        }
        return out;
    }

    // ---- recording

    /** Writes the clips due since each camera's last one and drops the direct ones past their cycle. */
    private void record(long now) throws IOException {
        boolean changed = false;
        for (Cam c : cams.values()) {
            for (long m = first(c.since, now); m <= now; m += HALF_HOUR) {
                if (!c.online || c.record_switch == 0 || c.time_switch == 1 && !inTimer(c, m)) continue;
                clip(new File(dir(c), day(m) + "/" + format(m, "HH") + "/" + format(m, "yyyyMMddHHmmss") + ".mp4"), m);
                changed = true;
            }
            c.since = now;
            if (c.cycle > 0) {
                String oldest = day(now - (long) c.cycle * DAY);
                File[] days = dir(c).listFiles();
                for (int i = 0; days != null && i < days.length; i++) {
                    if (days[i].getName().compareTo(oldest) < 0) {
                        delete(days[i]);
                        changed = true;
                    }
                }
            }
        }
        for (String root : INDIRECT) {
            File[] folders = new File(nas.files.root, "public/" + root).listFiles(File::isDirectory);
            for (int i = 0; folders != null && i < folders.length; i++) {
                long since = 0;
                for (File clip : clips(folders[i])) since = Math.max(since, time(clip));
                for (long m = first(since, now); m <= now; m += HALF_HOUR) {
                    clip(new File(folders[i], format(m, "yyyyMMddHH") + "/" + format(m, "mm") + "M" + format(m, "ss")
                            + "S_" + m / 1000 + ".mp4"), m);
                    changed = true;
                }
            }
        }
        if (changed) nas.files.dbSync();
    }

    private static long first(long since, long now) {
        return (Math.max(since, now - 2 * DAY) / HALF_HOUR + 1) * HALF_HOUR;
    }

    /** Whether minute-of-day and weekday (bit 0 = Monday) of t are in the camera's timer; no timer = always. */
    private static boolean inTimer(Cam c, long t) {
        if (c.st_time < 0) return true;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        int weekday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7, minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        return (c.type_param >> weekday & 1) == 1 && minute >= c.st_time && minute < c.end_time;
    }

    /** A 2 s clip starting at t: two key frames and 2 s of a tone. */
    private static void clip(File f, long t) throws IOException {
        Files.createDirectories(f.getParentFile().toPath());
        int[] h = new int[1];
        if (NativeMp4.createFile(f.getPath(), ImiVideoSynthesis.CONTAINER_FORMAT_MP4, ImiVideoSynthesis.VIDEO_CODEC_ID_H264,
                ImiVideoSynthesis.AUDIO_CODEC_ID_G711, 1, SIZE, SIZE, 1, 8000, h) < 0) {
            throw new IOException("cannot write " + f);
        }
        for (int s = 0; s < 2; s++) {
            byte[] frame = frame(t, s);
            NativeMp4.writeVideoFrameFile(h, ByteBuffer.wrap(frame), frame.length, s * 1000, true, new int[1]);
            for (int k = 0; k < 25; k++) {
                byte[] audio = new byte[320];
                for (int i = 0; i < audio.length; i++) {
                    int n = (s * 25 + k) * audio.length + i;
                    audio[i] = (byte) alaw((int) (6000 * Math.sin(2 * Math.PI * 440 * n / 8000)));
                }
                NativeMp4.writeAudioFrameFile(h, ByteBuffer.wrap(audio), audio.length, s * 1000 + k * 40);
            }
        }
        if (NativeMp4.closeFile(h) < 0) throw new IOException("cannot write " + f);
        f.setLastModified(t + 2000);
    }

    /** One H.264 IDR frame (Annex-B: SPS, PPS, slice), every macroblock I_PCM; the colours follow t and n. */
    private static byte[] frame(long t, int n) {
        int mbs = SIZE / 16;
        Bits sps = new Bits().u(66, 8).u(0, 8).u(10, 8).ue(0).ue(0).ue(2).ue(1).u(0, 1).ue(mbs - 1).ue(mbs - 1)
                .u(1, 1).u(1, 1).u(0, 1).u(0, 1);
        Bits pps = new Bits().ue(0).ue(0).u(0, 1).u(0, 1).ue(0).ue(0).ue(0).u(0, 1).u(0, 2).ue(0).ue(0).ue(0)
                .u(0, 1).u(0, 1).u(0, 1);
        Bits slice = new Bits().ue(0).ue(7).ue(0).u(0, 4).ue(n).u(0, 1).u(0, 1).ue(0);
        int shade = (int) (t / 60000 % 1440);
        for (int mb = 0; mb < mbs * mbs; mb++) {
            slice.ue(25).align();
            for (int i = 0; i < 256; i++) {
                int x = mb % mbs * 16 + i % 16, y = mb / mbs * 16 + i / 16;
                slice.u(40 + (x * 3 + y * 2 + n * 60 + shade) % 170, 8);
            }
            for (int i = 0; i < 128; i++) slice.u(i < 64 ? 60 + shade % 120 : 180 - shade % 120, 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : new byte[][]{sps.nal(0x67), pps.nal(0x68), slice.nal(0x65)}) {
            out.write(new byte[]{0, 0, 0, 1}, 0, 4);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    /** An H.264 bit writer: fixed bits, Exp-Golomb codes, NAL units with emulation prevention. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        Bits u(int v, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | v >> i & 1;
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(0, len - 1).u(v + 1, len);
        }

        Bits align() {
            while (n != 0) u(0, 1);
            return this;
        }

        byte[] nal(int header) {
            u(1, 1).align();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros == 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }

    private static int alaw(int pcm) {
        int v = pcm >> 3, mask = 0xD5;
        if (v < 0) {
            mask = 0x55;
            v = -v - 1;
        }
        int seg = 0;
        while (seg < 8 && v > ALAW_SEG[seg]) seg++;
        if (seg == 8) return 0x7F ^ mask;
        return (seg << 4 | (seg < 2 ? v >> 1 : v >> seg) & 0x0F) ^ mask;
    }

    // ---- files

    private Cam cam(JsonObject p) {
        String did = need(p, "did");
        for (Cam c : cams.values()) if (c.did.equalsIgnoreCase(did)) return c;
        throw new Fail(-46004, "Camera not found: " + did);
    }

    private File dir(Cam c) {
        return new File(nas.files.root, "camera/" + c.did);
    }

    private static String date(JsonObject p) {
        String date = need(p, "date");
        if (!DATE.matcher(date).matches()) throw new Fail(-40002, "Bad date: " + date);
        return date;
    }

    /** The clips under dir (any depth), oldest first. */
    private static List<File> clips(File dir) {
        List<File> out = new ArrayList<>();
        File[] in = dir.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            if (in[i].isDirectory()) out.addAll(clips(in[i]));
            else if (time(in[i]) > 0) out.add(in[i]);
        }
        out.sort((a, b) -> Long.compare(time(a), time(b)));
        return out;
    }

    /** A clip's start from its name, in ms; 0 for other files. */
    private static long time(File f) {
        Matcher d = DIRECT_CLIP.matcher(f.getName()), i = INDIRECT_CLIP.matcher(f.getName());
        try {
            if (d.matches()) return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse(d.group(1)).getTime();
        } catch (ParseException e) {
            return 0;
        }
        return i.matches() ? Long.parseLong(i.group(2)) * 1000 : 0;
    }

    private String rel(File f) {
        return nas.files.root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static String day(long t) {
        return format(t, "yyyy-MM-dd");
    }

    private static String format(long t, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(t);
    }

    /** The number under key (def when absent) within min..max, else -40002. */
    private static long range(JsonObject p, String key, long def, long min, long max) {
        long v = num(p, key, def);
        if (v < min || v > max) throw new Fail(-40002, "Bad " + key + ": " + v);
        return v;
    }

    private static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) delete(in[i]);
        f.delete();
    }

    /** Removes the empty folders under dir. */
    private static void prune(File dir) {
        File[] in = dir.listFiles(File::isDirectory);
        for (int i = 0; in != null && i < in.length; i++) {
            prune(in[i]);
            in[i].delete();
        }
    }
}
