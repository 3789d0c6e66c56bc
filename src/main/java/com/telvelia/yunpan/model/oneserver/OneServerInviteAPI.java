/*
 * Sends an invite for a phone number to the device named by sn, and on a positive reply also
 * creates a matching user through OneOSUserManageAPI, then sets that user's space five seconds
 * later. All request values are fixed by the constructor. setInviteListener must be called before
 * the reply arrives, because the response handler returns at once when no listener is set, and
 * then neither the report nor the follow-up user steps happen. Outcomes reach the listener as
 * onSuccess or onFailure together with the request url, while onStart is declared but never called
 * here.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.api.OneOSUserManageAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerInviteAPI extends OneServerBaseAPI{
    private static final String TAG = "OneServerInviteAPI";
    private String url;

    private String token;
    private String sn;
    private String nation;
    private String phone;
    /**
     * Not sent with the invite; it is applied only by the delayed chspace call after a successful
     * reply.
     */
    private long   space;

    /**
     * Null until setInviteListener is called, and read when the response arrives rather than when
     * invite() is called.
     */
    private OnInviteListener inviteListener;

    public interface OnInviteListener{
        void onStart(String url);
        void onSuccess(String url) ;
        void onFailure(String url, int errCode, String strMsg);
    }

    public OneServerInviteAPI(String token, String sn, String nation, String phone, long space){
        this.token = token;
        this.sn = sn;
        this.nation = nation;
        this.phone = phone;
        this.space = space;
    }

    public void setInviteListener(OnInviteListener listener){
        this.inviteListener = listener;
    }

    public void invite(){
        // Kept in a field so both response callbacks can hand the same address back to the
        // listener.
        url = "https://api.cloud.example/service/nas001/api/v1/user/invite";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("nation", nation);
        params.put("phone", phone);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                // Returning here skips the user creation and the space change below as well as the
                // report.
                if (inviteListener == null){
                    return;
                }
                Log.d(TAG, "result = " + data);
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // getBoolean throws JSONException when "result" is missing or not a boolean,
                    // which goes to the catch and is reported as code -1.
                    if (jsonObj.getBoolean("result")) {
                        // 在用户salt添加分区用户
                        OneOSUserManageAPI userManageAPI = new OneOSUserManageAPI(LoginManage.getInstance().getLoginSession());
                        // Creates the user named by the phone number through the OneOS session
                        // that LoginManage holds at this moment.
                        userManageAPI.add(phone, "123456");
                        // 延时5秒在用户salt改分区用户空间
                        final Timer timer = new Timer();
                        TimerTask tt = new TimerTask() {
                            @Override
                            public void run() {
                                OneOSUserManageAPI userManageAPI = new OneOSUserManageAPI(LoginManage.getInstance().getLoginSession());
                                userManageAPI.chspace(phone, space);
                                timer.cancel();
                            }
                        };
                        // The 5000 ms delay separates add from chspace, and onSuccess below fires
                        // right away, before the space change has run.
                        timer.schedule(tt, 5000);
                        inviteListener.onSuccess(url);
                    } else {
                        JSONObject errObj = jsonObj.getJSONObject("error");
                        String strMsg = errObj.getString("msg");
                        // Code and msg both come from the "error" object, and a missing object or
                        // field throws, which turns the report into code -1 with the exception
                        // message.
                        int errCode = jsonObj.getJSONObject("error").getInt("code");
                        inviteListener.onFailure(url, errCode, strMsg);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    inviteListener.onFailure(url, -1, e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                if (inviteListener != null){
                    // Transport failures pass the HTTP layer's errno and message through
                    // unchanged.
                    inviteListener.onFailure(url, errno, strMsg);
                }
            }
        });
    }
}
