/*
 * Requests a verification code for a phone number from the OneServer service. getCaptcha posts
 * nation and phone through httpUtils. When the reply's result is true, it passes the sid from the
 * data object to OnCaptchaListener.onSuccess; otherwise onFailure receives the server's error code
 * and message, or -1 on a parse error. No start callback is made.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file 类的概述：OneServer 获取验证码 请求
 */
public class OneServerCaptchaAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerCaptchaAPI";
    private OnCaptchaListener captchaListener;

    /**
     * The constructor always replaces this initializer value with its argument, even when that
     * argument is null.
     */
    private String nation = "86";
    private String phone;

    public interface OnCaptchaListener {
        void onSuccess(String strUrl, String sid);
        void onFailure(String strUrl, int errCode, String strMsg);
    }

    public OneServerCaptchaAPI(String nation,String phone) {
        this.nation = nation;
        this.phone = phone;
    }

    public void setOnCaptchaLisener(OnCaptchaListener listener) {
        this.captchaListener = listener;
    }

    public void getCaptcha() {
        // This is a local variable, not a field; the callbacks capture it, so each call reports
        // its own endpoint.
        String url="https://api.vendor.example/service/nas001/api/v1/user/code";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("nation", nation);
        paramMap.put("phone", phone);

        httpUtils.post(url, paramMap, new OnHttpListener<String>() {

            @Override
            public void onSuccess(String strJson) {
                Log.d(TAG, "Response Data:" + strJson);
                if (captchaListener != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(strJson);
                        if (jsonObj.getBoolean("result")) {
                            // data.sid is required; if it is absent, the JSONException path
                            // reports code -1 instead of success.
                            String strSid = jsonObj.getJSONObject("data").getString("sid");
                            captchaListener.onSuccess(url, strSid);
                        } else {
                            String msg = jsonObj.getJSONObject("error").getString("msg");
                            int errCode = jsonObj.getJSONObject("error").getInt("code");
                            captchaListener.onFailure(url, errCode, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        captchaListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, int errCode, String strMsg) {
                if (captchaListener != null) {
                    captchaListener.onFailure(url, errCode, strMsg);
                }
            }

        });
    }

}
