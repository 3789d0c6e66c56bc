/*
 * Fetches the days that have photos and hands them to the listener as plain strings. list posts an
 * empty parameter map under method timeline. This listener has no onStart, only onSuccess or
 * onFailure.
 */
package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The days that have photos, newest first, as "yyyyMMdd" (module file, method timeline).
 */
public class OneOSTimelineAPI extends OneOSBaseAPI {
    private OnTimelineListListener listener;

    public OneOSTimelineAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnTimelineListListener listener) {
        this.listener = listener;
    }

    public void list() {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        httpUtils.postJson(url, new RequestBody("timeline", session, new HashMap<String, Object>()), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                // getJSONArray throws JSONException when times is absent, so a reply without it
                // stops before onSuccess. An empty array gives an empty list.
                JSONArray times = data.getJSONArray("times");
                List<String> list = new ArrayList<>();
                // Strings are copied in the order the device sent them, so the device's
                // newest-first order is kept.
                for (int i = 0; i < times.length(); i++) {
                    list.add(times.getString(i));
                }
                if (listener != null) listener.onSuccess(url, list);
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
    }

    public interface OnTimelineListListener {
        void onSuccess(String url, List<String> times);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
