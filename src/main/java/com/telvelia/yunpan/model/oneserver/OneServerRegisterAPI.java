/*
 * Registers a new account at the user-center server with one POST of the sid, password, nickname
 * and code given at construction. The reply's result flag selects onSuccess or onFailure.
 * Server-side errors pass on the server's own code and message. Malformed replies and transport
 * failures both report the fixed text 注册失败.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用用户中心服务器的注册接口
 */
public class OneServerRegisterAPI extends OneServerBaseAPI {
    private OnRegisterListener registerListener;
    private String sid;
    private String password;
    private String nickname;
    /**
     * Sent as the code form field; inside the error branch a local of the same name shadows it.
     */
    private String code;
    private final static String TAG = "OneServerRegisterAPI";
    private String url;

    public OneServerRegisterAPI(String sid, String password, String nickname, String code) {
        this.sid = sid;
        this.password = password;
        this.nickname = nickname;
        this.code = code;
    }

    public void setOnRegisterListener(OnRegisterListener listener) {
        this.registerListener = listener;
    }


    public void register() {
        url = "https://api.nas-cloud.example/service/nas001/api/v1/user/register";
        Map<String, String> params = new HashMap<>();
        params.put("sid", sid);
        params.put("password", password);
        params.put("nickname", nickname);
        params.put("code", code);

        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (registerListener != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        boolean bSuccess = jo.getBoolean("result");
                        // The reply is logged only once the result flag has been read, so a reply
                        // that is not valid JSON or lacks result is not logged.
                        Log.d(TAG, "result = " + result);

                        if (bSuccess) {
                            registerListener.onSuccess(url);
                        } else {
                            String msg = jo.getJSONObject("error").getString("msg");
                            int code = jo.getJSONObject("error").getInt("code");
                            registerListener.onFailure(url, code, msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The exception text is dropped: the listener sees only -1 and the fixed
                        // message, and the stack trace is printed by printStackTrace.
                        registerListener.onFailure(url, -1, "注册失败");
                    }
                }
            }


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (registerListener != null) {
                    // The HTTP layer's error number is kept, but its message is replaced with the
                    // same fixed text.
                    registerListener.onFailure(url, errorNo, "注册失败");
                }
            }
        });
    }

    public interface OnRegisterListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int code, String msg);
    }
}
