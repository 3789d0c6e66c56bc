/*
 * Exchanges an OAuth authorization code for a Baidu access token with a direct GET to Baidu's
 * token endpoint. It bypasses cloud() and baidu() because this answer has neither the cloud's
 * envelope nor an errno field. The code is fixed at construction, and getToken() reports start,
 * then either the token or a failure, to the listener.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trades the code of Baidu's OAuth page for an access token. The redirect uri is the one the
 * authorize urls of the Baidu screens give, as Baidu requires.
 */
public class ServerBDGetTokenAPI extends ServerBaiduBaseAPI {
    private static final String TOKEN_URL = "https://openapi.baidu.com/oauth/2.0/token";
    private final String code;
    private OnGetTokenListener listener;

    public interface OnGetTokenListener {
        void onStart(String url);

        void onSuccess(String url, String accessToken);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDGetTokenAPI(String code) {
        this.code = code;
    }

    public void setOnListener(OnGetTokenListener listener) {
        this.listener = listener;
    }

    public void getToken() {
        url = TOKEN_URL;
        if (listener != null) listener.onStart(url);
        // Sends the authorization_code grant with the client credentials. Under OAuth,
        // redirect_uri must match the one used when the code was issued.
        httpUtils.get(url, params("grant_type", "authorization_code", "code", code, "client_id", "YOUR_BAIDU_CLIENT_ID",
                "client_secret", "YOUR_BAIDU_CLIENT_SECRET", "redirect_uri", "miandroid://baidu_netdisk"), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Without a listener the answer is not even parsed.
                if (listener == null) return;
                try {
                    JSONObject answer = new JSONObject(result);
                    // An answer without access_token is an OAuth error: onFailure gets ERR_DEFAULT
                    // with error_description, or the raw body when that field is absent.
                    if (answer.has("access_token")) {
                        listener.onSuccess(url, answer.getString("access_token"));
                    } else {
                        listener.onFailure(url, HttpErrorNo.ERR_DEFAULT, answer.optString("error_description", result));
                    }
                } catch (JSONException e) {
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, e.toString());
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
    }
}
