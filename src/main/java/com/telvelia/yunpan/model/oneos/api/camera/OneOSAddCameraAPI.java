/*
 * Posts an add command for one camera to the device's /oneapi/camera endpoint and reports the
 * outcome through OnAddCameraListener. The caller registers a listener with setOnListener and then
 * calls add. add builds the parameter map, posts it with the session, and fires onStart once
 * postJson returns. The HTTP callback later turns the JSON reply into onSuccess or onFailure.
 * Without a listener the request is still sent, but nothing is reported back.
 */
package com.telvelia.yunpan.model.oneos.api.camera;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSAddCameraAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSAddCameraAPI.class.getSimpleName();
    private OnAddCameraListener listener;

    public OneOSAddCameraAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnAddCameraListener listener) {
        this.listener = listener;
    }

    /**
     * When EmptyUtils treats pin_code as empty, a pin code of "1234" is sent in its place. desc is
     * added only when path is non-empty. space and cycle are fixed at 500 and 7 on every call, so
     * a caller cannot change them through this method.
     */
    public void add(String did, String pin_code, String name, String path, String model,int onlineState) {
        Map<String, Object> params = new HashMap<>();
        // url is an inherited field that is reassigned on each call, and the callbacks read it
        // only when they run.
        url = genOneOSAPIUrl("/oneapi/camera");
        params.put("cmd", "add");
        params.put("did", did);
        params.put("name", name);
        params.put("model", model);
        params.put("space", 500);
        params.put("cycle", 7);
        params.put("online", onlineState);
        if (!EmptyUtils.isEmpty(pin_code)) {
            params.put("pin_code",pin_code);
        } else {
            params.put("pin_code","1234");
        }
        if (!EmptyUtils.isEmpty(path)) {
            params.put("desc", path);
        }

        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (null != listener) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String s) {
                if (null != listener) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // If result is missing, or if it is false and the reply has no error
                        // object with code and msg, a JSONException is thrown and the call ends in
                        // the ERR_JSON_EXCEPTION failure below.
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
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        // onStart fires only after postJson has returned, so the request has already been handed
        // off when it is called.
        if (null != listener) listener.onStart(url);
    }

    public interface OnAddCameraListener {
        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);

        void onStart(String url);
    }
}
