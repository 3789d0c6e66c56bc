/*
 * Fetches one slice of the Baidu pan files of a category with a GET through baidu(), which puts
 * the params in the query. The answer's info array is parsed into BaiduFileInfo beans and handed
 * to the listener together with the start offset the call was made with. Because wrapped is false,
 * Baidu's own errno and errmsg reach onFailure unchanged.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.constant.OneServerAPIs;
import com.telvelia.yunpan.model.baidu.BaiduFileInfo;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;

/**
 * The Baidu pan files of one category, in every folder (category 7: torrent files).
 */
public class ServerBDCategoryListAPI extends ServerBaiduBaseAPI {
    private final String accessToken, deviceId;
    private OnFileListListener listener;

    public interface OnFileListListener {
        void onStart(String url);

        void onSuccess(String url, int start, ArrayList<BaiduFileInfo> fileList);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDCategoryListAPI(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnFileListListener listener) {
        this.listener = listener;
    }

    /**
     * start is an item offset, not a page number; it is echoed to onSuccess so the caller can
     * place the slice it receives.
     */
    public void list(int category, final int start, int limit) {
        url = OneServerAPIs.ONE_BAIDU_FILE_DB_URL;
        if (listener != null) listener.onStart(url);
        baidu(params("access_token", accessToken, "device_id", deviceId, "category", category, "start", start, "limit", limit),
                null, false, answer -> {
            // A missing info array throws JSONException, which baidu() turns into
            // ERR_JSON_EXCEPTION on onFailure.
            ArrayList<BaiduFileInfo> files = GsonUtils.decodeJSON(answer.getJSONArray("info").toString(),
                    new TypeToken<ArrayList<BaiduFileInfo>>() {}.getType());
            if (listener != null) listener.onSuccess(url, start, files);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
