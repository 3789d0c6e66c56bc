/*
 * Lists the devices bound to an account by sending the access token as a GET query parameter, and
 * passes the reply's "data" array to an OnListDeviceListener without decoding it. onStart fires
 * before the request is issued, then the reply is turned into onSuccess or onFailure. A "result"
 * of false reports the server's error code and msg, a parse error reports -1, and a transport
 * failure passes the HTTP errno through. The listener must be set before list() so that onStart
 * and the reply are delivered.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneServerListDeviceAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerListDeviceAPI";
    private String url;

    /**
     * Sent only in the query string, never as a parameter map.
     */
    private String accessToken;
    private OnListDeviceListener onListDeviceListener;

    public interface OnListDeviceListener{
        void onStart(String url);
        /**
         * onSuccess runs inside list()'s try block, so a JSONException it throws is caught there
         * and the listener then also gets onFailure with code -1.
         */
        void onSuccess(String url, JSONArray deviceArray) throws JSONException;
        void onFailure(String url, int errCode, String strMsg);
    }

    public OneServerListDeviceAPI(String token){
        this.accessToken = token;
    }

    public void setOnListDeviceListener(OnListDeviceListener listener){
        this.onListDeviceListener = listener;
    }

    public void list(){
        url = "https://api.cloud.example/service/nas001/api/v1/user/devices";
        // Called before the request is handed to httpUtils, so it always comes before any reply
        // callback.
        if (onListDeviceListener != null){
            onListDeviceListener.onStart(url);
        }
        Map<String, String> params = new HashMap<>();
        httpUtils.get(url + "?token=" + accessToken, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                if (onListDeviceListener == null){
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.getBoolean("result")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        // The array goes out exactly as parsed, so any checks on its elements are
                        // left to the listener.
                        onListDeviceListener.onSuccess(url, jsonArray);
                    } else {
                        JSONObject errObj = jsonObj.getJSONObject("error");
                        String strMsg = errObj.getString("msg");
                        int errCode = jsonObj.getJSONObject("error").getInt("code");
                        // The code is looked up through "error" a second time, and a missing field
                        // throws into the catch below.
                        onListDeviceListener.onFailure(url, errCode, strMsg);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    onListDeviceListener.onFailure(url, -1, e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                if (onListDeviceListener != null) {
                    // The HTTP layer's errno and message are passed on unchanged.
                    onListDeviceListener.onFailure(url, errno, strMsg);
                }
            }
        });
    }
}
