package com.telvelia.yunpan.model.oneserver.baidu;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What an offline download would fetch: type 2 a torrent file of the Baidu pan (its path), 4 a
 * magnet link. The answer gives the source's remote url and its files [{file_name}].
 */
public class ServerBDQuerysInfoAPI extends ServerBaiduBaseAPI {
    private final String accessToken, deviceId;
    private OnOperateListener listener;

    public interface OnOperateListener {
        void onStart(String url);

        void onSuccess(String url, String remoteUrl, JSONArray files);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDQuerysInfoAPI(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnOperateListener listener) {
        this.listener = listener;
    }

    public void querys(int type, String source) {
        url = BAIDU_TASK_URL + "/querys";
        if (listener != null) listener.onStart(url);
        cloud(false, params("access_token", accessToken, "device_id", deviceId, "type", type, "source", source), answer -> {
            JSONObject data = answer.getJSONObject("data");
            if (listener != null) listener.onSuccess(url, data.getString("remote_url"), data.getJSONArray("files"));
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
