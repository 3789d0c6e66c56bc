/*
 * Sends a user feedback message to the server. submit reads the app version and a client
 * description from the running device at call time. It adds the caller's token, serial, contact,
 * content and os_ver plus the fixed client value and posts them all as form parameters. A JSON
 * reply with result true calls onSuccess, false forwards error.code and error.msg, and a reply
 * that cannot be parsed gives code -1.
 */
package com.telvelia.yunpan.model.oneserver;

import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.utils.AppVersionUtils;
import com.telvelia.yunpan.utils.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerFeedbackAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerFeedbackAPI";

    private String token;
    private String sn;
    /**
     * Sent unchanged as the client parameter on every submit.
     */
    private String client = "android";
    private String contact;
    private String content;
    private String cli_ver;
    private String app_ver;
    private String os_ver;
    private String title;

    private String url;
    private OnSubmitListener onSubmitListener;

    /**
     * os_ver comes from the caller and is sent as given; the Android version that submit reads
     * only goes into cli_ver.
     */
    public OneServerFeedbackAPI(String token, String sn, String contact, String content, String os_ver) {
        this.token = token;
        this.sn = sn;
        this.contact = contact;
        this.content = content;
        this.os_ver = os_ver;
    }

    public void setListener(OnSubmitListener onListDeviceUserListener) {
        onSubmitListener = onListDeviceUserListener;
    }

    public void submit() {
        // Versions are computed on each submit, so an instance that is reused picks up the current
        // values.
        app_ver = AppVersionUtils.formatAppVersion(AppVersionUtils.getAppVersion());
        String systemMode = SystemUtil.getSystemModel();
        // Joins model and Android version as model + "(android " + version + ")", so model "M1" on
        // version "13" gives "M1(android 13)".
        cli_ver = systemMode+"(android "+SystemUtil.getSystemVersion()+")";

        url = "https://api.nas.example/service/nas001/api/v1/user/feedback";

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("client", client);
        params.put("contact", contact);
        params.put("content", content);
        params.put("cli_ver", cli_ver);
        params.put("app_ver", app_ver);
        params.put("os_ver", os_ver);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                // With no listener set, the reply is ignored.
                if (onSubmitListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            onSubmitListener.onSuccess(url);
                        } else {
                            String msg = jsonObject.getJSONObject("error").getString("msg");
                            int code = jsonObject.getJSONObject("error").getInt("code");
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
                    onSubmitListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * submit does not call onStart.
     */
    public interface OnSubmitListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
