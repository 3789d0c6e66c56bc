/*
 * Posts the camera folder list request with the login session and parses the answer here, not
 * through OneOSJsonListener. Callers set a listener and call list. onStart is reported once the
 * request has been handed to httpUtils, and a result then reaches onSuccess or onFailure.
 */
package com.telvelia.yunpan.model.oneos.api;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the indirect cameras: NAS folders that cameras record into by themselves
 * (camera API, method "dir", cmd "list"), as [{"name": folder name, "path": "/sata/..."}].
 */
public class OneOSListCameraAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSListCameraAPI.class.getSimpleName();
    private OnListCameraListener listener;

    public OneOSListCameraAPI(LoginSession session) {
        super(session);
    }

    public void setListener(OnListCameraListener listener) {
        this.listener = listener;
    }

    public void list() {
        url = genOneOSAPIUrl(OneOSAPIs.CAMERA_API);
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "list");
        httpUtils.postJson(url, new RequestBody("dir", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                // The failure number comes from the base class's parseFailure, given the throwable
                // and the transport's own number; the message is passed on unchanged.
                if (null != listener) listener.onFailure(url, parseFailure(e, errorNo), strMsg);
            }

            @Override
            public void onSuccess(String s) {
                // Without a listener the body is not parsed at all.
                if (null != listener) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getBoolean("result")) {
                            // Unlike OneOSJsonListener, a missing or non-array "data" is not
                            // replaced by an empty value: getJSONArray throws, and the catch below
                            // reports it as a JSON error.
                            listener.onSuccess(url, jsonObject.getJSONArray("data"));
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any parse problem ends here with ERR_JSON_EXCEPTION and the app's
                        // localized message, including an absent "result", "error", "code" or
                        // "msg".
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        if (null != listener) listener.onStart(url);
    }

    public interface OnListCameraListener {
        void onStart(String url);

        void onSuccess(String url, JSONArray cameras);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
