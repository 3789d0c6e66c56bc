/*
 * Asks the server to generate an invite code for device sn, posting token, sn and remark as a
 * parameter map, and hands the returned code to an OnGenCodeListener. When "result" is true the
 * code is read from data.code. When it is false, the error object's code and msg are reported. Any
 * JSONException is reported with code -1. genCode itself raises onStart once httpUtils.post has
 * returned.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerInviteGenCodeAPI extends OneServerBaseAPI{
    private static final String TAG = "OneServerInviteGenCodeAPI";
    private String url;

    private String token;
    private String sn;
    /**
     * Sent as given in the parameter map; no check is made here on null or empty values.
     */
    private String remark;

    /**
     * Null until setGenCodeListener, and checked both in the response handler and before onStart.
     */
    private OnGenCodeListener genCodeListener;

    public interface OnGenCodeListener{
        void onStart(String url);
        void onSuccess(String url, String code);
        void onFailure(String url, int errCode, String strMsg);
    }

    public OneServerInviteGenCodeAPI(String token, String sn, String remark){
        this.token = token;
        this.sn = sn;
        this.remark = remark;
    }

    public void setGenCodeListener(OnGenCodeListener listener){
        this.genCodeListener = listener;
    }

    public void genCode(){
        url = "https://api.cloud.example/service/nas001/api/v1/user/invite/gen/code";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("remark", remark);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                // With no listener the reply is dropped before it is even logged.
                if ( genCodeListener == null){
                    return;
                }
                Log.d(TAG, "onSuccess: result =" + data);
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.getBoolean("result")) {
                        // getJSONObject throws when "data" is absent or not an object, so that
                        // case reaches the catch and is reported as -1.
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                        if (dataObj != null){
                            // getString also throws when "code" is missing, which likewise becomes
                            // a -1 failure rather than a success with no code.
                            String code = dataObj.getString("code");
                            genCodeListener.onSuccess(url, code);
                        }
                    } else {
                        JSONObject errObj = jsonObj.getJSONObject("error");
                        String strMsg = errObj.getString("msg");
                        // The code is read from the same "error" object as the message, through a
                        // second lookup.
                        int errCode = jsonObj.getJSONObject("error").getInt("code");
                        genCodeListener.onFailure(url, errCode, strMsg);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    genCodeListener.onFailure(url, -1, e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                if (genCodeListener != null){
                    genCodeListener.onFailure(url, errno, strMsg);
                }
            }
        });
        // onStart is raised after post() returns, so whether it comes before the reply depends on
        // how httpUtils delivers responses.
        if (genCodeListener != null){
            genCodeListener.onStart(url);
        }
    }
}
