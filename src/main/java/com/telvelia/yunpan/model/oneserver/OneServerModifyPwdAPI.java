/*
 * Sends a password change for one user to the user-center server as a single POST and reports the
 * outcome to an OnModifyPwdListener. The uid, current password, new password and token are fixed
 * at construction. modifyPwd builds the form from them, and the callbacks turn the JSON reply into
 * onSuccess or onFailure.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用用户中心服务器的修改密码接口
 */
public class OneServerModifyPwdAPI extends OneServerBaseAPI {
    private OnModifyPwdListener modifyPwdListener;
    private String password;
    private String new_password;
    private String token;
    private String uid;
    private final static String TAG = "OneServerModifyPwdAPI";

    private String url;

    public OneServerModifyPwdAPI(String uid, String password, String new_password, String token) {
        this.uid = uid;
        this.password = password;
        this.new_password = new_password;
        this.token = token;
    }

    public void setModifyPwdListener(OnModifyPwdListener listener) {
        modifyPwdListener = listener;
    }


    public void modifyPwd() {
        url = "https://api.nas-cloud.example/service/nas001/api/v1/user/modify/passwd";
        // The keys are the server's form field names: password carries the current password and
        // new_password the replacement.
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("uid", uid);
        params.put("password", password);
        params.put("new_password", new_password);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (modifyPwdListener != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        boolean bSuccess = jo.getBoolean("result");
                        // The reply is logged only after the result flag has been read, so a reply
                        // that is not JSON or lacks result never reaches the log.
                        Log.d(TAG, "result = " + result);

                        if (bSuccess) {
                            modifyPwdListener.onSuccess(url);
                        } else {
                            String msg = jo.getJSONObject("error").getString("msg");
                            int code = jo.getJSONObject("error").getInt("code");
                            modifyPwdListener.onFailure(url, code, msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse failures carry -1 and the exception text as the message, while
                        // server errors keep their own code.
                        modifyPwdListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (modifyPwdListener != null) {
                    modifyPwdListener.onFailure(url, errorNo,strMsg);
                }
            }
        });

    }

    public interface OnModifyPwdListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int code, String msg);
    }
}
