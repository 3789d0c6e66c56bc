/*
 * Sets the space value for one camera through an update_space command on the OneOS camera
 * endpoint, and tells an optional listener how it went. update posts the did and integer space as
 * JSON inside a session RequestBody, then raises onStart. The callback maps a true "result" to
 * onSuccess. A false result becomes onFailure with the server's error code and msg. Transport
 * failures and broken JSON also end in onFailure.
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

public class OneOSUpdateSpaceAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSUpdateSpaceAPI.class.getSimpleName();
    /**
     * Read when a callback fires, so clearing it before the reply arrives silences the result, and
     * the response then goes unparsed.
     */
    private OnUpdateSpaceListener listener;

    public OneOSUpdateSpaceAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnUpdateSpaceListener listener) {
        this.listener = listener;
    }

    /**
     * The space is passed through as the int given, with no bounds check on this side.
     */
    public void update(String did, int space) {
        Map<String, Object> params = new HashMap<>();
        // Updates the shared url field, reported later by every listener callback.
        url = genOneOSAPIUrl("/oneapi/camera");


        params.put("cmd", "update_space");
        params.put("did", did);
        params.put("space", space);

        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Written to the log regardless of the listener.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if ( listener != null ) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String response) {
                if ( listener != null ) {
                    try {
                        JSONObject resJSON = new JSONObject(response);
                        // A missing "result" key makes getBoolean throw, routing the reply to the
                        // JSON error branch.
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
                        // Every JSONException is collapsed into the single ERR_JSON_EXCEPTION code
                        // with a localized message.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });

        // Raised only after postJson has returned.
        if ( listener != null ) listener.onStart(url);

    }

    public interface OnUpdateSpaceListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
