/*
 * Posts a fresh Baidu access token to the cloud for the device's existing binding through cloud().
 * The app session goes out as token and the Baidu token as access_token, so the two must not be
 * swapped. An envelope error such as -48004 reaches onFailure unchanged.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.constant.OneServerAPIs;

/**
 * Hands the cloud a new Baidu access token of the bound account; -48004 if the token belongs to
 * another Baidu account.
 */
public class ServerBaiduTokenAPI extends ServerBaiduBaseAPI {
    private final String session, sn;
    private OnTokenListener listener;

    public interface OnTokenListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBaiduTokenAPI(String session, String sn) {
        this.session = session;
        this.sn = sn;
    }

    public void setOnTokenListener(OnTokenListener listener) {
        this.listener = listener;
    }

    /**
     * Only success or failure is reported; the answer's data is ignored.
     */
    public void refresh(String token) {
        url = OneServerAPIs.ONE_SERVER_USER_BAIDU_TOKEN;
        if (listener != null) listener.onStart(url);
        cloud(true, params("token", session, "sn", sn, "access_token", token), answer -> {
            if (listener != null) listener.onSuccess(url);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
