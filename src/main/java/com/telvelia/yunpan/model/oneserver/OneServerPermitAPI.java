/*
 * Submits an authorization code for a device to the user-center server in one POST, along with the
 * user token, the device serial and a LAN IP. auth calls onStart before the request is built. The
 * HTTP callback then maps the JSON reply to onSuccess, to the server's error code and message, or
 * to -1 when the reply cannot be read.
 */
package com.telvelia.yunpan.model.oneserver;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权码授权的调用
 */
public class OneServerPermitAPI extends OneServerBaseAPI {
    private OnRequestListener onRequestListener;
    private String token;
    private String sn;
    private String code;
    private String lanIp;
    private final static String TAG = "OneServerPermitAPI";

    private String url;

    public OneServerPermitAPI(String token, String sn, String code, String lanIp) {
        this.token = token;
        this.sn = sn;
        this.code = code;
        this.lanIp = lanIp;
    }

    public void setRequestListener(OnRequestListener listener) {
        onRequestListener = listener;
    }

    public void auth() {
        url = "https://api.nas-cloud.example/service/nas001/api/v1/auth/permit/code";
        // onStart runs synchronously inside auth, so a listener set after auth returns misses it
        // but can still receive the result.
        if (onRequestListener != null) {
            onRequestListener.onStart(url);
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("code", code);
        // The lanIp field is sent under the name lan_ip.
        params.put("lan_ip", lanIp);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (onRequestListener != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        boolean bSuccess = jo.getBoolean("result");
                        if (bSuccess) {
                            onRequestListener.onSuccess(url);
                        } else {
                            String msg = jo.getJSONObject("error").getString("msg");
                            // This local shadows the field holding the authorization code; it
                            // holds only the server's error number.
                            int code = jo.getJSONObject("error").getInt("code");
                            onRequestListener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onRequestListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onRequestListener != null) {
                    onRequestListener.onFailure(url, errorNo,strMsg);
                }
            }
        });

    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int code, String msg);
    }
}
