/*
 * Sends one POST through cloud() that applies an action code to a single cloud task, identified by
 * its numeric task id. The shared url field is set first because cloud() sends to it. Only
 * success, or the envelope's error code and msg, reach the listener.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

/**
 * One task the cloud runs for the bound device: action 1 pause, 2 resume, 4 retry, 7 delete.
 */
public class ServerBDOperateAPI extends ServerBaiduBaseAPI {
    private final String accessToken, deviceId;
    private OnOperateListener listener;

    public interface OnOperateListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDOperateAPI(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnOperateListener listener) {
        this.listener = listener;
    }

    public void operate(int action, long taskId) {
        url = BAIDU_TASK_URL + "/task/operate";
        if (listener != null) listener.onStart(url);
        // taskId is a long and goes out as its decimal text via params().
        cloud(true, params("access_token", accessToken, "device_id", deviceId, "action", action, "task_id", taskId), answer -> {
            if (listener != null) listener.onSuccess(url);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
