/*
 * Asks the OneOS camera endpoint to remove one camera, identified by its device id, and reports
 * the outcome to an optional listener. remove builds the parameter map, posts it as JSON wrapped
 * in a RequestBody with the login session, and then raises onStart. The HTTP callback sends
 * transport errors to onFailure. A true "result" goes to onSuccess, a false one to onFailure with
 * the server's code and msg, and unreadable JSON to onFailure as a parse error.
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

public class OneOSRemoveCameraAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSRemoveCameraAPI.class.getSimpleName();
    /**
     * Read each time a callback runs, so setting or clearing it after remove still decides who
     * hears the result; while it is null the response body is not even parsed.
     */
    private OnRemoveCameraListener listener;

    public OneOSRemoveCameraAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnRemoveCameraListener listener) {
        this.listener = listener;
    }

    /**
     * The did is put into the map exactly as passed, with no check for null or empty values.
     */
    public void remove(String did) {
        Map<String, Object> params = new HashMap<>();
        // Writes the inherited url field, and the callbacks report that field's value when they
        // run rather than a copy taken here.
        url = genOneOSAPIUrl("/oneapi/camera");


        params.put("cmd", "remove");
        params.put("did", did);

        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Logged even when no listener is set, so transport failures still leave a trace.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if ( listener != null ) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String response) {
                if ( listener != null ) {
                    try {
                        JSONObject resJSON = new JSONObject(response);
                        // A missing "result" key throws JSONException and ends in the catch below,
                        // as does an error object without "code" or "msg".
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
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });

        // onStart is raised only after postJson has returned, not before the request is handed
        // over.
        if ( listener != null ) listener.onStart(url);

    }

    public interface OnRemoveCameraListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
