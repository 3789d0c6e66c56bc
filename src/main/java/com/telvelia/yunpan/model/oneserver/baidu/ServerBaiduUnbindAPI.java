/*
 * Removes the device's Baidu binding in the cloud with one POST through cloud(), sending the app
 * session as token along with the device sn. The url field is set before the call because cloud()
 * sends to it. Success carries no data, and any envelope error reaches the listener with its code
 * and msg.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.constant.OneServerAPIs;

/**
 * Drops the device's Baidu pan binding in the cloud.
 */
public class ServerBaiduUnbindAPI extends ServerBaiduBaseAPI {
    private final String session, sn;
    private OnUnbindListener listener;

    public interface OnUnbindListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBaiduUnbindAPI(String session, String sn) {
        this.session = session;
        this.sn = sn;
    }

    public void setOnBindListener(OnUnbindListener listener) {
        this.listener = listener;
    }

    public void unbind() {
        url = OneServerAPIs.ONE_SERVER_USER_BAIDU_UNBIND;
        if (listener != null) listener.onStart(url);
        cloud(true, params("token", session, "sn", sn), answer -> {
            if (listener != null) listener.onSuccess(url);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
