package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.constant.OneServerAPIs;

/**
 * The Baidu account of an access token (Baidu pan "uinfo"). When Baidu refuses, onFailure gets
 * ERR_DEFAULT (-10086) with Baidu's answer {errno, errmsg} as msg (errno -6: token no longer
 * valid).
 */
public class ServerBDUserInfoAPI extends ServerBaiduBaseAPI {
    private final String accessToken;
    private OnGetUserInfoListener listener;

    public interface OnGetUserInfoListener {
        void onStart(String url);

        /**
         * @param vipType 0 none, 1 VIP, 2 super VIP
         */
        void onSuccess(String uk, String baiduName, String netdiskName, String avatarUrl, int vipType);

        void onFailure(String url, int errorNo, String msg);
    }

    public ServerBDUserInfoAPI(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setOnListener(OnGetUserInfoListener listener) {
        this.listener = listener;
    }

    public void getInfo() {
        url = OneServerAPIs.ONE_BAIDU_URL;
        if (listener != null) listener.onStart(url);
        baidu(params("method", "uinfo", "access_token", accessToken), null, true, answer -> {
            if (listener != null) {
                listener.onSuccess(answer.optString("uk"), answer.optString("baidu_name"), answer.optString("netdisk_name"),
                        answer.optString("avatar_url"), answer.optInt("vip_type"));
            }
        }, (errorNo, msg) -> {
            if (listener != null) listener.onFailure(url, errorNo, msg);
        });
    }
}
