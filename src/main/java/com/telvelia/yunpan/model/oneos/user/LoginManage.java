/*
 * Keeps process-wide login state in one eagerly created instance: the current LoginSession, plus
 * OneServerUserInfo and BaiduInfo objects that are each stored and read through plain accessors.
 * Only the session drives isLogin and logout; the other two objects are held independently of it.
 */
package com.telvelia.yunpan.model.oneos.user;

import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.dao.UserInfoDao;
import com.telvelia.yunpan.model.baidu.BaiduInfo;

public class LoginManage {

    private static final String TAG = "LoginManage";

    private static LoginManage INSTANCE = new LoginManage();

    private LoginSession loginSession = null;

    private OneServerUserInfo oneServerUserInfo = null;

    private BaiduInfo baiduInfo = null;

    private LoginManage() {
    }

    public static LoginManage getInstance() {
        return INSTANCE;
    }

    /**
     * True only when a session object exists and its user info, device info and session value are
     * all non-null; a session missing any of the three counts as logged out.
     */
    public boolean isLogin() {
        if (loginSession == null) {
            return false;
        } else if (loginSession.getUserInfo() != null
                && loginSession.getDeviceInfo() != null
                && loginSession.getSession() != null) {
            return true;
        }
        return false;
    }

    public boolean logout() {
        if (isLogin()) {
            UserInfo userInfo = loginSession.getUserInfo();
            userInfo.setLogout(true);
            UserInfoDao.update(userInfo);
            // Only the session value is cleared, so the LoginSession and its user and device info
            // stay reachable through getLoginSession while isLogin now returns false.
            loginSession.setSession(null);
            return true;
        }
        return false;
    }

    public void setLoginSession(LoginSession loginSession) {
        this.loginSession = loginSession;
    }

    public LoginSession getLoginSession() {
        return loginSession;
    }

    public void setOneServerUserInfo(OneServerUserInfo oneServerUserInfo) {
        this.oneServerUserInfo = oneServerUserInfo;
    }

    public OneServerUserInfo getOneServerUserInfo() {
        return oneServerUserInfo;
    }

    public BaiduInfo getBaiduInfo() {
        return baiduInfo;
    }

    public void setBaiduInfo(BaiduInfo baiduInfo) {
        this.baiduInfo = baiduInfo;
    }
}
