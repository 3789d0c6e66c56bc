/*
 * Trades the given token for a new access and refresh token pair at the user-center server.
 * refresh calls onStart, posts the token, and on a successful reply saves the access-token
 * lifetime through SharedPreferencesHelper before handing both new tokens to the listener. Nothing
 * else is persisted here, so storing the tokens is up to the listener.
 */
package com.telvelia.yunpan.model.oneserver;

import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用用户中心服务器的刷新令牌接口
 */
public class OneServerRefreshTokenAPI extends OneServerBaseAPI {
    private OnRefreshListener listener;
    private String token;
    private final static String TAG = "OneServerRefreshTokenAPI";

    private String url;

    public OneServerRefreshTokenAPI(String token) {
        this.token = token;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }


    public void refresh() {
        url = "https://api.nas-cloud.example/service/nas001/api/v1/user/refresh/token";
        if (listener != null) {
            listener.onStart(url);
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        boolean bSuccess = jo.getBoolean("result");
                        if (bSuccess) {
                            String refreshToken = jo.getJSONObject("data").getString("refresh_token");
                            // This local shadows the token field: it holds the new access token,
                            // while the field still holds the one that was sent.
                            String token = jo.getJSONObject("data").getString("access_token");

                            // at_expires_in is stored in seconds, the unit its readers use. Without
                            // the key, the value stored earlier stays.
                            if (jo.getJSONObject("data").has("at_expires_in")) {
                                // This write happens before onSuccess, so a listener reading the
                                // stored lifetime already sees the new value.
                                SharedPreferencesHelper.put("accessTokenExpires", jo.getJSONObject("data").getLong("at_expires_in"));
                            }
                            // The refresh token is passed before the access token, and both are
                            // strings, so a call site that swaps them still compiles.
                            listener.onSuccess(url, refreshToken, token);
                        } else {
                            String msg = jo.getJSONObject("error").getString("msg");
                            int code = jo.getJSONObject("error").getInt("code");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A non-numeric at_expires_in also lands here, because getLong throws
                        // before anything has been stored.
                        listener.onFailure(url, -1, e.getMessage());
                    }
                }
            }


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });

    }

    public interface OnRefreshListener {
        void onStart(String url);

        void onSuccess(String url, String refreshToken, String token);

        void onFailure(String url, int errorNo, String strMsg);

    }
}
