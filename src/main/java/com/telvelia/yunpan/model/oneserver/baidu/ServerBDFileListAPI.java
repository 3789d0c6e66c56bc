/*
 * Lists one page of a Baidu pan folder, sorted by name, with a GET through baidu() and parses the
 * answer's list array into BaiduFileInfo beans for the listener. The page number goes in and comes
 * back unchanged, so the caller can tell which page arrived.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.constant.OneServerAPIs;
import com.telvelia.yunpan.model.baidu.BaiduFileInfo;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;

/**
 * One page of a Baidu pan folder, folders first; Baidu's errno goes to onFailure as it is (-6:
 * token no longer valid).
 */
public class ServerBDFileListAPI extends ServerBaiduBaseAPI {
    private final String accessToken, deviceId;
    private OnFileListListener listener;

    public interface OnFileListListener {
        void onStart(String url);

        void onSuccess(String url, int page, ArrayList<BaiduFileInfo> fileList);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDFileListAPI(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnFileListListener listener) {
        this.listener = listener;
    }

    /**
     * @param page       0-based
     * @param foldersOnly 1 lists only the folders
     */
    public void list(String dir, final int page, int pageSize, int foldersOnly) {
        url = OneServerAPIs.ONE_BAIDU_FILE_URL;
        if (listener != null) listener.onStart(url);
        // The start sent to Baidu is the item offset page * pageSize; for example, page 2 with
        // pageSize 50 sends start 100 and limit 50.
        baidu(params("method", "list", "access_token", accessToken, "device_id", deviceId, "dir", dir, "order", "name",
                "start", page * pageSize, "limit", pageSize, "folder", foldersOnly, "web", 1), null, false, answer -> {
            // A missing list array surfaces as ERR_JSON_EXCEPTION on onFailure rather than as an
            // empty page.
            ArrayList<BaiduFileInfo> files = GsonUtils.decodeJSON(answer.getJSONArray("list").toString(),
                    new TypeToken<ArrayList<BaiduFileInfo>>() {}.getType());
            if (listener != null) listener.onSuccess(url, page, files);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
