/*
 * Reads or sets Samba guest access and reports the flag that results. conf posts the value under
 * method guest to the Samba URL, and the reply's guest boolean goes to onSuccess.
 */
package com.telvelia.yunpan.model.oneos.api.app;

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
 * Samba guest access (module v1/app/samba, method guest): conf "" reads it, "yes" / "no" sets it
 * (administrator only); onSuccess gets the state now in force.
 */
public class OneOSSambaGuestAPI extends OneOSBaseAPI {
    private OnRequestListener listener;

    public OneOSSambaGuestAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public void conf(String conf) {
        url = genOneOSAPIUrl(OneOSAPIs.SAMBA_API);
        // onStart precedes building and posting the request, so it comes before onSuccess or
        // onFailure.
        if (listener != null) listener.onStart(url);
        Map<String, Object> params = new HashMap<>();
        // A null conf is sent as the empty string, which makes the call a read. For example,
        // conf(null) and conf("") send the same request.
        params.put("conf", conf == null ? "" : conf);
        httpUtils.postJson(url, new RequestBody("guest", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                // getBoolean throws JSONException when guest is missing, so onSuccess is skipped
                // rather than reporting false.
                if (listener != null) listener.onSuccess(url, data.getBoolean("guest"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, boolean guest);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
