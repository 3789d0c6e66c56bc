/*
 * Reads the cloud's task list for the bound device with a GET through cloud(), which unwraps the
 * cloud envelope. The data array is decoded into BaiduTaskInfo beans and passed to the listener.
 * Kind and status are chosen per call, so one instance can be reused for several lists.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.model.baidu.BaiduTaskInfo;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;

/**
 * The tasks the cloud runs for the bound device, of one kind (transType 1 NAS to Baidu, 2 Baidu to
 * NAS, 3 offline download) and group (status -1 all, 1 active, 2 complete, 3 failed).
 */
public class ServerBDGetTaskAPI extends ServerBaiduBaseAPI {
    private final String accessToken, deviceId;
    private OnGetTaskListener listener;

    public interface OnGetTaskListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<BaiduTaskInfo> taskList);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDGetTaskAPI(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnGetTaskListener listener) {
        this.listener = listener;
    }

    public void getTask(int transType, int status) {
        // url must be set before cloud() runs, because cloud() sends to this field.
        url = BAIDU_TASK_URL + "/tasks";
        if (listener != null) listener.onStart(url);
        // A false result in the envelope reaches onFailure with the cloud's own error code and
        // msg.
        cloud(false, params("access_token", accessToken, "device_id", deviceId, "trans_type", transType, "status", status), answer -> {
            ArrayList<BaiduTaskInfo> tasks = GsonUtils.decodeJSON(answer.getJSONArray("data").toString(),
                    new TypeToken<ArrayList<BaiduTaskInfo>>() {}.getType());
            if (listener != null) listener.onSuccess(url, tasks);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
