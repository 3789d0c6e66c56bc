/*
 * Binds a device, identified by its serial number, to the account behind an access token on the
 * OneServer service. bind reports onStart first and then posts token and sn through httpUtils. A
 * reply whose result is true becomes onSuccess; otherwise onFailure receives the server's error
 * code and message.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file 类的概述：OneServer  绑定设备 请求
 */
public class OneServerBindAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerBindAPI";
    private OnBindListener onBindListener;
    private String accessToken;
    private String sn;
    private String deviceName;
    /**
     * Hides the url field of OneServerBaseAPI; bind assigns it, and every callback passes it on.
     */
    private String url;

    public interface OnBindListener {
        public void onStart(String strUrl);
        public void onSuccess(String strUrl);
        public void onFailure(String strUrl, int errCode, String strMsg);
    }

    public OneServerBindAPI(String accessToken, String sn, String deviceName) {
        this.accessToken = accessToken;
        this.sn = sn;
        this.deviceName = deviceName;
    }

    public void setOnBindListener(OnBindListener listener) {
        this.onBindListener = listener;
    }

    public void bind() {
        url = "https://api.vendor.example/service/nas001/api/v1/user/bind";
        // Here onStart is called before the request is sent, so listeners see it ahead of any
        // result.
        if (onBindListener != null) onBindListener.onStart(url);

        // params
        Map<String, String> params = new HashMap();
        params.put("token", accessToken);
        params.put("sn", sn);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable throwable,int errCode, String strMsg) {
                if (onBindListener != null) onBindListener.onFailure(url, errCode, strMsg);
            }

            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                if (onBindListener != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);

                        // A reply with result true needs no data. A missing result field or a
                        // malformed error block is caught below and reported with code -1.
                        if (jsonObj.getBoolean("result")) {
                            onBindListener.onSuccess(url);
                        } else {
                            String msg = jsonObj.getJSONObject("error").getString("msg");
                            int errCode = jsonObj.getJSONObject("error").getInt("code");
                            onBindListener.onFailure(url, errCode, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onBindListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }
        });
    }
}
