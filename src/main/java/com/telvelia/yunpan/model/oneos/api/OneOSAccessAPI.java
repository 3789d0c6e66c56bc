/*
 * Logs in to a OneOS device with an access token and delivers a LoginSession through
 * OnAccessListener. login posts an "access" request carrying the token to /oneapi/user, and the
 * shared httpListener parses the reply. On success, if the MAC is known, genLoginSession inserts
 * or updates the local user and device rows; otherwise the device is first asked for its MAC.
 * Success is only reported after checkOneOSVersion queries the device's system version and
 * OneOSVersionManager accepts it. login sets domain and deviceName on the instance and the
 * callbacks read them later, so a second login on the same instance before the reply arrives
 * overwrites them.
 */
package com.telvelia.yunpan.model.oneos.api;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.db.dao.DeviceInfoDao;
import com.telvelia.yunpan.db.dao.UserInfoDao;
import com.telvelia.yunpan.db.dao.UserSettingDao;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.log.LogLevel;
import com.telvelia.yunpan.model.log.Logger;
import com.telvelia.yunpan.model.oneos.OneOSInfo;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.upgrade.OneOSVersionManager;
import com.telvelia.yunpan.utils.EmptyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录OneOS
 */
public class OneOSAccessAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSAccessAPI.class.getSimpleName();

    /**
     * Sent as the access credential in the login request body; only the constructor sets it.
     */
    private String token;
    /**
     * May be empty, in which case the MAC is fetched from the device after the access call
     * succeeds.
     */
    private String mac;
    private String sn;
    private String domain;
    /**
     * Stays null unless setDeviceName or the two-argument login sets it; when it is empty, an
     * existing device row keeps its stored name.
     */
    private String deviceName;
    private String lanIp;

    /**
     * The HTTP callbacks skip all parsing and reporting when this is null.
     */
    private OnAccessListener listener;

    /**
     * ip and port go to the base class and form the request URL; lanIp is only written to the
     * device row.
     */
    public OneOSAccessAPI(String ip, String lanIp, String port, String token, String mac, String sn) {
        super(ip, port);
        this.token = token;
        this.mac = mac;
        this.sn = sn;
        this.lanIp = lanIp;
        this.deviceName = null;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public interface OnAccessListener {
        void onStart(String url);

        void onSuccess(String url, LoginSession session);

        void onFailure(String url, int errno, String errmsg);
    }

    public void setOnLoginListener(OnAccessListener listener) {
        this.listener = listener;
    }

    /**
     * Stores domain for when the device row is written, then posts the request; onStart is invoked
     * after postJson has been called.
     */
    public void login(final String domain) {
        this.domain = domain;
        url = genOneOSAPIUrl("/oneapi/user");
        Log.d(TAG, "Access device: " + url);
        Map<String, Object> content = new HashMap<>();
        content.put("token", token);
        RequestBody body = new RequestBody("access", "", content);
        httpUtils.postJson(url, body, httpListener);
        if (listener != null) {
            listener.onStart(url);
        }
    }

    /**
     * Sets deviceName before delegating so that it is present when genLoginSession writes the
     * device row.
     */
    public void login(String domain, String deviceName) {
        this.deviceName = deviceName;
        login(domain);
    }

    /**
     * Queries the version from the session's own ip and port and stores the returned OneOSInfo on
     * the session before the check; a rejected version and a failed query both report
     * ERR_ONEOS_VERSION.
     */
    private void checkOneOSVersion(final LoginSession loginSession) {
        OneOSVersionAPI api = new OneOSVersionAPI(loginSession.getIp(), loginSession.getPort(), true);
        api.setOnSystemVersionListener(new OneOSVersionAPI.OnSystemVersionListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, OneOSInfo oneOSInfo) {
                loginSession.setOneOSInfo(oneOSInfo);
                String version = oneOSInfo.getVersion();
                if (OneOSVersionManager.check(version)) {
                    listener.onSuccess(url, loginSession);
                } else {
                    String fmt = context.getResources().getString(R.string.fmt_oneos_version_upgrade);
                    // 4.0.0 is the version inserted into the localized upgrade message.
                    String errmsg = String.format(fmt, "4.0.0");
                    listener.onFailure(url, HttpErrorNo.ERR_ONEOS_VERSION, errmsg);
                }
            }

            @Override
            public void onFailure(String url, int errno, String errmsg) {
                Log.e(TAG, "Get oneos version error: " + errmsg);
                String errmsg2 = context.getResources().getString(R.string.oneos_version_check_failed);
                // The errno from the version query is dropped and replaced with ERR_ONEOS_VERSION.
                listener.onFailure(url, HttpErrorNo.ERR_ONEOS_VERSION, errmsg2);
            }
        });
        api.query();
    }

    /**
     * Upserts the local user row keyed by username and mac, and the device row keyed by mac, then
     * builds the session. userRowId is the local database row id, not the device uid passed in.
     */
    private void genLoginSession(String mac, String username,
                                 int uid, int gid, int admin, String session,
                                 long createdTime, String domain, boolean lan) {
        UserSettings userSettings;
        long userRowId;
        // Users are looked up by both username and MAC, so the same username on two devices gets
        // two separate rows.
        UserInfo userInfo = UserInfoDao.getUserInfo(username, mac);
        if (userInfo == null) {
            userInfo = new UserInfo(username, mac, "123456",
                    admin,
                    uid, gid, 0,
                    createdTime,
                    false, true);
            // A new user also gets default settings tied to the newly inserted row id.
            userRowId = UserInfoDao.insert(userInfo);
            userSettings = UserSettingDao.insertDefault(userRowId, username);
        } else {
            Log.e(TAG, ">>>> UserInfo: " + userInfo);
            userInfo.setPwd("123456");
            userInfo.setAdmin(admin);
            userInfo.setUid(uid);
            userInfo.setGid(gid);
            userInfo.setTime(createdTime);
            // An existing row is refreshed with the values from this login and is marked active
            // and not logged out.
            userInfo.setDomain(0);
            userInfo.setLogout(false);
            userInfo.setActive(true);
            UserInfoDao.update(userInfo);
            userRowId = userInfo.getId();
            // Settings are looked up by username only; if none exist, defaults are created for
            // this row.
            userSettings = UserSettingDao.getSettings(username);
            if (userSettings == null) {
                userSettings = UserSettingDao.insertDefault(userRowId, username);
            }
        }
        Logger.p(LogLevel.ERROR, true, TAG, "Login User ID: " + userRowId);

        DeviceInfo deviceInfo;
        // Device rows are keyed by MAC alone.
        DeviceInfo storedDeviceInfo = DeviceInfoDao.query(mac);
        boolean exist;
        if (storedDeviceInfo == null) {
            Log.d(TAG, "deviceInfo is null");
            // A new row takes ip and port from the base class; the lan flag is only applied when
            // an existing row is updated.
            deviceInfo = new DeviceInfo(mac, sn, deviceName, ip, port, domain, createdTime);
            deviceInfo.setLanIp(lanIp);
            DeviceInfoDao.insert(deviceInfo);
            // exist tells LoginSession whether the device was already known locally.
            exist = false;
        } else {
            storedDeviceInfo.setMac(mac);
            storedDeviceInfo.setSn(sn);
            storedDeviceInfo.setDomain(domain);
            storedDeviceInfo.setWanIp(ip);
            storedDeviceInfo.setLanIp(lanIp);
            // The base-class ip is stored as the WAN IP, and the base-class port is stored as the
            // LAN port.
            storedDeviceInfo.setLanPort(port);
            storedDeviceInfo.setTime(createdTime);
            storedDeviceInfo.setLan(lan);

            if (!EmptyUtils.isEmpty(deviceName)) {
                storedDeviceInfo.setName(deviceName);
            }
            DeviceInfoDao.update(storedDeviceInfo);
            deviceInfo = storedDeviceInfo;
            exist = true;
        }
        Log.d(TAG, String.format("userinfo=%s, deviceInfo=%s, userStting=%s, session=%s, isNew=%s", userInfo, deviceInfo, userSettings, session, exist));

        LoginSession loginSession = new LoginSession(userInfo, deviceInfo, userSettings, session, exist, createdTime);
        checkOneOSVersion(loginSession);
    }

    private OnHttpListener<String> httpListener = new OnHttpListener<String>() {

        @Override
        public void onSuccess(String response) {
            if (listener != null) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A true result must carry data.user and data.session; any missing key throws
                    // JSONException, which is reported as ERR_JSON_EXCEPTION.
                    boolean result = jsonObj.getBoolean("result");
                    if (result) {
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                        JSONObject userObj = dataObj.getJSONObject("user");
                        String username = userObj.getString("username");
                        int uid = userObj.getInt("uid");
                        int gid = userObj.getInt("gid");
                        int admin = userObj.getInt("admin");
                        String session = dataObj.getString("session");
                        // The creation time comes from the local clock when the reply arrives, not
                        // from the device.
                        long createdTime = System.currentTimeMillis();
                        if (!EmptyUtils.isEmpty(mac)) {
                            genLoginSession(mac, username, uid, gid, admin, session, createdTime, domain, false);
                        } else {
                            // MAC unknown: query it from the device first
                            OneOSGetMacAPI api = new OneOSGetMacAPI(ip, port, true);
                            api.setOnGetMacListener(new OneOSGetMacAPI.OnGetMacListener() {
                                @Override
                                public void onStart(String url) {

                                }

                                @Override
                                public void onSuccess(String url, String mac, String sn) {
                                    // The MAC from the device is used for this call only; the mac
                                    // field itself stays empty.
                                    genLoginSession(mac, username, uid, gid, admin, session, createdTime, domain, false);
                                }

                                @Override
                                public void onFailure(String url, int errno, String errmsg) {
                                    // The errno from the MAC query is kept, but its message is
                                    // replaced with a localized one.
                                    String errmsg2 = context.getResources().getString(R.string.error_get_device_mac);
                                    listener.onFailure(url, errno, errmsg2);
                                }
                            });
                            api.getMac();
                        }

                    } else {//这是错误的状态
                        JSONObject errorInfo = jsonObj.getJSONObject("error");
                        int errno = errorInfo.getInt("code");
                        String errmsg = errorInfo.getString("msg");

                        // If a failed reply also names its server as staging, the device's message
                        // is replaced by a localized version-error tip; any other server value
                        // keeps the device message.
                        if (jsonObj.has("data")) {
                            JSONObject dataObj = jsonObj.getJSONObject("data");
                            String server = dataObj.optString("server");
                            server.equalsIgnoreCase("release");

                            if (server.equalsIgnoreCase("staging")) {
                                errmsg = context.getResources().getString(R.string.tip_version_error_two);
                            }
                        }
                        listener.onFailure(url, errno, errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String errmsg = context.getResources().getString(R.string.error_json_exception);
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, errmsg);
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errno, String strMsg) {
            // parseFailure derives the reported code from the throwable and errno, while the
            // message text is passed through unchanged.
            int code = parseFailure(t, errno);
            if (listener != null) {
                listener.onFailure(url, code, strMsg);
            }
        }
    };
}
