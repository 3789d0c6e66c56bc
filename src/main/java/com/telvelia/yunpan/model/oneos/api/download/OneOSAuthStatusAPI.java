/*
 * Posts a status query with an empty parameter map to the download auth API and hands the numeric
 * status from the answer to the listener; onStart fires before the request, onFailure on a device
 * or network error.
 */
package com.telvelia.yunpan.model.oneos.api.download;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSJsonListener;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the signed-in user may use offline download (module v1/app/download, method status):
 * status 1 = yes (the administrator, or everyone when the device allows all users), 0 = no.
 */
public class OneOSAuthStatusAPI extends OneOSBaseAPI {
    private OnGetAuthStatusListener onListener;

    public OneOSAuthStatusAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnGetAuthStatusListener onListener) {
        this.onListener = onListener;
    }

    public void getAuth() {
        url = genOneOSAPIUrl(OneOSAPIs.DOWNLOAD_AUTH_API);
        if (onListener != null) {
            onListener.onStart(url);
        }
        // An empty map is passed because the query needs no arguments besides the method and
        // session.
        httpUtils.postJson(url, new RequestBody("status", session, new HashMap<String, Object>()), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                // getInt throws JSONException when status is missing or not a number, so onSuccess
                // is skipped then; a numeric string such as "1" is still read as 1.
                int status = data.getInt("status");
                if (onListener != null) {
                    onListener.onSuccess(url, status);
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

    public interface OnGetAuthStatusListener {
        void onStart(String url);

        void onSuccess(String url, int status);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
