package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.constant.OneServerAPIs;

/**
 * Binds the Baidu account of the token to the device (sn) for the Baidu device id (gid) that the
 * NAS got when it registered the token.
 */
public class ServerBaiduBindAPI extends ServerBaiduBaseAPI {
    private final String session, sn, deviceName, osVersion;
    private OnBindListener listener;

    public interface OnBindListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBaiduBindAPI(String session, String sn, String deviceName, String osVersion) {
        this.session = session;
        this.sn = sn;
        this.deviceName = deviceName;
        this.osVersion = osVersion;
    }

    public void setOnBindListener(OnBindListener listener) {
        this.listener = listener;
    }

    public void bind(String gid, String token) {
        url = OneServerAPIs.ONE_SERVER_USER_BAIDU_BIND;
        if (listener != null) listener.onStart(url);
        cloud(true, params("token", session, "sn", sn, "name", deviceName, "version", osVersion, "gid", gid, "access_token", token), answer -> {
            if (listener != null) listener.onSuccess(url);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
