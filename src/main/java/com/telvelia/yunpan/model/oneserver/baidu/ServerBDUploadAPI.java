/*
 * Asks the cloud, by a POST through cloud(), to copy NAS files into a Baidu pan folder. The file
 * beans are turned into one JSON string by GsonUtils and sent as the files form field. Success
 * carries no data.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;

/**
 * Has the cloud copy NAS files (beans with path and filesize) into a Baidu pan folder.
 */
public class ServerBDUploadAPI extends ServerBaiduBaseAPI {
    private final String accessToken, deviceId;
    private OnUploadListener listener;

    public interface OnUploadListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDUploadAPI(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnUploadListener listener) {
        this.listener = listener;
    }

    /**
     * files is a wildcard list, so the element type is not checked here; whatever encodeJSON
     * produces for the list is what the cloud receives.
     */
    public void upload(ArrayList<?> files, String toDir) {
        url = BAIDU_TASK_URL + "/upload";
        if (listener != null) listener.onStart(url);
        cloud(true, params("access_token", accessToken, "device_id", deviceId, "to_dir", toDir, "files", GsonUtils.encodeJSON(files)), answer -> {
            if (listener != null) listener.onSuccess(url);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
