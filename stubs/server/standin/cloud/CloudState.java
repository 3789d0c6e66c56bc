package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.Settings;

/**
 * The cloud account stand-in's state and rules: accounts (from the settings), access/refresh
 * tokens, devices with owner and members, invite codes, authorize-another-login codes, cameras,
 * feedback and operation logs. Refused requests throw {@link CloudError} with the code the app maps.
 */
public class CloudState {
    static final int ERR_TOKEN = 401;
    static final int ERR_PARAM = -40002;
    static final int ERR_PERMISSION = -40003;
    static final int ERR_NO_USER = -41001;
    static final int ERR_UNREGISTERED = -41005;
    static final int ERR_INVITE_INVALID = -41010;
    static final int ERR_INVITE_USED = -41011;
    static final int ERR_ALREADY_MEMBER = -41012;
    static final int ERR_AUTH_CODE_INVALID = -41020;
    static final int ERR_AUTH_CODE_USED = -41021;
    static final int ERR_DEVICE_BOUND = -45002;
    static final int ERR_DEVICE_NOT_FOUND = -45004;
    static final int ERR_CAMERA_NOT_FOUND = -46004;
    static final int ERR_MI_CODE = -47002;
    static final long AUTH_CODE_TTL = 300;

    /** A refused request: the error object's code and msg. */
    public static class CloudError extends RuntimeException {
        public final int code;

        CloudError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class Account {
        long uid;
        String nickname, xiaomiId, vpnAccount, vpnPassword;
    }

    static class Device {
        String key, sn, domain, name;
        int verno;
        Long owner;
        final Set<Long> members = new LinkedHashSet<>();
    }

    static class Camera {
        String did, name, desc, model, pin;
        long owner;
        boolean online;
    }

    /** What a sign-in or a token refresh hands out. */
    static class Grant {
        Account account;
        String accessToken, refreshToken;
        long expiresIn, issuedAt;
    }

    private static class Expiring {
        final long uid, expiresAt;

        Expiring(long uid, long expiresAt) {
            this.uid = uid;
            this.expiresAt = expiresAt;
        }
    }

    private static class InviteCode {
        String sn, remark;
        long by;
        boolean used;
    }

    private static class AuthCode {
        String name, client, permittedSn, lanIp;
        long expiresAt;
        Long permittedBy;
    }

    private final Settings settings;
    private final LongSupplier clock;
    private final SecureRandom random = new SecureRandom();
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final Map<String, Expiring> accessTokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final Map<String, Long> deviceSessions = new HashMap<>();
    private final Set<String> usedMiCodes = new HashSet<>();
    private final Map<String, InviteCode> inviteCodes = new HashMap<>();
    private final Map<String, AuthCode> authCodes = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<Map<String, String>> operationLogs = new ArrayList<>();

    public CloudState(Settings settings) {
        this(settings, () -> System.currentTimeMillis() / 1000);
    }

    /** @param clock the current time in epoch seconds (tokens and codes expire against it) */
    public CloudState(Settings settings, LongSupplier clock) {
        this.settings = settings;
        this.clock = clock;
        for (String id : settings.list("accounts")) {
            Account a = new Account();
            a.uid = Long.parseLong(id);
            a.nickname = settings.get("account." + id + ".nickname");
            a.xiaomiId = settings.get("account." + id + ".xiaomi_id");
            a.vpnAccount = settings.get("account." + id + ".vpn_account");
            a.vpnPassword = settings.get("account." + id + ".vpn_password");
            accounts.put(a.uid, a);
        }
        for (String key : settings.list("devices")) {
            String p = "device." + key + ".";
            Device d = new Device();
            d.key = key;
            d.sn = settings.get(p + "sn");
            d.domain = settings.get(p + "domain");
            d.name = settings.get(p + "name");
            d.verno = (int) settings.getLong(p + "verno", 0);
            String owner = settings.get(p + "owner");
            d.owner = owner.isEmpty() ? null : Long.valueOf(owner);
            for (String m : settings.list(p + "members")) d.members.add(Long.valueOf(m));
            devices.put(d.sn, d);
            publish(d);
        }
        for (String key : settings.list("cameras")) {
            String p = "camera." + key + ".";
            Camera c = new Camera();
            c.did = settings.get(p + "did");
            c.owner = settings.getLong(p + "owner", 0);
            c.name = settings.get(p + "name");
            c.desc = settings.get(p + "desc");
            c.model = settings.get(p + "model");
            c.online = Boolean.parseBoolean(settings.get(p + "online"));
            c.pin = settings.get(p + "pin");
            cameras.put(c.did, c);
        }
    }

    // ---- for the NAS stand-in ----

    private standin.baidu.BaiduPan baidu;

    /** The Baidu pan stand-in that the cloud and the NAS stand-ins share (made on first use). */
    public synchronized standin.baidu.BaiduPan baidu() {
        if (baidu == null) baidu = new standin.baidu.BaiduPan(settings, clock);
        return baidu;
    }

    /** The account of a live access token; null if unknown or expired. */
    public synchronized Long uidForAccessToken(String token) {
        Expiring t = token == null ? null : accessTokens.get(token);
        return t == null || t.expiresAt <= clock.getAsLong() ? null : t.uid;
    }

    public synchronized boolean isOwner(String sn, long uid) {
        Device d = devices.get(sn);
        return d != null && d.owner != null && d.owner == uid;
    }

    /** Owner or member. */
    public synchronized boolean isMember(String sn, long uid) {
        Device d = devices.get(sn);
        return d != null && (isOwner(sn, uid) || d.members.contains(uid));
    }

    /**
     * The NAS stand-in registers each device session it opens from a cloud token: the app sends that
     * session as the cloud token in several calls (feedback, invite code, unbind, permit, cameras...).
     */
    public synchronized void addDeviceSession(String session, long uid) {
        deviceSessions.put(session, uid);
    }

    /** Feedback received, oldest first: the posted fields plus "uid". */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Device operation logs received, oldest first: the posted fields plus "uid". */
    public synchronized List<Map<String, String>> operationLogs() {
        return new ArrayList<>(operationLogs);
    }

    // ---- sign-in and tokens ----

    /** Xiaomi code: {@code <xiaomiAccount>.<expiryEpochSeconds>.<hex HMAC-SHA256(code_key, account.expiry)>}. */
    synchronized Grant miLogin(String code) {
        String[] parts = code == null ? new String[0] : code.split("\\.");
        if (parts.length != 3 || !parts[1].matches("\\d{1,12}")
                || !MessageDigest.isEqual(hmac(settings.get("xiaomi.code_key"), parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            throw new CloudError(ERR_MI_CODE, "Invalid Xiaomi code");
        }
        long expiry = Long.parseLong(parts[1]), now = clock.getAsLong();
        if (expiry <= now || expiry > now + settings.getLong("xiaomi.code_ttl", 300) || !usedMiCodes.add(code)) {
            throw new CloudError(ERR_MI_CODE, "Xiaomi code expired or used");
        }
        for (Account a : accounts.values()) {
            if (a.xiaomiId.equals(parts[0])) return grant(a.uid);
        }
        throw new CloudError(ERR_UNREGISTERED, "No account for this Xiaomi account");
    }

    /** Renews the pair; the refresh token is used up. */
    synchronized Grant refresh(String refreshToken) {
        Long uid = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (uid == null) throw new CloudError(ERR_TOKEN, "Invalid refresh token");
        return grant(uid);
    }

    private Grant grant(long uid) {
        Grant g = new Grant();
        g.account = accounts.get(uid);
        g.expiresIn = settings.getLong("token.access_ttl", 86400);
        g.issuedAt = clock.getAsLong();
        g.accessToken = newCode(16);
        g.refreshToken = newCode(16);
        accessTokens.put(g.accessToken, new Expiring(uid, g.issuedAt + g.expiresIn));
        refreshTokens.put(g.refreshToken, uid);
        return g;
    }

    /** The caller of a request: a live access token or a device session registered by the NAS stand-in. */
    synchronized long caller(String token) {
        Long uid = uidForAccessToken(token);
        if (uid == null && token != null) uid = deviceSessions.get(token);
        if (uid == null) throw new CloudError(ERR_TOKEN, "Invalid access token");
        return uid;
    }

    // ---- devices ----

    Device device(String sn) {
        Device d = sn == null ? null : devices.get(sn);
        if (d == null) throw new CloudError(ERR_DEVICE_NOT_FOUND, "Device not found");
        return d;
    }

    synchronized List<Device> devicesOf(long uid) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) if (isMember(d.sn, uid)) out.add(d);
        return out;
    }

    /** Bound = has an owner; unknown SNs are not bound. */
    synchronized boolean isBound(String sn) {
        Device d = devices.get(sn);
        return d != null && d.owner != null;
    }

    /** The VPN core stand-in (CoreIo) reads owner and members through yunpan.standin.device.KEY.* properties. */
    private static void publish(Device d) {
        StringBuilder members = new StringBuilder();
        for (Long m : d.members) members.append(members.length() == 0 ? "" : ",").append(m);
        System.setProperty("yunpan.standin.device." + d.key + ".owner", d.owner == null ? "" : String.valueOf(d.owner));
        System.setProperty("yunpan.standin.device." + d.key + ".members", members.toString());
    }

    private Device memberDevice(long uid, String sn) {
        Device d = device(sn);
        if (!isMember(sn, uid)) throw new CloudError(ERR_PERMISSION, "Not a user of this device");
        return d;
    }

    private Device ownedDevice(long uid, String sn) {
        Device d = device(sn);
        if (!isOwner(sn, uid)) throw new CloudError(ERR_PERMISSION, "Only the device's admin may do this");
        return d;
    }

    synchronized Device deviceFor(long uid, String sn) {
        return memberDevice(uid, sn);
    }

    synchronized void bind(long uid, String sn) {
        Device d = device(sn);
        if (d.owner != null) throw new CloudError(ERR_DEVICE_BOUND, "Device already bound");
        d.owner = uid;
        d.members.remove(uid);
        publish(d);
    }

    /** The owner gives the device up: it loses its owner, members and open invite codes. */
    synchronized void unbind(long uid, String sn) {
        Device d = ownedDevice(uid, sn);
        d.owner = null;
        d.members.clear();
        inviteCodes.values().removeIf(c -> c.sn.equals(sn));
        publish(d);
    }

    /** The owner removes a member, or a member leaves (delUid = own uid). */
    public synchronized void removeMember(long uid, String sn, long delUid) {
        Device d = memberDevice(uid, sn);
        if (isOwner(sn, delUid) || (delUid != uid && !isOwner(sn, uid))) {
            throw new CloudError(ERR_PERMISSION, "Not allowed to remove this user");
        }
        if (!d.members.remove(delUid)) throw new CloudError(ERR_NO_USER, "Not a user of this device");
        publish(d);
    }

    /** The owner hands the device to a member and stays a member. */
    synchronized void changeAdmin(long uid, String sn, long toUid) {
        Device d = ownedDevice(uid, sn);
        if (!d.members.remove(toUid)) throw new CloudError(ERR_NO_USER, "Not a user of this device");
        d.members.add(uid);
        d.owner = toUid;
        publish(d);
    }

    synchronized void rename(long uid, String sn, String name) {
        ownedDevice(uid, sn).name = name;
    }

    /** Owner first, then the members. */
    synchronized List<Long> users(long uid, String sn) {
        Device d = memberDevice(uid, sn);
        List<Long> out = new ArrayList<>();
        out.add(d.owner);
        out.addAll(d.members);
        return out;
    }

    /** Bytes of the firmware file on offer (settings firmware.size). */
    long firmwareSize() {
        return settings.getLong("firmware.size", 0);
    }

    synchronized int newestFirmware() {
        int newest = 0;
        for (Device d : devices.values()) newest = Math.max(newest, d.verno);
        return newest;
    }

    // ---- invite codes ----

    public synchronized String genInviteCode(long uid, String sn, String remark) {
        ownedDevice(uid, sn);
        InviteCode c = new InviteCode();
        c.sn = sn;
        c.by = uid;
        c.remark = remark == null ? "" : remark;
        String code = newCode(4);
        inviteCodes.put(code, c);
        return code;
    }

    /** [sn, device name, remark, inviter nickname] of an unused code. */
    public synchronized String[] inviteCodeInfo(String code) {
        InviteCode c = openInvite(code);
        return new String[]{c.sn, devices.get(c.sn).name, c.remark, accounts.get(c.by).nickname};
    }

    synchronized void join(long uid, String code) {
        InviteCode c = openInvite(code);
        if (isMember(c.sn, uid)) throw new CloudError(ERR_ALREADY_MEMBER, "Already a user of this device");
        devices.get(c.sn).members.add(uid);
        c.used = true;
        publish(devices.get(c.sn));
    }

    private InviteCode openInvite(String code) {
        InviteCode c = code == null ? null : inviteCodes.get(code);
        if (c == null) throw new CloudError(ERR_INVITE_INVALID, "Invalid invitation code");
        if (c.used) throw new CloudError(ERR_INVITE_USED, "Invitation code used");
        return c;
    }

    // ---- authorize another login ----

    /** Another client asks for a code to show as QR code; random and sign as made by the app's VerifyUtils. */
    synchronized String genAuthCode(String name, String client, String random, String sign) {
        checkSign(random, sign);
        if (name == null || name.isEmpty()) throw new CloudError(ERR_PARAM, "Invalid param");
        AuthCode c = new AuthCode();
        c.name = name;
        c.client = client;
        c.expiresAt = clock.getAsLong() + AUTH_CODE_TTL;
        String code = newCode(8);
        authCodes.put(code, c);
        return code;
    }

    /** The name of the client that asked for an open code. */
    synchronized String authCodeName(String code, String random, String sign) {
        checkSign(random, sign);
        return openAuth(code).name;
    }

    /** A user of the device lets the client of the code log in. */
    synchronized void permit(long uid, String sn, String code, String lanIp) {
        memberDevice(uid, sn);
        AuthCode c = openAuth(code);
        c.permittedBy = uid;
        c.permittedSn = sn;
        c.lanIp = lanIp;
    }

    private AuthCode openAuth(String code) {
        AuthCode c = code == null ? null : authCodes.get(code);
        if (c == null || c.expiresAt <= clock.getAsLong()) throw new CloudError(ERR_AUTH_CODE_INVALID, "Invalid auth code");
        if (c.permittedBy != null) throw new CloudError(ERR_AUTH_CODE_USED, "Auth code used");
        return c;
    }

    /** sign = lowercase hex HMAC-SHA256(key = cloud.sign_key, random), random 6 digits. */
    private void checkSign(String random, String sign) {
        if (random == null || !random.matches("\\d{6}") || sign == null
                || !MessageDigest.isEqual(hmac(settings.get("cloud.sign_key"), random).getBytes(StandardCharsets.UTF_8),
                sign.getBytes(StandardCharsets.UTF_8))) {
            throw new CloudError(ERR_PARAM, "Invalid sign");
        }
    }

    // ---- feedback, logs, cameras ----

    synchronized void addFeedback(long uid, Map<String, String> params) {
        if (params.get("content") == null || params.get("content").trim().isEmpty()) {
            throw new CloudError(ERR_PARAM, "Invalid param");
        }
        feedback.add(record(uid, params));
    }

    synchronized void addOperationLog(long uid, Map<String, String> params) {
        memberDevice(uid, params.get("sn"));
        if (params.get("action") == null) throw new CloudError(ERR_PARAM, "Invalid param");
        operationLogs.add(record(uid, params));
    }

    private static Map<String, String> record(long uid, Map<String, String> params) {
        Map<String, String> r = new LinkedHashMap<>(params);
        r.remove("token");
        r.put("uid", String.valueOf(uid));
        return Collections.unmodifiableMap(r);
    }

    synchronized List<Camera> camerasOf(long uid) {
        List<Camera> out = new ArrayList<>();
        for (Camera c : cameras.values()) if (c.owner == uid) out.add(c);
        return out;
    }

    synchronized void checkPin(long uid, String did, String pin) {
        Camera c = did == null ? null : cameras.get(did);
        if (c == null || c.owner != uid) throw new CloudError(ERR_CAMERA_NOT_FOUND, "Camera not found");
        if (!c.pin.isEmpty() && !c.pin.equals(pin)) throw new CloudError(ERR_PARAM, "Wrong pin code");
    }

    // ---- helpers ----

    private String newCode(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
