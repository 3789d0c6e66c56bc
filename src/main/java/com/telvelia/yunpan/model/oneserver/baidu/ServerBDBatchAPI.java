/*
 * Sends one POST to the cloud's task/batch path to act on every task of the kind given at
 * construction and the group given per call. batch() sets the shared url field first because the
 * base cloud() sends to it. It then reports start, success or the envelope's error code and msg to
 * the optional listener, always with that url.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

/**
 * All cloud tasks of one kind (transType 1 NAS to Baidu, 2 Baidu to NAS, 3 offline) in one group
 * (1 active, 2 complete, 3 failed): action 2 deletes them.
 */
public class ServerBDBatchAPI extends ServerBaiduBaseAPI {
    private final String accessToken, deviceId;
    private final int transType;
    private OnBatchListener listener;

    public interface OnBatchListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDBatchAPI(String accessToken, String deviceId, int transType) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
        this.transType = transType;
    }

    public void setOnListener(OnBatchListener listener) {
        this.listener = listener;
    }

    /**
     * The values go out as a form POST. A null token or device id is dropped by params() rather
     * than sent empty.
     */
    public void batch(int action, int group) {
        url = BAIDU_TASK_URL + "/task/batch";
        if (listener != null) listener.onStart(url);
        cloud(true, params("access_token", accessToken, "device_id", deviceId, "trans_type", transType, "action", action, "group", group), answer -> {
            if (listener != null) listener.onSuccess(url);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
