/*
 * Exchanges an OAuth authorization code for a user-center login with one GET request and turns the
 * JSON reply into an OneServerUserInfo. The tokens and optional Mnet credentials are set on the
 * decoded user. The local record for that uid is inserted or updated through OneServerUserInfoDao,
 * and the new info goes to LoginManage before the listener hears of success. Set the listener
 * before calling doLogin, because the reply is parsed only when one is present; without it nothing
 * is stored.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.db.dao.OneServerUserInfoDao;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用用户中心服务器的OAuth登录接口
 */
public class OneServerMiLoginAPI extends OneServerBaseAPI {
    private OnMiLoginListener onMiLoginListener;
    private final static String TAG = "OneServerMiLoginAPI";
    private String url;

    public void setOnGetUrlListener(OnMiLoginListener onMiLoginListener) {
        this.onMiLoginListener = onMiLoginListener;
    }

    public void doLogin(String code) {
        url = "https://api.nas-cloud.example/service/nas001/api/v1/oauth/mi";
        httpUtils.get(url + "?code=" + code + "&client=android", new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "login response received");
                if (onMiLoginListener != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // getBoolean throws when result is missing or not a boolean, so such a
                        // reply goes to the catch below rather than to the error branch.
                        boolean bSuccess = jo.getBoolean("result");
                        if (bSuccess) {
                            JSONObject jsonData = jo.getJSONObject("data");

                            Type type = new TypeToken<OneServerUserInfo>() {
                            }.getType();
                            OneServerUserInfo newInfo = GsonUtils.decodeJSON(jsonData.getString("user"), type);

                            newInfo.setAccessToken(jsonData.getString("access_token"));
                            newInfo.setRefreshToken(jsonData.getString("refresh_token"));

                            // optJSONObject returns null when memenet is absent, so the Mnet
                            // fields keep whatever the decoded user JSON gave them.
                            JSONObject jsonMemenet = jsonData.optJSONObject("memenet");
                            if (jsonMemenet != null) {
                                String mnetUsername = jsonMemenet.getString("username");
                                String mnetPassword = jsonMemenet.getString("password");
                                newInfo.setMnetUsername(mnetUsername);
                                newInfo.setMnetPassword(mnetPassword);
                            }

                            boolean haveDevice;

                            // This runs before any database write, so a reply without a devices
                            // array throws here and ends in the catch with nothing stored.
                            haveDevice = jsonData.getJSONArray("devices").length() > 0;

                            // The stored user is looked up by the uid from the decoded JSON. An
                            // unknown uid is inserted whole. A known one keeps its other stored
                            // fields and takes only the tokens, login time, Mnet credentials,
                            // avatar and nickname from this login.
                            OneServerUserInfo userInfo = OneServerUserInfoDao.query(newInfo.getUid());
                            if (userInfo == null) {
                                OneServerUserInfoDao.insert(newInfo);
                            } else {
                                userInfo.setAccessToken(newInfo.getAccessToken());
                                userInfo.setRefreshToken(newInfo.getRefreshToken());
                                userInfo.setLoginAt(newInfo.getLoginAt());
                                userInfo.setMnetUsername(newInfo.getMnetUsername());
                                userInfo.setMnetPassword(newInfo.getMnetPassword());
                                userInfo.setAvatar(newInfo.getAvatar());
                                userInfo.setNickname(newInfo.getNickname());
                                OneServerUserInfoDao.update(userInfo);
                            }
                            // The session gets newInfo, not the merged database row, so fields
                            // held only by the stored record are not in it.
                            LoginManage.getInstance().setOneServerUserInfo(newInfo);
                            onMiLoginListener.onSuccess(url, newInfo, haveDevice);
                        } else {
                            String msg = jo.getJSONObject("error").getString("msg");
                            int code = jo.getJSONObject("error").getInt("code");
                            onMiLoginListener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        // Every JSONException in the success path ends here with the fixed code
                        // -40002 and the app's parameter-error string. That includes one thrown by
                        // the listener's own onSuccess, so that listener may get both callbacks.
                        onMiLoginListener.onFailure(url, -40002, MyApplication.getAppContext().getResources().getString(R.string.tip_params_error));
                        e.printStackTrace();
                    }
                }
            }


            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onMiLoginListener != null) {
                    onMiLoginListener.onFailure(url, errorNo, strMsg);
                }
            }
        });

    }


    public interface OnMiLoginListener {
        void onSuccess(String url, OneServerUserInfo newInfo, boolean haveDevice) throws JSONException;

        void onFailure(String url, int errorNo, String strMsg);
    }
}
