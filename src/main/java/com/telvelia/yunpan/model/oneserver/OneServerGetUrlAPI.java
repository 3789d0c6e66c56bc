/*
 * Looks up the server address: getUrl sends a GET with fixed brand and product parameters, reads
 * ip and http_port from the JSON reply and joins them into a base address. There is no result-flag
 * check here. A missing ip or http_port, a body that is not JSON, or a JSONException thrown by the
 * listener's own onSuccess is reported as onFailure with code -1.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerGetUrlAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerListUsersAPI";

    private String url;
    private OnGetUrlListener onGetUrlListener;


    public void setOnGetUrlListener(OnGetUrlListener onGetUrlListener) {
        this.onGetUrlListener = onGetUrlListener;
    }
    public void getUrl() {
        url = "http://203.0.113.10/oneserver/ini";
        httpUtils.get(url + "?" + "brand" + "=" + "telvelia" + "&" + "product" + "=" + "x3-plus", new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                if (onGetUrlListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String ip = jsonObject.getString("ip");
                        String port = jsonObject.getString("http_port");
                        String url1 = "http://"+ip+":"+port;
                        // The first argument is the lookup url and the second is the built base
                        // address.
                        onGetUrlListener.onSuccess(url, url1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onGetUrlListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onGetUrlListener != null) {
                    onGetUrlListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * There is no onStart; the listener hears only the outcome.
     */
    public interface OnGetUrlListener{
        void onSuccess(String url, String data) throws JSONException;
        void onFailure(String url, int errorNo, String strMsg);
    }
}
