/*
 * Reads or changes whether the device takes part in the user-experience plan, and reports the
 * resulting status number. operation posts the action under method plan to the user-experience
 * URL. The reply's status goes to onSuccess.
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
 * Reads or sets the device's user-experience plan (module log, method plan).
 */
public class OneOSUserExperienceAPI extends OneOSBaseAPI {
    private OnSwitchListener listener;

    public OneOSUserExperienceAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    /** @param action -2 read, 1 agree, 0 refuse (changes: admin only) */
    public void operation(int action) {
        url = genOneOSAPIUrl(OneOSAPIs.USER_EXPERIENCE_API);
        Map<String, Object> params = new HashMap<>();
        // One action field serves both reading and changing, so a read (-2) and a change (1 or 0)
        // share one code path and one listener.
        params.put("action", action);
        httpUtils.postJson(url, new RequestBody("plan", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                // getInt throws JSONException when status is missing, so onSuccess only ever sees
                // a number the device actually sent.
                if (listener != null) listener.onSuccess(url, data.getInt("status"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        // onStart comes after the request has been handed to postJson, not before it.
        if (listener != null) listener.onStart(url);
    }

    public interface OnSwitchListener {
        void onStart(String url);

        /** @param status 1 agreed, 0 refused, -1 not decided yet */
        void onSuccess(String url, int status);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
