package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a device, before any login, for its MAC address and LAN IP (module net, method getmac).
 */
public class OneOSGetMacAPI extends OneOSBaseAPI {
    private OnGetMacListener listener;

    /** @param isLan true in every caller: the address is asked directly, without a session */
    public OneOSGetMacAPI(String ip, String port, boolean isLan) {
        super(ip, port);
    }

    public void setOnGetMacListener(OnGetMacListener listener) {
        this.listener = listener;
    }

    public void getMac() {
        url = genOneOSAPIUrl(OneOSAPIs.NET_GET_MAC);
        httpUtils.postJson(url, new RequestBody("getmac", "", new HashMap<String, Object>()), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                if (listener != null) listener.onSuccess(url, data.getString("mac"), data.getString("ip"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnGetMacListener {
        void onStart(String url);

        /** @param ip the device's LAN IP */
        void onSuccess(String url, String mac, String ip);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
