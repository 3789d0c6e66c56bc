package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;

/**
 * Adds a cloud task for the bound device: type 2 copies Baidu pan files (fs ids) into a NAS folder;
 * 3 (torrent), 4 (magnet) and 5 (http link) are offline downloads into a Baidu pan folder,
 * described
 * by {@link #setDownloadInfo}.
 */
public class ServerBDDownloadAPI extends ServerBaiduBaseAPI {
    private final String accessToken, deviceId;
    private String bdUrl, sourceUrl, taskName, selected;
    private OnDownloadListener listener;

    public interface OnDownloadListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDDownloadAPI(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * @param bdUrl    the remote url a query gave (torrent, magnet), else null
     * @param url      the link, magnet or torrent path the user gave
     * @param selected the 1-based indexes of the chosen files, comma separated
     */
    public void setDownloadInfo(String bdUrl, String url, String taskName, String selected) {
        this.bdUrl = bdUrl;
        this.sourceUrl = url;
        this.taskName = taskName;
        this.selected = selected;
    }

    public void download(ArrayList<Long> fsIds, String toDir, int type) {
        url = BAIDU_TASK_URL + "/download";
        if (listener != null) listener.onStart(url);
        cloud(true, params("access_token", accessToken, "device_id", deviceId, "type", type, "to_dir", toDir,
                "fs_ids", fsIds == null ? null : GsonUtils.encodeJSON(fsIds),
                "url", sourceUrl, "bd_url", bdUrl, "name", taskName, "selected", selected), answer -> {
            if (listener != null) listener.onSuccess(url);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
