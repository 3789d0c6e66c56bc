/*
 * Asks the user-center server to reboot one device, identified only by its serial number, with a
 * single POST. rebootDevice calls onStart, sends the serial, and the callbacks turn the JSON reply
 * into onSuccess or onFailure on the OnRebootListener.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用用户中心服务器的设备重启接口
 */
public class OneServerRebootDeviceAPI extends OneServerBaseAPI {
    private OnRebootListener onRebootListener;
    private String sn;
    private final static String TAG = "OneServerRebootAPI";
    private String url;

    public OneServerRebootDeviceAPI(String sn) {
        this.sn = sn;
    }

    public void setOnRebootListener(OnRebootListener listener) {
        onRebootListener = listener;
    }

    public void rebootDevice() {
        url = "https://api.nas-cloud.example/service/nas001/api/v1/device/reboot";
        if (onRebootListener != null) {
            onRebootListener.onStart(url);
        }
        Map<String, String> params = new HashMap<>();
        // The serial is the only form field; no token is sent with this request.
        params.put("sn", sn);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // The raw reply is logged before the listener check, so it appears in the log even
                // when no listener is set.
                Log.d(TAG, "result = " + result);
                if (onRebootListener != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        boolean bSuccess = jo.getBoolean("result");
                        if (bSuccess) {
                            onRebootListener.onSuccess(url);
                        } else {
                            String msg = jo.getJSONObject("error").getString("msg");
                            int code = jo.getJSONObject("error").getInt("code");
                            onRebootListener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // -1 with the parser's message marks a reply that is not JSON, lacks
                        // result, or has a false result without a complete error object.
                        onRebootListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onRebootListener != null) {
                    onRebootListener.onFailure(url, errorNo, strMsg);
                }
            }
        });

    }

    public interface OnRebootListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int code, String msg);
    }
}
