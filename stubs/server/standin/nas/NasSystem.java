package standin.nas;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.nas.NasServer.Fail;

import static standin.nas.NasServer.bool;
import static standin.nas.NasServer.map;
import static standin.nas.NasServer.num;
import static standin.nas.NasServer.str;

/** The device's users, sessions and system settings (modules user, sys, v1/sys, net, log). */
final class NasSystem {
    static final class User {
        final String name;
        final int uid;
        int admin;
        long spaceGb;
        String password;

        User(String name, int uid) {
            this.name = name;
            this.uid = uid;
        }
    }

    private final NasServer nas;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUid = 1001;
    private boolean standby, led = true;
    private int plan = -1;
    private volatile int verno;

    NasSystem(NasServer nas) {
        this.nas = nas;
        verno = (int) nas.settings.getLong("device." + nas.key + ".verno", 0);
        String owner = nas.dev("owner");
        if (!owner.isEmpty()) user(owner).admin = 1;
        for (String m : nas.settings.list("device." + nas.key + ".members")) user(m);
    }

    /** The firmware installed (NasApps.install). */
    void setVerno(int verno) {
        this.verno = verno;
    }

    synchronized String password(String name) {
        User u = users.get(name);
        return u == null ? null : u.password;
    }

    synchronized User userOfSession(String session) {
        User u = session == null ? null : users.get(sessions.get(session));
        if (u == null) throw new Fail(-40001, "Not logged in");
        return u;
    }

    synchronized void checkAwake() {
        if (standby) throw new Fail(-40012, "The disk is in standby");
    }

    /** The user of that name, made with its home folder (and sample files) when new. */
    private User user(String name) {
        User u = users.get(name);
        if (u == null) {
            u = new User(name, nextUid++);
            users.put(name, u);
        }
        nas.files.home(u);
        return u;
    }

    synchronized Object call(String module, String method, User u, JsonObject p) {
        switch (module + " " + method) {
            case "user access": return access(str(p, "token", ""));
            case "user add": {
                admin(u);
                String name = need(p, "username");
                if (users.containsKey(name)) throw new Fail(-40005, "User exists: " + name);
                user(name).password = str(p, "password", "");
                return done(name);
            }
            case "user delete": {
                User t = target(p);
                if (u.admin != 1 && t != u) throw new Fail(-40003, "Permission denied");
                users.remove(t.name);
                sessions.values().removeIf(t.name::equals);
                return done(t.name);
            }
            case "user admin": {
                admin(u);
                User t = target(p);
                u.admin = 0;
                t.admin = 1;
                return done(t.name);
            }
            case "user clear":
                admin(u);
                users.clear();
                sessions.clear();
                return done(u.name);
            case "user chspace": {
                admin(u);
                User t = target(p);
                t.spaceGb = Math.max(0, num(p, "space", 0));
                return done(t.name);
            }
            case "user chpwdsmb": {
                User t = target(p);
                if (u.admin != 1 && t != u) throw new Fail(-40003, "Permission denied");
                t.password = need(p, "password");
                return done(t.name);
            }
            case "net getmac":
                return map("mac", nas.mac, "ip", nas.lanIp, "sn", nas.sn);
            case "v1/sys getsn":
                return map("sn", nas.sn);
            case "v1/sys led": {
                String cmd = str(p, "cmd", "state");
                if (!cmd.equals("state")) {
                    admin(u);
                    if (!cmd.equals("on") && !cmd.equals("off")) throw new Fail(-40002, "Bad cmd: " + cmd);
                    led = cmd.equals("on");
                }
                return map("on", led);
            }
            case "sys space":
                checkAwake();
                return map("disks", bool(p, "sata")
                        ? nas.files.disks() : Collections.singletonList(nas.files.userDisk(u)));
            case "sys power": {
                admin(u);
                String cmd = str(p, "cmd", "");
                if (!cmd.equals("reboot") && !cmd.equals("poweroff")) throw new Fail(-40002, "Bad cmd: " + cmd);
                sessions.clear();
                standby = false;
                nas.powerOffLater(cmd.equals("reboot"));
                return map();
            }
            case "sys standby": {
                String cmd = str(p, "cmd", "state");
                if (!cmd.equals("state")) {
                    if (!cmd.equals("standby") && !cmd.equals("active")) throw new Fail(-40002, "Bad cmd: " + cmd);
                    standby = cmd.equals("standby");
                }
                return map("standby", standby);
            }
            case "sys mysql": {
                checkAwake();
                String cmd = str(p, "cmd", "status");
                if (cmd.equals("rebuild")) {
                    nas.files.dbSync();
                    return map("status", 1);
                }
                return map("status", nas.files.dbInSync() ? 0 : -1);
            }
            case "sys newversion": {
                long latest = nas.settings.getLong("firmware.verno", verno);
                for (String d : nas.settings.list("devices")) latest = Math.max(latest, nas.settings.getLong("device." + d + ".verno", 0));
                return latest > verno ? map("upgrade", true, "ver", version(latest), "verno", latest,
                        "log", nas.settings.list("firmware.log"), "url", nas.settings.get("firmware.url"),
                        "size", nas.settings.getLong("firmware.size", 0), "time", nas.settings.get("firmware.time"))
                        : map("upgrade", false);
            }
            case "log plan": {
                int action = (int) num(p, "action", -2);
                if (action != -2) {
                    admin(u);
                    if (action != 0 && action != 1) throw new Fail(-40002, "Bad action: " + action);
                    plan = action;
                }
                return map("status", plan);
            }
            default:
                throw new Fail(-40002, "Unknown method: " + module + " " + method);
        }
    }

    private Map<String, Object> access(String token) {
        Long uid = nas.cloud.uidForAccessToken(token);
        if (uid == null) throw new Fail(-40001, "Invalid access 'token'");
        boolean owner = nas.cloud.isOwner(nas.sn, uid);
        if (!owner && !nas.cloud.isMember(nas.sn, uid)) {
            throw new Fail(-40003, "This account is not bound to the device");
        }
        User u = user(String.valueOf(uid));
        u.admin = owner ? 1 : 0;
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder session = new StringBuilder();
        for (byte x : b) session.append(String.format("%02x", x));
        sessions.put(session.toString(), u.name);
        nas.cloud.addDeviceSession(session.toString(), uid);
        return map("session", session.toString(),
                "user", map("username", u.name, "uid", u.uid, "gid", 100, "admin", u.admin));
    }

    Map<String, Object> version() {
        return map("version", version(verno), "verno", verno, "sn", nas.sn, "product", nas.dev("name"));
    }

    /** 5010602 -> "5.1.6". */
    private static String version(long verno) {
        return (verno / 1000000) + "." + (verno / 10000 % 100) + "." + (verno / 100 % 100);
    }

    private static void admin(User u) {
        if (u.admin != 1) throw new Fail(-40003, "Permission denied: administrator only");
    }

    private User target(JsonObject p) {
        String name = need(p, "username");
        User t = users.get(name);
        if (t == null) throw new Fail(-41001, "No such user: " + name);
        return t;
    }

    static String need(JsonObject p, String key) {
        String v = str(p, key, "");
        if (v.isEmpty()) throw new Fail(-40002, "Missing parameter: " + key);
        return v;
    }

    private static Map<String, Object> done(String name) {
        return map("username", name);
    }
}
