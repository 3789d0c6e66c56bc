/*
 * Redeems an invite code for the account behind a token on the OneServer service. join posts token
 * and code and reports onSuccess when the reply's result is true. Otherwise it reports onFailure
 * with the server's error code and message, or -1 when the reply cannot be parsed. onStart is
 * called after the request has been handed to httpUtils.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerCodeJoinAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerCodeJoinAPI";

    private String token;
    private String code;
    /**
     * Hides the url field of OneServerBaseAPI; join assigns it, and the callbacks report it.
     */
    private String url;

    private OnJoinListener onJoinListener;

    public interface OnJoinListener {
        void onSuccess(String strUrl);
        void onStart(String strUrl);
        void onFailure(String strUrl, int errCode, String strMsg);
    }

    public OneServerCodeJoinAPI(String token, String code) {
        this.token = token;
        this.code = code;
    }

    public void setJoinListener(OnJoinListener listener) {
        this.onJoinListener = listener;
    }

    public void join() {
        url = "https://api.vendor.example/service/nas001/api/v1/user/invite/code/join";
        Map<String, String> paramMap = new HashMap();
        paramMap.put("token", token);
        paramMap.put("code", code);
        httpUtils.post(url, paramMap, new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable throwable,int errCode, String strMsg) {
                if (onJoinListener != null) {
                    onJoinListener.onFailure(url, errCode, strMsg);
                }
            }

            @Override
            public void onSuccess(String result) {
                if (onJoinListener != null) {
                    // The reply is logged only when a listener is set, since all of the handling
                    // sits inside this check.
                    Log.d(TAG, "onSuccess: result =" + result);
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // A reply without result, or a false result whose error block lacks msg or
                        // code, goes to the catch and becomes code -1.
                        if (jsonObj.getBoolean("result")) {
                            onJoinListener.onSuccess(url);
                        } else {
                            String msg = jsonObj.getJSONObject("error").getString("msg");
                            int errCode = jsonObj.getJSONObject("error").getInt("code");
                            onJoinListener.onFailure(url, errCode, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onJoinListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }
        });

        if(onJoinListener != null) {
            onJoinListener.onStart(url);
        }
    }
}
