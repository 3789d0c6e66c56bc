package com.telvelia.yunpan.model.oneos.user;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.oneos.OneOSInfo;

/**
 * The signed-in NAS session: the local user and device rows, the user's settings, the device's
 * session string and firmware info. Requests go to the device's LAN IP once it has been found
 * reachable on the LAN (DeviceInfo.isLan), otherwise to its VPN IP (DeviceInfo.wanIp).
 */
public class LoginSession {
    private UserInfo userInfo;
    private DeviceInfo deviceInfo;
    private UserSettings userSettings;
    private String session;
    private OneOSInfo oneOSInfo;
    /** false when the device row was created by this login */
    private boolean exist;
    private long loginTime;

    public LoginSession(UserInfo userInfo, DeviceInfo deviceInfo, UserSettings userSettings,
                        String session, boolean exist, long loginTime) {
        this.userInfo = userInfo;
        this.deviceInfo = deviceInfo;
        this.userSettings = userSettings;
        this.session = session;
        this.exist = exist;
        this.loginTime = loginTime;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public OneOSInfo getOneOSInfo() {
        return oneOSInfo;
    }

    public void setOneOSInfo(OneOSInfo oneOSInfo) {
        this.oneOSInfo = oneOSInfo;
    }

    public boolean isAdmin() {
        return userInfo != null && userInfo.getAdmin() == 1;
    }

    public String getIp() {
        if (deviceInfo.isLan() && deviceInfo.getLanIp() != null
                && !deviceInfo.getLanIp().isEmpty()) {
            return deviceInfo.getLanIp();
        }
        return deviceInfo.getWanIp();
    }

    public String getPort() {
        String port = deviceInfo.getLanPort();
        return port == null || port.isEmpty() ? OneOSAPIs.ONE_API_DEFAULT_PORT : port;
    }

    /** "http://ip:port" of the device, without a trailing slash. */
    public String getUrl() {
        return OneOSAPIs.PREFIX_HTTP + getIp() + ":" + getPort();
    }

    public String getDownloadPath() {
        return userSettings == null ? null : userSettings.getDownloadPath();
    }

    @Override
    public String toString() {
        return "LoginSession{user=" + userInfo + ", device=" + deviceInfo + ", session=" + session
                + ", exist=" + exist + ", loginTime=" + loginTime + '}';
    }
}
