/*
 * Removes a user in two steps: first through OneOSUserManageAPI with the current login session,
 * deleting the account by username, then, only if that succeeds, by posting token, sn and del_uid
 * to the server's remove endpoint. Both outcomes reach the caller through one
 * OnDeleteUserListener. A failure in the first step is passed through with that step's url, and a
 * failure in the second with the remove url. The listener is read when each callback runs, so it
 * must be set before the responses arrive; while it is null, replies are ignored.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.api.OneOSUserManageAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerDeleteUserAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerDeleteUserAPI";

    private String token;
    private String sn;
    private String del_uid;
    private String username;

    private String url;
    private OnDeleteUserListener deleteUserListener;

    public OneServerDeleteUserAPI(String token, String sn, String del_uid, String username) {
        this.token = token;
        this.sn = sn;
        this.del_uid = del_uid;
        this.username = username;
    }

    public void setDeleteUserListener(OnDeleteUserListener deleteUserListener) {
        this.deleteUserListener = deleteUserListener;
    }

    /**
     * The device-side delete runs first, and the server request is sent from inside its success
     * callback, so the server record is not touched when the device step fails.
     */
    public void deleteUser() {
        OneOSUserManageAPI api = new OneOSUserManageAPI(LoginManage.getInstance().getLoginSession(),
                new OneOSUserManageAPI.OnUserManageListener() {
                    @Override
                    public void onStart(String url) {
                    }

                    @Override
                    public void onSuccess(String url, String result) {
                        final String removeUrl = "https://api.nas.example/service/nas001/api/v1/user/remove";
                        Map<String, String> params = new HashMap<>();
                        params.put("token", token);
                        params.put("sn", sn);
                        params.put("del_uid", del_uid);
                        // The reply is read as JSON with a boolean result; false carries error.msg
                        // and error.code, which are forwarded as the failure message and code.
                        httpUtils.post(removeUrl, params, new OnHttpListener<String>() {
                            @Override
                            public void onSuccess(String data) {
                                // With no listener set, the reply is neither parsed nor logged.
                                if (deleteUserListener != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(data);
                                        boolean result = jsonObject.getBoolean("result");
                                        Log.d(TAG, "result = " + data);
                                        if (result) {
                                            deleteUserListener.onSuccess(removeUrl);
                                        } else {
                                            String msg = jsonObject.getJSONObject("error").getString("msg");
                                            int code = jsonObject.getJSONObject("error").getInt("code");
                                            deleteUserListener.onFailure(removeUrl, code, msg);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A body that is not JSON, or lacks result or the error
                                        // fields, is reported with code -1 and the parser's
                                        // message.
                                        deleteUserListener.onFailure(removeUrl, -1, e.getMessage());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo, String strMsg) {
                                if (deleteUserListener != null) {
                                    deleteUserListener.onFailure(removeUrl, errorNo, strMsg);
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure(String url, int errorNo, String strMsg) {
                        if (deleteUserListener != null) {
                            // Reports the device step's own url rather than the remove url, which
                            // tells the caller which step failed.
                            deleteUserListener.onFailure(url, errorNo, strMsg);
                        }
                    }
                });
        api.delete(username);
    }

    /**
     * deleteUser does not call onStart; onSuccess receives the remove url.
     */
    public interface OnDeleteUserListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
