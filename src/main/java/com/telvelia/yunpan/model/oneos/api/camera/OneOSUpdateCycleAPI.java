/*
 * Sends an update_cycle command that sets one camera's cycle value on the OneOS camera endpoint,
 * then reports the result to an optional listener. update posts a did and an integer cycle through
 * postJson with the session's RequestBody, then raises onStart. The response callback maps a true
 * "result" to onSuccess. It maps the server's error object, transport failures and malformed JSON
 * to onFailure, each with a code and message.
 */
package com.telvelia.yunpan.model.oneos.api.camera;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSUpdateCycleAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSUpdateCycleAPI.class.getSimpleName();
    /**
     * Looked up when the response arrives, not captured at call time; if it is null then, nothing
     * is parsed or reported.
     */
    private OnUpdateCycleListener listener;

    public OneOSUpdateCycleAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnUpdateCycleListener listener) {
        this.listener = listener;
    }

    /**
     * The cycle is sent as the int given, with no range check on this side.
     */
    public void update(String did, int cycle) {
        Map<String, Object> params = new HashMap<>();
        // Sets the shared url field that the callbacks later pass to the listener.
        url = genOneOSAPIUrl("/oneapi/camera");


        params.put("cmd", "update_cycle");
        params.put("did", did);
        params.put("cycle", cycle);

        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Logging happens whether or not a listener exists.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if ( listener != null ) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String response) {
                if ( listener != null ) {
                    try {
                        JSONObject resJSON = new JSONObject(response);
                        // getBoolean throws if "result" is absent, so a reply without it is
                        // handled as a JSON error.
                        if ( resJSON.getBoolean("result")) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject error = resJSON.getJSONObject("error");
                            int code = error.getInt("code");
                            String errorMessage = error.getString("msg");
                            listener.onFailure(url, code, errorMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any parse failure is reported with the fixed ERR_JSON_EXCEPTION code and
                        // a localized string in place of the server's message.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });

        // Raised only after the post call has returned.
        if ( listener != null ) listener.onStart(url);

    }

    public interface OnUpdateCycleListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
