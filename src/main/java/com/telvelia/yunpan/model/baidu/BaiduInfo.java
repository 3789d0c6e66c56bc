package com.telvelia.yunpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * The Baidu pan binding of the current NAS: the Baidu access token and the device_id the NAS got
 * when it registered with Baidu.
 */
public class BaiduInfo {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("device_id")
    private String deviceId;

    public BaiduInfo() {
    }

    public BaiduInfo(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
