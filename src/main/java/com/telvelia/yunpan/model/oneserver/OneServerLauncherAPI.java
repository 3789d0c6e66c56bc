/*
 * Fetches launcher information for the Android client with a single GET request and passes the
 * first element of the reply's "data" array to an OnRequestListener. No constructor arguments are
 * needed. Set the listener before getInfo, because a reply that arrives with no listener is only
 * logged.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneServerLauncherAPI extends OneServerBaseAPI{
    private static final String TAG = "OneServerLauncherAPI";
    private String url;

    /**
     * Null until setOnRequestListener, and checked on every callback.
     */
    private OnRequestListener onRequestListener;

    public interface OnRequestListener{
        void onSuccess(String url, JSONObject data);
        void onFailure(String url, int errCode, String strMsg);
    }

    public void setOnRequestListener(OnRequestListener listener){
        this.onRequestListener = listener;
    }

    public void getInfo(){
        url = "https://api.cloud.example/service/nas001/api/v1/app/launcher?client=android";
        httpUtils.get(url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                if (onRequestListener == null){
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.getBoolean("result")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        // Only index 0 is used, and an empty array makes get(0) throw
                        // JSONException, which is reported as -1.
                        JSONObject info = (JSONObject)jsonArray.get(0);
                        onRequestListener.onSuccess(url, info);
                    } else {
                        // When result is false the whole raw reply text is passed as the message
                        // with code -1, instead of a parsed error object.
                        onRequestListener.onFailure(url, -1, data);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures, including a missing "data" array, end here with code -1.
                    onRequestListener.onFailure(url, -1, e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                // Transport failures are logged and then passed on with the HTTP layer's errno.
                Log.d(TAG, "onFailure: strMsg = " + strMsg);
                if (onRequestListener != null) {
                    onRequestListener.onFailure(url, errno, strMsg);
                }
            }
        });
    }
}
