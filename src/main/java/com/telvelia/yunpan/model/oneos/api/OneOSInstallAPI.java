package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Has the device fetch and install the firmware at url, as offered by OneOSNewVersionAPI (module
 * sys, method install; administrator only). Progress comes later on the event channel:
 * {channel "sys", name "upgrade", action "download" | "install", percent (-1 failed)}.
 */
public class OneOSInstallAPI extends OneOSBaseAPI {
    private OnSystemInstallListener listener;

    public OneOSInstallAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnSystemInstallListener(OnSystemInstallListener listener) {
        this.listener = listener;
    }

    public void install(String firmwareUrl) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        if (listener != null) listener.onStart(url);
        Map<String, Object> params = new HashMap<>();
        params.put("url", firmwareUrl);
        httpUtils.postJson(url, new RequestBody("install", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                if (listener != null) listener.onSuccess(url, data.optBoolean("started"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
    }

    public interface OnSystemInstallListener {
        void onStart(String url);

        /** @param started false when an install was already running (its events go on) */
        void onSuccess(String url, boolean started);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
