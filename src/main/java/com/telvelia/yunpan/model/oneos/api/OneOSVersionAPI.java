/*
 * Reads a device's firmware version from its address alone, before any login. query sends a GET
 * rather than a JSON post, so no RequestBody or session is involved. The reply's version text and
 * number are wrapped in a OneOSInfo.
 */
package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.oneos.OneOSInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a device's firmware version (GET /ver.json, no session needed).
 */
public class OneOSVersionAPI extends OneOSBaseAPI {
    private OnSystemVersionListener listener;

    /** @param isLan true in every caller: the version is asked directly, without a session */
    public OneOSVersionAPI(String ip, String port, boolean isLan) {
        // isLan is neither passed on nor stored; only ip and port reach the base class.
        super(ip, port);
    }

    public void setOnSystemVersionListener(OnSystemVersionListener listener) {
        this.listener = listener;
    }

    public void query() {
        url = genOneOSAPIUrl(OneOSAPIs.GET_VERSION);
        httpUtils.get(url, new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                // getString and getInt throw JSONException when version or verno is missing, so a
                // partial reply never produces a OneOSInfo.
                OneOSInfo info = new OneOSInfo(data.getString("version"), data.getInt("verno"));
                if (listener != null) listener.onSuccess(url, info);
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnSystemVersionListener {
        void onStart(String url);

        void onSuccess(String url, OneOSInfo oneOSInfo);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
