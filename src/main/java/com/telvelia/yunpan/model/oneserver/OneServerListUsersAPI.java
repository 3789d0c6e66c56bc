/*
 * Lists the members of device sn by putting token and sn into a GET query string, and reports them
 * as decoded OneServerUserDevice objects and also as the raw JSONArray. onStart fires before the
 * request. Replies follow the shared format: a "result" of false reports the error object's code
 * and msg, and parse errors report -1. The listener must be set before list(), because a reply
 * that finds no listener is only logged.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneServerListUsersAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerListUsersAPI";
    private String url;

    private String sn;
    private String token;
    /**
     * Null until setOnListUserListener, and checked for onStart and for each reply.
     */
    private OnListUserListener onListUserListener;

    public interface OnListUserListener{
        void onStart(String url);
        /**
         * A JSONException thrown by onSuccess is caught in list(), so the listener then also
         * receives onFailure with -1.
         */
        void onSuccess(String url, ArrayList<OneServerUserDevice> users, JSONArray rawJSonArray) throws JSONException;
        void onFailure(String url, int errCode, String strMsg);
    }

    public OneServerListUsersAPI(String token, String sn){
        this.sn = sn;
        this.token = token;
    }

    public void setOnListUserListener(OnListUserListener listener){
        this.onListUserListener = listener;
    }

    public void list(){
        url = "https://api.cloud.example/service/nas001/api/v1/user/device/members";
        // The url field holds the full query, so every listener callback receives the address with
        // token and sn included.
        url = url + "?token=" + token + "&sn=" + sn;
        Log.e(TAG, "###### List server users: sn=" + sn);
        if (onListUserListener != null){
            onListUserListener.onStart(url);
        }
        httpUtils.get(url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                if (onListUserListener == null){
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.getBoolean("result")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        // TypeToken keeps the element type OneServerUserDevice, so the decoder
                        // builds typed objects rather than untyped maps.
                        Type type = new TypeToken<ArrayList<OneServerUserDevice>>(){}.getType();
                        // The "data" value is read again as text for decoding, while jsonArray
                        // above keeps the parsed array; both describe the same members.
                        ArrayList<OneServerUserDevice> list = (ArrayList<OneServerUserDevice>) GsonUtils.decodeJSON(jsonObj.getString("data"), type);
                        onListUserListener.onSuccess(url, list, jsonArray);
                    } else {
                        JSONObject errObj = jsonObj.getJSONObject("error");
                        String strMsg = errObj.getString("msg");
                        int errCode = jsonObj.getJSONObject("error").getInt("code");
                        onListUserListener.onFailure(url, errCode, strMsg);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures, such as a missing or non-array "data", are reported as code
                    // -1 with the exception text.
                    onListUserListener.onFailure(url, -1, e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                if (onListUserListener != null) {
                    // Transport failures pass the HTTP layer's errno through.
                    onListUserListener.onFailure(url, errno, strMsg);
                }
            }
        });
    }
}
