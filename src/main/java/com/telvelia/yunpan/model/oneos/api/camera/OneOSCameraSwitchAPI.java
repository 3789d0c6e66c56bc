/*
 * Posts a switch command to /oneapi/camera carrying a camera id and an integer record_switch
 * value, and relays the result to an OnSwitchListener. setOnListener must be called before
 * operation for any callback to arrive. operation posts the request and then fires onStart. The
 * HTTP callback maps the JSON reply to onSuccess, or to onFailure with the server's or the
 * transport's error code.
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

public class OneOSCameraSwitchAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSCameraSwitchAPI.class.getSimpleName();
    private OnSwitchListener listener;

    public OneOSCameraSwitchAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * record_switch is sent exactly as given, with no range check here, so any int reaches the
     * server.
     */
    public void operation(String did, int record_switch) {
        Map<String, Object> params = new HashMap<>();
        url = genOneOSAPIUrl("/oneapi/camera");
        params.put("cmd", "switch");
        params.put("did", did);
        params.put("record_switch", record_switch);
        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (null != listener) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String s) {
                // With no listener set, the reply is not even parsed. result true calls onSuccess.
                // result false reads error.code and error.msg into onFailure. Malformed or
                // incomplete JSON reports ERR_JSON_EXCEPTION with the localized message taken from
                // context resources.
                if (null != listener) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        // onStart is called after postJson returns rather than before the request is built.
        if (null != listener) listener.onStart(url);
    }

    public interface OnSwitchListener {
        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);

        void onStart(String url);
    }
}
