/*
 * Sends one command to the device's file database and reports back through one listener, which
 * must be set before the call. action builds the system URL and posts the command under method
 * mysql. The reply's status number goes to onSuccess, and errors go to onFailure.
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
 * Checks or rebuilds the device's file database (module sys, method mysql).
 */
public class OneOSMysqlAPI extends OneOSBaseAPI {
    private OnMysqlListener listener;

    public OneOSMysqlAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnMysqlListener listener) {
        this.listener = listener;
    }

    /** @param cmd "status" or "rebuild" */
    public void action(String cmd) {
        // The URL is kept in the inherited url field, and the callbacks read that field when they
        // run to tell the listener which request answered.
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", cmd);
        httpUtils.postJson(url, new RequestBody("mysql", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                // getInt, unlike optInt, throws JSONException when status is missing or not a
                // number, and onData passes that exception on to OneOSJsonListener rather than
                // reporting a default.
                if (listener != null) listener.onSuccess(url, data.getInt("status"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        // onStart is called only after the request has been handed to postJson.
        if (listener != null) listener.onStart(url);
    }

    public interface OnMysqlListener {
        void onStart(String url);

        /** @param status 0 sound, -1 or -2 out of step with the disk, 1 rebuilt */
        void onSuccess(String url, int status);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
