/*
 * Looks up the name tied to an auth code on the OneServer service. getCodeInfo draws a random
 * value and signs it with VerifyUtils, then appends code, random and sign as a GET query string to
 * the endpoint. On reply it passes data.name to OnGetCodeInfoListener.onSuccess, or passes the
 * error block to onFailure. Unlike the code-generation request, it makes no start callback.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file 类的概述：OneServer  获取auth code信息 请求
 */
public class OneServerAuthInfoAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerAuthInfoAPI";
    private OnGetCodeInfoListener onGetCodeInfoListener;

    private String code;
    /**
     * Hides the url field of OneServerBaseAPI; it holds the endpoint without the query string, and
     * that bare endpoint is what listeners receive.
     */
    private String url;

    private String token;

    public interface OnGetCodeInfoListener {
        void onSuccess(String strUrl, String strName) throws JSONException;
        void onFailure(String strUrl, int errCode, String strMsg);
    }

    public void setOnGetCodeInfoListener(OnGetCodeInfoListener listener) {onGetCodeInfoListener = listener; }

    public OneServerAuthInfoAPI(String token, String code) {
        this.token = token;
        this.code = code;
    }

    public void getCodeInfo() {
        url = "https://api.vendor.example/service/nas001/api/v1/auth/code";
        String random = String.valueOf(VerifyUtils.random(100000, 999999));
        String sign = VerifyUtils.sign(random);
        // Values are inserted as they are, so code is expected to contain only characters valid in
        // a query string; for example, code ABC12 yields ...?code=ABC12&random=<n>&sign=<s>.
        String requestUrl = url + "?" + "code" + "=" + code
                + "&" + "random" + "=" + random
                + "&" + "sign" + "=" + sign;
        httpUtils.get(requestUrl,new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable throwable, int errCode, String strMsg) {
                Log.d(TAG, "onFailure: strMsg = " + strMsg);
                if (onGetCodeInfoListener != null) onGetCodeInfoListener.onFailure(url, errCode, strMsg);
            }

            @Override
            public void onSuccess(String strJson) {
                Log.d(TAG, "result = " + strJson);
                if (onGetCodeInfoListener != null) {
                    // The listener's onSuccess may itself throw JSONException; that lands in the
                    // catch below, which reports a failure.
                    try {
                        JSONObject jsonObj = new JSONObject(strJson);
                        // A false result sends error.msg and error.code to onFailure. A true
                        // result without data.name throws and becomes a failure with code -1.
                        if (jsonObj.getBoolean("result")) {
                            JSONObject data = jsonObj.getJSONObject("data");
                            String name = data.getString("name");
                            onGetCodeInfoListener.onSuccess(url, name);
                        } else {
                            String msg = jsonObj.getJSONObject("error").getString("msg");
                            int errCode = jsonObj.getJSONObject("error").getInt("code");
                            onGetCodeInfoListener.onFailure(url, errCode, msg);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "onSuccess: JSONException e = " + e);
                        e.printStackTrace();
                        onGetCodeInfoListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }
        });
    }
}
