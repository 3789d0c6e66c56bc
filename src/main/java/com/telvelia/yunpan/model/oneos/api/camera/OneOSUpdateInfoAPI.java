/*
 * Sends an update command that changes a camera's name and description on the OneOS camera
 * endpoint, and reports the outcome to an optional listener. update fills the did, name and desc
 * into a map and posts it as JSON with the login session. It then raises onStart. The callback
 * turns a true "result" into onSuccess, and a false one into onFailure carrying the server's error
 * code and msg. Network errors and unparsable replies also go to onFailure.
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

public class OneOSUpdateInfoAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSUpdateInfoAPI.class.getSimpleName();
    /**
     * Consulted by the callbacks at response time, so a later setOnListener call changes who
     * receives this request's result.
     */
    private OnUpdateInfoListener listener;

    public OneOSUpdateInfoAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnUpdateInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Name and desc go out unchanged; nothing here rejects null or empty strings.
     */
    public void update(String did, String name, String desc) {
        Map<String, Object> params = new HashMap<>();
        // Assigns the inherited url, which both the callbacks and onStart hand back to the
        // listener.
        url = genOneOSAPIUrl("/oneapi/camera");


        params.put("cmd", "update");
        params.put("did", did);
        params.put("name", name);
        params.put("desc", desc);

        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Logged even when the listener is null.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if ( listener != null ) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String response) {
                if ( listener != null ) {
                    try {
                        JSONObject resJSON = new JSONObject(response);
                        // A reply lacking "result", or an error object lacking "code" or "msg",
                        // throws JSONException and falls into the catch.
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
                        // Parse problems surface as ERR_JSON_EXCEPTION with a localized message,
                        // not the raw exception text.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });

        // onStart fires only after postJson returns.
        if ( listener != null ) listener.onStart(url);

    }

    public interface OnUpdateInfoListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
