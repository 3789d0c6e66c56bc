/*
 * Sends an update_timer command that sets a camera's timing settings on the OneOS camera endpoint,
 * and reports back through an optional listener. update packs the did and five integer settings
 * into a map, posts it as JSON with the login session, and then raises onStart. In the callback, a
 * true "result" yields onSuccess. A false result yields onFailure with the server's error code and
 * msg, and transport errors and malformed JSON also yield onFailure.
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

public class OneOSUpdateTimingAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSUpdateTimingAPI.class.getSimpleName();
    /**
     * Looked up at callback time rather than when update is called; a null listener means the
     * reply is neither parsed nor reported.
     */
    private OnUpdateTimingListener listener;

    public OneOSUpdateTimingAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnUpdateTimingListener listener) {
        this.listener = listener;
    }

    /**
     * All five ints are sent as given; nothing here checks that st_time comes before end_time or
     * that type_param fits type.
     */
    public void update(String did, int type, int type_param, int st_time, int end_time, int time_switch) {
        Map<String, Object> params = new HashMap<>();
        // Sets the inherited url field that the callbacks pass back to the listener.
        url = genOneOSAPIUrl("/oneapi/camera");


        // Each parameter name below is sent exactly as the Java argument name.
        params.put("cmd", "update_timer");
        params.put("did", did);
        params.put("type", type);
        params.put("type_param", type_param);
        params.put("st_time", st_time);
        params.put("end_time", end_time);
        params.put("time_switch", time_switch);

        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Logged even when no listener is set.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if ( listener != null ) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String response) {
                if ( listener != null ) {
                    try {
                        JSONObject resJSON = new JSONObject(response);
                        // getBoolean throws when "result" is missing, and that case is handled as
                        // a JSON error in the catch.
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
                        // Any parse failure is reported with ERR_JSON_EXCEPTION and a localized
                        // message rather than the server's text.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });

        // onStart comes only after the post call has returned.
        if ( listener != null ) listener.onStart(url);

    }

    public interface OnUpdateTimingListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
