/*
 * Signs in by posting the username and password, builds a OneServerUserInfo from the reply's
 * data.user, and attaches the password plus the access and refresh tokens taken from data. It then
 * stores the result in LoginManage before telling the listener. The response handler returns first
 * when no listener is set, so in that case nothing is stored either. Failures are reported in the
 * shared way: the server's error code and msg when "result" is false, -1 for parse errors, and the
 * HTTP errno for transport failures.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerLoginAPI extends OneServerBaseAPI{
    private static final String TAG = "OneServerLoginAPI";
    private String url;

    private String username;
    private String password;
    /**
     * Null until setOnLoginListener, and read both for onStart and when the reply arrives.
     */
    private OnLoginListener onLoginListener;

    public interface OnLoginListener{
        void onStart(String url);
        void onSuccess(String url, OneServerUserInfo userInfo);
        void onFailure(String url, int errCode, String strMsg);
    }

    public OneServerLoginAPI(String userName, String passWord){
        username = userName;
        password = passWord;
    }

    public void setOnLoginListener(OnLoginListener listener){
        this.onLoginListener = listener;
    }

    public void login(){
        if (onLoginListener != null){
            onLoginListener.onStart(url);
        }
        url = "https://api.cloud.example/service/nas001/api/v1/user/login";
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                if (onLoginListener == null){
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // Read once into a local so the same value is both logged and tested.
                    boolean result = jsonObj.getBoolean("result");
                    Log.d(TAG, "Login Result: " + result);
                    if (result) {
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                        Type datatype = new TypeToken<OneServerUserInfo>(){}.getType();
                        // "user" is read as text and decoded into OneServerUserInfo with the
                        // TypeToken type from the line above.
                        OneServerUserInfo info = (OneServerUserInfo) GsonUtils.decodeJSON(dataObj.getString("user"), datatype);
                        // The password comes from the constructor, and both tokens come from
                        // fields of "data" beside "user", where each getString throws if its field
                        // is absent, sending the reply to the catch as -1.
                        info.setPassword(password);
                        info.setAccessToken(dataObj.getString("access_token"));
                        info.setRefreshToken(dataObj.getString("refresh_token"));
                        // Stored before onSuccess, so the listener can already read the signed-in
                        // user from LoginManage.
                        LoginManage.getInstance().setOneServerUserInfo(info);
                        onLoginListener.onSuccess(url, info);
                    } else {
                        JSONObject errObj = jsonObj.getJSONObject("error");
                        String strMsg = errObj.getString("msg");
                        int errCode = jsonObj.getJSONObject("error").getInt("code");
                        // The error code is read through a second lookup of "error", and a missing
                        // field becomes a -1 failure instead.
                        onLoginListener.onFailure(url, errCode, strMsg);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    onLoginListener.onFailure(url, -1, e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                if (onLoginListener != null) {
                    // Transport failures pass the HTTP layer's errno and message through
                    // unchanged.
                    onLoginListener.onFailure(url, errno, strMsg);
                }
            }
        });
    }
}
