/*
 * Answers each JSON command from invoke under the object's lock. Until a cmd 13 has loaded the
 * settings and raised state from 0 to 1, every other command is refused. Otherwise it dispatches
 * on cmd and adds result 0 unless the branch set one; malformed JSON or a runtime error gives
 * result 40001. Login and leave change state through move, which queues event 1 (with dr only on
 * entering 4) along with the device and network events for readEvents. readEvents and readLogs
 * wait on their queues without taking that lock, so another thread can block on them while
 * commands run.
 */
package net.valnerel.cmapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the VPN core's native bridge (the JNI library of the "memenet" SDVN core, which
 * can't be had). A plain Java core: it keeps the link state in memory, answers CMAPI's JSON
 * commands and queues the events CMAPI reads (1 state change, 2 device status, 3 network switch
 * result, 5 network list changed). Accounts and the virtual network come from the stand-in
 * settings named by the system property yunpan.standin (a system property "yunpan.standin.KEY"
 * overrides KEY, so another stand-in can publish a new binding): the account's network is the
 * loopback net, and it sees as type-1 devices the NAS it owns or is a member of, at their loopback
 * vips. It opens no socket.
 */
public class CoreIo {
    private static final String VERSION = "standin-1.0";
    private static final String VIP = "127.0.0.1";
    private static final String VMASK = "255.0.0.0";
    private static final String NET = "127.0.0.0";
    private static final int PREFIX = 8;
    private static final String TUN = "tun0";
    private static final int MTU = 1400;

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> logs = new LinkedBlockingQueue<>();
    private final List<String> users = new ArrayList<>();
    private final Set<String> remoteMaint = new HashSet<>();
    private final long startedAt = System.currentTimeMillis();
    private Properties settings = new Properties();
    private int state;
    private int reason;
    private int logLevel;
    private String cname = "";
    private String deviceSn = "";
    private String account;
    private String uid;
    private String lastUid;
    private String ticket;
    private String asHost = "";
    private String snid = "";
    private long loginAt;
    private boolean autologin;
    private boolean dlt;
    private int algoLevel;

    public synchronized String invoke(String json) {
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(json);
            int cmd = in.getInt("cmd");
            log("cmd " + cmd + " in state " + state);
            if (state == 0 && cmd != 13) {
                return out.put("result", 1).put("errmsg", "not initialized").toString();
            }
            switch (cmd) {
                case 1:
                    if (account != null) {
                        out.put("data", new JSONObject().put("duration", (System.currentTimeMillis() - loginAt) / 1000)
                                .put("network_status", new JSONObject().put("latency", 0)));
                    }
                    break;
                case 2:
                    baseInfo(out);
                    break;
                case 3:
                case 8:
                    leave();
                    break;
                case 4:
                    if (in.has("fd")) {
                        log("tunnel fd " + in.getInt("fd"));
                    } else {
                        asHost = in.optString("as_host", asHost);
                        out.put("result", login(in.getString("account"), in.optString("password"), in.optBoolean("hashed_password")));
                    }
                    break;
                case 5:
                    JSONArray nets = new JSONArray();
                    if (account != null) {
                        String nick = get("account." + uid + ".nickname");
                        nets.put(new JSONObject().put("id", netId()).put("name", nick.isEmpty() ? account : nick)
                                .put("owner", account).put("uid", uid));
                    }
                    out.put("netid", account == null ? "" : netId()).put("data", nets);
                    break;
                case 6:
                    out.put("devices", new JSONArray(devices(in.optString("id", null))))
                            .put("smartnodes", new JSONArray()).put("gateways", new JSONArray());
                    break;
                case 7:
                    String id = in.optString("id");
                    boolean known = account != null && (id.isEmpty() || id.equals(netId()));
                    emit(3, new JSONObject().put("result", known ? 0 : 1));
                    break;
                case 9:
                    autologin = in.getBoolean("autologin");
                    dlt = in.getBoolean("dlt");
                    algoLevel = in.getInt("algo_level");
                    out.put("algo_level", 0).put("dlt", 0).put("autologin", 0);
                    break;
                case 12:
                    // This network has no smart nodes, so only an empty selection is valid.
                    boolean empty = in.optString("id").isEmpty();
                    if (empty) snid = "";
                    out.put("result", empty ? 0 : 1);
                    break;
                case 13:
                    settings = load();
                    cname = in.optString("cname");
                    deviceSn = in.optString("device_sn");
                    if (state == 0) state = 1;
                    break;
                case 14:
                    JSONArray routes = new JSONArray();
                    if (account != null) routes.put(new JSONObject().put("net", NET).put("mask", PREFIX));
                    out.put("routes", routes).put("subnets", new JSONArray())
                            .put("protect", new JSONObject().put("protect_socks", new JSONArray()));
                    break;
                case 15:
                    out.put("result", users.remove(in.getString("acc")) ? 0 : 1);
                    break;
                case 16:
                    out.put("devices", localDevices(in.getString("broadcast_ip")));
                    break;
                case 17:
                    String ip = in.getString("ip");
                    if (!isLanDevice(ip)) {
                        out.put("result", 1);
                    } else {
                        out.put("data", new JSONObject().put("duration", (System.currentTimeMillis() - startedAt) / 1000)
                                .put("remote_maint", remoteMaint.contains(ip)));
                    }
                    break;
                case 18:
                    out.put("result", !in.getBoolean("start") || isLanDevice(in.getString("ip")) ? 0 : 1);
                    break;
                case 19:
                case 21:
                    out.put("result", isLanDevice(in.getString("ip")) ? 0 : 1);
                    break;
                case 20:
                    String maintIp = in.getString("ip");
                    if (in.getInt("rt_type") == 1) remoteMaint.add(maintIp); else remoteMaint.remove(maintIp);
                    out.put("result", isLanDevice(maintIp) ? 0 : 1);
                    break;
                case 22:
                    // Relogin of the current account (CMAPI asks after failed tunnels): its session
                    // here never expires, so there is nothing to renew and the state stays.
                    out.put("result", account != null && account.equals(in.optString("account")) ? 0 : 1);
                    break;
                case 26:
                case 27:
                    log("network settings: " + in);
                    break;
                default:
                    out.put("result", 1).put("errmsg", "unknown cmd " + cmd);
            }
            if (!out.has("result")) out.put("result", 0);
            return out.toString();
        } catch (JSONException | RuntimeException e) {
            log("bad request " + json + ": " + e);
            return "{\"result\":40001}";
        }
    }

    /** Next event as JSON; waits up to timeoutMs (forever if negative), "" when none came. */
    public String readEvents(int timeoutMs) {
        return take(events, timeoutMs);
    }

    public String readLogs(int timeoutMs) {
        return take(logs, timeoutMs);
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    /** Checks the account, then goes 2 -> 3 (or 2 -> 4 with the reason: 5 no such user, 6 wrong password). */
    private int login(String acc, String password, boolean hashed) throws JSONException {
        settings = load();
        String found = null;
        for (String u : list("accounts")) {
            if (acc.equals(get("account." + u + ".vpn_account"))) found = u;
        }
        String expected = found == null ? "" : get("account." + found + ".vpn_password");
        boolean ok = found != null && (hashed ? md5(expected).equalsIgnoreCase(password) : expected.equals(password));
        if (account != null) leave();
        move(2, 0);
        if (!ok) {
            int dr = found == null ? 5 : 6;
            move(4, dr);
            return dr;
        }
        account = acc;
        uid = found;
        ticket = UUID.randomUUID().toString();
        loginAt = System.currentTimeMillis();
        if (!users.contains(acc)) users.add(acc);
        move(3, 0);
        if (!found.equals(lastUid)) emit(5, new JSONObject().put("netid", netId()));
        lastUid = found;
        for (JSONObject device : devices(null)) emit(2, device);
        return 0;
    }

    /** Ends the link, if any: devices go offline, then 8 -> 4. */
    private void leave() throws JSONException {
        if (account == null) return;
        List<JSONObject> gone = devices(null);
        move(8, 0);
        for (JSONObject device : gone) emit(2, device.put("status", "offline"));
        account = null;
        move(4, 0);
    }

    private void move(int to, int dr) throws JSONException {
        JSONObject msg = new JSONObject().put("from", state).put("to", to);
        if (to == 4) {
            reason = dr;
            msg.put("dr", dr);
        }
        state = to;
        emit(1, msg);
    }

    private void emit(int event, JSONObject message) throws JSONException {
        String json = new JSONObject().put("event", event).put("message", message).toString();
        log("event " + json);
        events.offer(json);
    }

    private void baseInfo(JSONObject out) throws JSONException {
        JSONArray us = new JSONArray();
        for (String u : users) us.put(new JSONObject().put("account", u));
        JSONObject info = new JSONObject().put("version", VERSION).put("name", cname).put("device_id", deviceSn)
                .put("status", state).put("disconnect_reason", reason).put("snid", snid);
        if (!asHost.isEmpty()) info.put("as_host", asHost);
        out.put("users", us).put("information", info).put("option", new JSONObject().put("autologin", autologin)
                .put("algo_level", algoLevel).put("st", false).put("dlt", dlt));
        if (account == null) return;
        info.put("account", account).put("uid", uid).put("vip", VIP).put("vmask", VMASK).put("netid", netId())
                .put("ticket", ticket).put("timestamp", loginAt / 1000).put("interface", TUN);
        out.put("gateway", new JSONObject().put("id", "gw-" + netId()).put("vip", VIP).put("port", 0).put("interface", TUN))
                .put("tunnel", new JSONObject().put("interface", TUN).put("mtu", MTU));
    }

    /** The NAS the logged-in account owns or is a member of (only the one with vpn id onlyId, if given). */
    private List<JSONObject> devices(String onlyId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        if (account == null) return out;
        for (String n : list("devices")) {
            String p = "device." + n + ".";
            String owner = get(p + "owner");
            boolean visible = uid.equals(owner) || list(p + "members").contains(uid);
            if (!visible || (onlyId != null && !onlyId.equals(get(p + "vpn_id")))) continue;
            out.add(new JSONObject().put("device_type", 1).put("id", get(p + "vpn_id")).put("status", "online")
                    .put("userid", owner).put("owner", get("account." + owner + ".vpn_account"))
                    .put("domain", get(p + "domain")).put("name", get(p + "name")).put("vip", get(p + "vip"))
                    .put("privip", get(p + "lan_ip")).put("ver", get(p + "verno")));
        }
        return out;
    }

    /** Every configured NAS whose LAN address lies in the broadcast address's network. */
    private JSONArray localDevices(String broadcast) throws JSONException {
        String prefix = "255.255.255.255".equals(broadcast) ? "" : broadcast.replaceAll("(\\.255)+$", ".");
        JSONArray out = new JSONArray();
        for (String n : list("devices")) {
            String p = "device." + n + ".";
            if (!get(p + "lan_ip").startsWith(prefix)) continue;
            out.put(new JSONObject().put("deviceId", get(p + "vpn_id")).put("deviceSn", get(p + "sn"))
                    .put("device_ip", get(p + "lan_ip")).put("name", get(p + "name")).put("ver", get(p + "verno"))
                    .put("vip", get(p + "vip")));
        }
        return out;
    }

    private boolean isLanDevice(String ip) {
        for (String n : list("devices")) {
            if (get("device." + n + ".lan_ip").equals(ip)) return true;
        }
        return false;
    }

    private String netId() {
        return "net-" + uid;
    }

    private String get(String key) {
        return System.getProperty("yunpan.standin." + key, settings.getProperty(key, "")).trim();
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>(Arrays.asList(get(key).split("\\s*,\\s*")));
        out.remove("");
        return out;
    }

    private static Properties load() {
        String path = System.getProperty("yunpan.standin", "stubs/standin.properties");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in settings not readable: " + path, e);
        }
        return p;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String msg) {
        if (logLevel > 0) logs.offer(msg);
    }

    private static String take(LinkedBlockingQueue<String> queue, int timeoutMs) {
        try {
            String s = timeoutMs < 0 ? queue.take() : queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
            return s == null ? "" : s;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // the caller's thread sees it was told to end
            return "";
        }
    }
}
