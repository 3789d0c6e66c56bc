/*
 * Asks the device whether newer firmware exists and gives the listener a flag plus, when there is
 * an update, its decoded details. getVersion posts an empty parameter map under method newversion.
 * The reply's upgrade flag decides whether the whole reply is decoded.
 */
package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.upgrade.DeviceVersionInfo;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the device whether a newer firmware is available (module sys, method newversion).
 */
public class OneOSNewVersionAPI extends OneOSBaseAPI {
    private OnVersionListener listener;

    public OneOSNewVersionAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnSystemListener(OnVersionListener listener) {
        this.listener = listener;
    }

    public void getVersion() {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        httpUtils.postJson(url, new RequestBody("newversion", session, new HashMap<String, Object>()), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                // optBoolean yields false when upgrade is missing, so a reply without that key
                // counts as no update.
                boolean upgrade = data.optBoolean("upgrade");
                // The entire reply object, not a sub-object, is decoded into DeviceVersionInfo.
                // For {"upgrade":false} nothing is decoded, and onSuccess gets (url, false, null).
                DeviceVersionInfo info = upgrade
                        ? GsonUtils.<DeviceVersionInfo>decodeJSON(data.toString(), DeviceVersionInfo.class) : null;
                if (listener != null) listener.onSuccess(url, upgrade, info);
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        // onStart is called only after the request has been handed to postJson.
        if (listener != null) listener.onStart(url);
    }

    public interface OnVersionListener {
        void onStart(String url);

        /** @param info the new firmware; null when there is none */
        void onSuccess(String url, boolean hasNewVersion, DeviceVersionInfo info);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
