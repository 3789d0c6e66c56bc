/*
 * Creates a Baidu pan folder with a single baidu() call. Method, token and device id go in the
 * query of url, while path, isdir 1, size 0 and rtype 0 go in a form, since a non-null form makes
 * baidu() POST. Success carries no data, and any nonzero errno reaches onFailure as Baidu gave it.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.constant.OneServerAPIs;

/**
 * Makes a folder in the Baidu pan (errno -8: the name is taken).
 */
public class ServerBDCreateAPI extends ServerBaiduBaseAPI {
    private final String accessToken, deviceId;
    private OnCreateListener listener;

    public interface OnCreateListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDCreateAPI(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnCreateListener listener) {
        this.listener = listener;
    }

    public void create(String path) {
        url = OneServerAPIs.ONE_BAIDU_FILE_URL;
        if (listener != null) listener.onStart(url);
        baidu(params("method", "create", "access_token", accessToken, "device_id", deviceId),
                params("path", path, "isdir", 1, "size", 0, "rtype", 0), false, answer -> {
            if (listener != null) listener.onSuccess(url);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
