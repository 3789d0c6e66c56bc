package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.db.dao.OneServerUserInfoDao;
import com.telvelia.yunpan.model.oneos.api.OneOSAccessAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

/**
 * Renews the sign-in in the background: first the cloud tokens (OneServerRefreshTokenAPI with the
 * refresh token; the new pair is stored in the current user and its row), then the NAS session,
 * by signing in to the current device again with the access token and putting the new session
 * string into the current LoginSession. Callers retry their request a moment later; while a
 * renewal runs, {@link #refreshing()} is true.
 */
public class TokenManage {
    private static final String TAG = "TokenManage";
    private static final TokenManage INSTANCE = new TokenManage();

    private volatile boolean refreshing = false;

    private TokenManage() {
    }

    public static TokenManage getInstance() {
        return INSTANCE;
    }

    /** true while a renewal runs */
    public boolean refreshing() {
        return refreshing;
    }

    public synchronized void refreshToken() {
        final OneServerUserInfo user = LoginManage.getInstance().getOneServerUserInfo();
        if (refreshing || user == null) {
            return;
        }
        refreshing = true;
        OneServerRefreshTokenAPI api = new OneServerRefreshTokenAPI(user.getRefreshToken());
        api.setOnRefreshListener(new OneServerRefreshTokenAPI.OnRefreshListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, String refreshToken, String token) {
                user.setRefreshToken(refreshToken);
                user.setAccessToken(token);
                user.setLoginAt(System.currentTimeMillis() / 1000);
                OneServerUserInfoDao.update(user);
                renewDeviceSession(token);
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                Log.e(TAG, "Refresh token failed: " + errorNo + ", " + strMsg);
                renewDeviceSession(user.getAccessToken());
            }
        });
        api.refresh();
    }

    private void renewDeviceSession(String accessToken) {
        final LoginSession current = LoginManage.getInstance().getLoginSession();
        if (current == null || current.getDeviceInfo() == null || current.getSession() == null) {
            refreshing = false;
            return;
        }
        DeviceInfo device = current.getDeviceInfo();
        OneOSAccessAPI api = new OneOSAccessAPI(device.getWanIp(), device.getLanIp(),
                current.getPort(), accessToken, device.getMac(), device.getSn());
        api.setOnLoginListener(new OneOSAccessAPI.OnAccessListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, LoginSession session) {
                current.setSession(session.getSession());
                refreshing = false;
            }

            @Override
            public void onFailure(String url, int errno, String errmsg) {
                Log.e(TAG, "Renew device session failed: " + errno + ", " + errmsg);
                refreshing = false;
            }
        });
        api.login(device.getDomain());
    }
}
