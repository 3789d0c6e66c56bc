/*
 * Unbinds a device from the user in two sequential steps. First comes a clear request through
 * OneOSUserManageAPI using the current LoginManage session. Only after that succeeds does it POST
 * the token and serial to the user-center server. A failure in the first step stops the chain and
 * reaches the OnUnbindListener directly. The second step maps the server's JSON reply to onSuccess
 * or onFailure, and in both steps the url argument comes from whichever API produced the callback.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.api.OneOSUserManageAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用用户中心服务器的解绑设备接口
 */
public class OneServerUnbindAPI extends OneServerBaseAPI {
    private OnUnbindListener unbindListener;
    private String sn;
    private String token;
    private final static String TAG = "OneServerUnbindAPI";

    private String url;

    public OneServerUnbindAPI(String token, String sn) {
        this.token = token;
        this.sn = sn;
    }


    public void setUnbindListener(OnUnbindListener listener) {
        unbindListener = listener;
    }


    public void unbind() {
        // 先调用设备端的clear，成功后再向服务器解绑
        new OneOSUserManageAPI(LoginManage.getInstance().getLoginSession()).setOnUserManageListener(new OneOSUserManageAPI.OnUserManageListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, String body) {
                // The server request is issued only from here, so a device-side failure leaves the
                // server binding untouched.
                doUnbind();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                if (unbindListener != null) {
                    // This url is the device API's, not the server address that doUnbind sets.
                    unbindListener.onFailure(url, errorNo, strMsg);
                }
            }
        }).clear();
    }

    private void doUnbind(){
        // The field is first assigned here, so it stays null until the device step succeeds.
        url = "https://api.nas-cloud.example/service/nas001/api/v1/user/unbind";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (unbindListener != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        boolean bSuccess = jo.getBoolean("result");
                        Log.d(TAG, "result = " + result);

                        if (bSuccess) {
                            unbindListener.onSuccess(url);
                        } else {
                            String msg = jo.getJSONObject("error").getString("msg");
                            int code = jo.getJSONObject("error").getInt("code");
                            unbindListener.onFailure(url, code, msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // -1 with the exception text covers replies without a result flag or
                        // without a complete error object.
                        unbindListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (unbindListener != null){
                    unbindListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnUnbindListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);

    }
}
