package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the disk standby state, or sends the disks to standby or wakes them (module sys, method
 * standby). In standby the device refuses file calls with -40012.
 */
public class OneOSStandbyAPI extends OneOSBaseAPI {
    private OnStandbyListener listener;

    public OneOSStandbyAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnStandbyListener listener) {
        this.listener = listener;
    }

    /** @param cmd "state", "standby" or "active" */
    public void operate(String cmd) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", cmd);
        httpUtils.postJson(url, new RequestBody("standby", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                if (listener != null) listener.onSuccess(url, data.getBoolean("standby"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnStandbyListener {
        void onStart(String url);

        /** @param standby the state after the command */
        void onSuccess(String url, boolean standby);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
