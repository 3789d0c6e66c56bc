/*
 * Looks up an invite code by putting code and token into the query string of a GET request, and
 * reports the outcome to an OnGetCodeInfoListener. A reply whose "result" is false yields the
 * server's error code and message. A reply that cannot be parsed yields code -1, and a transport
 * failure passes the HTTP layer's errno through. setOnGetCodeInfoListener must be called before
 * the reply arrives, because a reply that finds no listener is only logged.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerInviteCodeInfoAPI extends OneServerBaseAPI{
    private static final String TAG = "CodeInfoAPI";
    private String url;

    private String token;
    private String code;

    /**
     * Null until setOnGetCodeInfoListener, and checked separately in each response callback.
     */
    private OnGetCodeInfoListener onGetCodeInfoListener;

    public interface OnGetCodeInfoListener {
        void onSuccess(String url, boolean remarkFlag) throws JSONException;
        void onFailure(String url, int errCode, String strMsg);
    }

    public OneServerInviteCodeInfoAPI(String token, String code){
        this.token = token;
        this.code = code;
    }

    public void setOnGetCodeInfoListener(OnGetCodeInfoListener listener){
        this.onGetCodeInfoListener = listener;
    }

    public void getCodeInfo(){
        url = "https://api.cloud.example/service/nas001/api/v1/user/invite/code";
        httpUtils.get(url + "?code=" + code + "&token=" + token, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                // The raw reply is logged before this check, so it reaches the log even when no
                // listener is set.
                if (onGetCodeInfoListener == null) {
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.getBoolean("result")) {
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                    } else {
                        JSONObject errObj = jsonObj.getJSONObject("error");
                        String strMsg = errObj.getString("msg");
                        // Reads "error" a second time for the code, and a missing "code" throws,
                        // so the catch reports -1 instead.
                        int errCode = jsonObj.getJSONObject("error").getInt("code");
                        onGetCodeInfoListener.onFailure(url, errCode, strMsg);
                    }
                }catch (JSONException e) {
                    // Parse errors are logged here and then reported with code -1 and the
                    // exception text as the message.
                    Log.d(TAG, "onSuccess: JSONException e = " + e);
                    e.printStackTrace();
                    onGetCodeInfoListener.onFailure(url, -1, e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                Log.d(TAG, "onFailure: strMsg = " + strMsg);
                if (onGetCodeInfoListener != null) {
                    // The errno and message from the HTTP layer are passed on without change.
                    onGetCodeInfoListener.onFailure(url, errno, strMsg);
                }
            }
        });
    }
}
