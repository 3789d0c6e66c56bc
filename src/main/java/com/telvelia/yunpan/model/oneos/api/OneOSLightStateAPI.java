/*
 * Sends one LED command to the device with the login session and reports whether the LED is on
 * afterwards. The caller sets a listener and then calls manage. Answers pass through
 * OneOSJsonListener, which turns a device error, a transport failure or unreadable JSON into
 * onFailure.
 */
package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads or switches the device's LED (module v1/sys, method led).
 */
public class OneOSLightStateAPI extends OneOSBaseAPI {
    private OnLedStateListener listener;

    public OneOSLightStateAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnLedStateListener listener) {
        this.listener = listener;
    }

    /** @param cmd "state", "on" or "off" (switching: admin only) */
    public void manage(String cmd) {
        url = genOneOSAPIUrl(OneOSAPIs.LED_MANAGE_API);
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", cmd);
        httpUtils.postJson(url, new RequestBody("led", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                // getBoolean throws when "on" is missing; OneOSJsonListener catches that and
                // reports it through onError as ERR_JSON_EXCEPTION, so an answer without the flag
                // arrives as a failure, not a success.
                if (listener != null) listener.onSuccess(url, data.getBoolean("on"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnLedStateListener {
        void onStart(String url);

        void onSuccess(String url, boolean on);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
