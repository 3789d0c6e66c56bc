/*
 * Fetches firmware upgrade information for a given version number from the user-center server with
 * one GET. It passes the reply's data object, unparsed, to an OnRequestListener. Every outcome
 * goes through the listener's two methods; there is no start callback.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用用户中心服务器的固件升级信息接口
 */
public class OneServerUpgradeAPI extends OneServerBaseAPI {
    private OnRequestListener onRequestListener;
    private final static String TAG = "OneServerUpgradeAPI";

    private String url;

    public OneServerUpgradeAPI() {
    }

    public void setOnRequestListener(OnRequestListener listener) {
        onRequestListener = listener;
    }


    public void getInfo(int version) {
        // The version is appended as the verno query value, and client is fixed to firmware.
        url = "https://api.nas-cloud.example/service/nas001/api/v1/app/upgrade?client=firmware&verno="+version;
        httpUtils.get(url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                if (onRequestListener != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        boolean bSuccess = jo.getBoolean("result");
                        if (bSuccess) {
                            JSONObject jsonData = jo.getJSONObject("data");
                            onRequestListener.onSuccess(url, jsonData);
                        } else {
                            // A false result yields -1 and the whole raw reply as the message,
                            // with no error object read, so callers that need the server's code
                            // must parse it themselves.
                            onRequestListener.onFailure(url, -1, result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onRequestListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.d(TAG, "onFailure: strMsg = " + strMsg);
                if (onRequestListener != null) {
                    onRequestListener.onFailure(url, errorNo, strMsg);
                }
            }
        });

    }

    public interface OnRequestListener {
        /**
         * versions is the reply's data object as received; its keys are whatever the server sends.
         */
        void onSuccess(String url, JSONObject versions);

        void onFailure(String url,int errorCode, String msg);
    }
}
