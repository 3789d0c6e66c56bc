package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Powers the device off or reboots it (module sys, method power; admin only). All sessions end.
 */
public class OneOSPowerAPI extends OneOSBaseAPI {
    private OnPowerListener listener;

    public OneOSPowerAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnPowerListener(OnPowerListener listener) {
        this.listener = listener;
    }

    /** @param isPowerOff true powers off, false reboots */
    public void power(final boolean isPowerOff) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", isPowerOff ? "poweroff" : "reboot");
        httpUtils.postJson(url, new RequestBody("power", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                if (listener != null) listener.onSuccess(url, isPowerOff);
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnPowerListener {
        void onStart(String url);

        /** @param isPowerOff what was asked: true power off, false reboot */
        void onSuccess(String url, boolean isPowerOff);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
