/*
 * Checks a camera PIN for a device id against the OneServer service, using the current login.
 * Unlike the other OneServer requests, this class extends OneOSBaseAPI, so url, httpUtils, the
 * session token and context all come from that base class, which is built from a LoginSession.
 * check posts did, pin and token; a true result maps to onSuccess, and a false one to onFailure
 * with the server's code and message.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerCheckPinAPI extends OneOSBaseAPI {
    private static final String TAG = "OneServerCheckPinAPI";
    private OnCheckPinListener listener;

    public interface OnCheckPinListener {
        void onStart(String url);
        void onSuccess(String strUrl);
        void onFailure(String strUrl, int errCode, String strMsg);
    }

    public OneServerCheckPinAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnCheckPinListener listener) {
        this.listener = listener;
    }

    public void check(String did, String pin) {
        Map<String, String> paramMap = new HashMap();
        url = "https://api.vendor.example/service/nas001/api/v1/user/mi/camera/check/pin";
        paramMap.put("did", did);
        paramMap.put("pin", pin);
        // The token sent is the inherited session value, not a constructor argument, so it
        // reflects the LoginSession this instance was built with.
        paramMap.put("token", session);
        httpUtils.post(url, paramMap, new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable throwable, int error, String strMsg) {
                Log.e(TAG,"Response Data: " + error + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(url, error, strMsg);
                }
            }

            @Override
            public void onSuccess(String strData) {
                if (listener != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(strData);
                        if (jsonObj.getBoolean("result")) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject error = jsonObj.getJSONObject("error");
                            int errCode = error.getInt("code");
                            String strMsg = error.getString("msg");
                            listener.onFailure(url, errCode, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse failures report HttpErrorNo.ERR_JSON_EXCEPTION with a message from
                        // context resources, unlike the -1 and exception text used by the
                        // OneServerBaseAPI requests.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });

        if (listener != null) {
            // onStart fires only after post returns, so it comes before the result only if replies
            // are delivered asynchronously.
            listener.onStart(url);
        }
    }
}
