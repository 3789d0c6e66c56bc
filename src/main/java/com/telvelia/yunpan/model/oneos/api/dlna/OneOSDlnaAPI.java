/*
 * Sends one command string to the DLNA service and reports only whether the device accepted it.
 * cmd calls onStart, then posts the command under method cmd to the DLNA URL. The reply's body is
 * never read.
 */
package com.telvelia.yunpan.model.oneos.api.dlna;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSJsonListener;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Commands to the DLNA service (module v1/app/dlna, method cmd): "rescan" reads the scan paths
 * again (administrator only).
 */
public class OneOSDlnaAPI extends OneOSBaseAPI {
    private OnListFileListener listener;

    public OneOSDlnaAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnListFileListener listener) {
        this.listener = listener;
    }

    public void cmd(String cmd) {
        url = genOneOSAPIUrl(OneOSAPIs.DLNA_API);
        if (listener != null) listener.onStart(url);
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", cmd);
        // The method name and the parameter key are both cmd; the caller's string, such as rescan,
        // is the parameter value.
        httpUtils.postJson(url, new RequestBody("cmd", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                // Reaching onData counts as success, and nothing from the reply is passed on.
                if (listener != null) listener.onSuccess(url);
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
    }

    public interface OnListFileListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
