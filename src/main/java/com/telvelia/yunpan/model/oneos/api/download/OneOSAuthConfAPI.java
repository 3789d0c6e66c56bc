/*
 * Sends the download permission mode to the device's download auth API and reports the mode it
 * answers with; the same request both reads and sets, depending on the mode sent.
 */
package com.telvelia.yunpan.model.oneos.api.download;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSJsonListener;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who may use offline download on the device (module v1/app/download, method conf): mode "" asks,
 * "all" or "admin" sets it (administrator only, else -40003); onSuccess gets the mode now in force.
 */
public class OneOSAuthConfAPI extends OneOSBaseAPI {
    private OnAuthConfListener onListener;

    public OneOSAuthConfAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnAuthConfListener onListener) {
        this.onListener = onListener;
    }

    public void conf(String mode) {
        // The same address as the status query; the method name in the request body tells them
        // apart.
        url = genOneOSAPIUrl(OneOSAPIs.DOWNLOAD_AUTH_API);
        if (onListener != null) {
            // Called before the request is sent, on the caller's thread.
            onListener.onStart(url);
        }
        Map<String, Object> params = new HashMap<>();
        // A null mode is sent as the empty string, which asks for the current mode without
        // changing it.
        params.put("mode", mode == null ? "" : mode);
        httpUtils.postJson(url, new RequestBody("conf", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                // getString throws JSONException when the key is missing, so onSuccess is not
                // reached in that case.
                String newMode = data.getString("mode");
                if (onListener != null) {
                    onListener.onSuccess(url, newMode);
                }
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (onListener != null) {
                    onListener.onFailure(url, errorNo, msg);
                }
            }
        });
    }

    public interface OnAuthConfListener {
        void onStart(String url);

        void onSuccess(String url, String mode);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
