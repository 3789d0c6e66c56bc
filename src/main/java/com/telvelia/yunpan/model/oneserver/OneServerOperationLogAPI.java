/*
 * Reports one operation on a device to the user-center server with a single POST. The constructor
 * takes the token, device serial, action name and the versions before and after. submit sends them
 * with the fixed client value and turns the JSON reply into onSuccess or onFailure on the
 * OnSubmitListener. The listener is consulted when the reply arrives, so it only has to be set
 * before then.
 */
package com.telvelia.yunpan.model.oneserver;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用用户中心服务器的设备操作记录接口
 */
public class OneServerOperationLogAPI extends OneServerBaseAPI {
    private OnSubmitListener onSubmitListener;
    private final static String TAG = "OneServerOperationLogAPI";

    private String url;
    private String token;
    private String sn;
    /**
     * Sent as the client field of every submit; it is the only request field not set through the
     * constructor.
     */
    private String client = "android";
    private String action;
    private String oldVersion;
    private String newVersion;
    private String app_ver;
    private String cli_ver;
    private String os_ver;

    public OneServerOperationLogAPI(String token, String sn, String action, String oldVersion, String newVersion) {
        this.token = token;
        this.sn = sn;
        this.action = action;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public void setListener(OnSubmitListener listener) {
        onSubmitListener = listener;
    }


    public void submit() {
        url = "https://api.nas-cloud.example/service/nas001/api/v1/user/device/operation";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("client", client);
        params.put("action", action);
        // oldVersion and newVersion go out under the server names dev_src_ver and dev_dst_ver.
        params.put("dev_src_ver", oldVersion);
        params.put("dev_dst_ver", newVersion);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (onSubmitListener != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        boolean bSuccess = jo.getBoolean("result");
                        if (bSuccess) {
                            onSubmitListener.onSuccess(url);
                        } else {
                            String msg = jo.getJSONObject("error").getString("msg");
                            int code = jo.getJSONObject("error").getInt("code");
                            onSubmitListener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onSubmitListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onSubmitListener != null) {
                    onSubmitListener.onFailure(url, errorNo,strMsg);
                }
            }
        });

    }

    public interface OnSubmitListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int code, String msg);
    }
}
