/*
 * Resets a forgotten password: foregetPwd posts sid, the new password and the verification code to
 * the server, then reports the outcome to OnForegetPwdListener. A JSON reply with result true
 * calls onSuccess and false forwards error.code and error.msg. A reply that cannot be parsed, or
 * lacks those keys, yields code -1 with the parser's message, and transport failures pass through
 * unchanged.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerForegetPwdAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerForegetPwdAPI";

    private String sid;
    private String password;
    private String code;

    /**
     * url is kept in a field so the later callbacks report the endpoint that was posted to.
     */
    private String url;
    private OnForegetPwdListener foregetPwdListener;

    public OneServerForegetPwdAPI(String sid, String password, String code) {
        this.sid = sid;
        this.password = password;
        this.code = code;
    }

    public void setOnForegetPwdListener(OnForegetPwdListener onForegetPwdListener) {
        foregetPwdListener = onForegetPwdListener;
    }

    public void foregetPwd() {
        url = "https://api.nas.example/service/nas001/api/v1/user/forget/passwd";
        Map<String, String> params = new HashMap<>();
        params.put("sid", sid);
        // The password is sent under the key new_password.
        params.put("new_password", password);
        params.put("code", code);
        httpUtils.post(url, params, new OnHttpListener<String>() {
                    @Override
                    public void onSuccess(String data) {
                        // With no listener set, the reply is neither parsed nor logged.
                        if (foregetPwdListener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                boolean result = jsonObject.getBoolean("result");
                                Log.d(TAG, "result = " + data);
                                if (result) {
                                    foregetPwdListener.onSuccess(url);
                                } else {
                                    String msg = jsonObject.getJSONObject("error").getString("msg");
                                    // This local holds the server's error code and shadows the
                                    // verification-code field only inside this block; the field
                                    // itself keeps its value.
                                    int code = jsonObject.getJSONObject("error").getInt("code");
                                    foregetPwdListener.onFailure(url, code, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                foregetPwdListener.onFailure(url, -1, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        if (foregetPwdListener != null) {
                            foregetPwdListener.onFailure(url, errorNo, strMsg);
                        }
                    }
                });
    }

    /**
     * foregetPwd does not call onStart.
     */
    public interface OnForegetPwdListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
