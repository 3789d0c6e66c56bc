/*
 * Reads the device's Baidu binding from the cloud with a GET through cloud() and decodes the
 * envelope's data object into a BaiduInfo bean. The instance holds only the listener; the session
 * token and sn come with each getInfo() call. A cloud error such as -48003 reaches onFailure with
 * its code and msg.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.constant.OneServerAPIs;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.utils.GsonUtils;

/**
 * The device's Baidu pan binding in the cloud (access token and Baidu device id); -48003 if the
 * device has none.
 */
public class ServerBaiduInfoAPI extends ServerBaiduBaseAPI {
    private OnGetInfoListener listener;

    public interface OnGetInfoListener {
        void onStart(String url);

        void onSuccess(String url, BaiduInfo baiduInfo);

        void onFailure(String url, int errorNo, String msg);
    }

    public void setOnGetInfoListener(OnGetInfoListener listener) {
        this.listener = listener;
    }

    public void getInfo(String token, String sn) {
        url = OneServerAPIs.ONE_SERVER_BAIDU_INFO;
        if (listener != null) listener.onStart(url);
        cloud(false, params("token", token, "sn", sn), answer -> {
            // A missing data object surfaces as ERR_JSON_EXCEPTION on onFailure.
            BaiduInfo info = GsonUtils.decodeJSON(answer.getJSONObject("data").toString(), BaiduInfo.class);
            if (listener != null) listener.onSuccess(url, info);
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
