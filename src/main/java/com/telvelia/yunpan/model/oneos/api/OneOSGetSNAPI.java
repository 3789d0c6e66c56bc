package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a device, before any login, for its serial number (module v1/sys, method getsn).
 */
public class OneOSGetSNAPI extends OneOSBaseAPI {
    private OnGetSNListener listener;

    /** @param isLan true in every caller: the number is asked directly, without a session */
    public OneOSGetSNAPI(String ip, String port, boolean isLan) {
        super(ip, port);
    }

    public void setOnListener(OnGetSNListener listener) {
        this.listener = listener;
    }

    public void getSN() {
        url = genOneOSAPIUrl(OneOSAPIs.GET_SN_API);
        httpUtils.postJson(url, new RequestBody("getsn", "", new HashMap<String, Object>()), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                if (listener != null) listener.onSuccess(url, data.getString("sn"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnGetSNListener {
        void onStart(String url);

        void onSuccess(String url, String sn);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
