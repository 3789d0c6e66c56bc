/*
 * Transfers the admin role on a device to another user. changeAdmin posts token, sn and to_uid to
 * the OneServer service. When the reply's result is true, it calls OneOSUserManageAPI.modifyAdmin
 * with toUser on the current LoginManage session, and only then reports onSuccess. Errors from the
 * service, or from parsing the reply, go to onFailure with the server's code or -1.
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

public class OneServerChangeAdminAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerChangeAdminAPI";

    private String token;
    private String sn;
    private String toUid;
    /**
     * toUser is never sent in the HTTP request; it is passed only to modifyAdmin after the service
     * accepts the change, while toUid is the value the service receives.
     */
    private String toUser;
    private String url;

    private OnChangeAdminListener changeAdminListener;

    public interface OnChangeAdminListener {
        void onSuccess(String strUrl);

        void onStart(String strUrl);

        void onFailure(String strUrl, int errCode, String strMsg);
    }


    public OneServerChangeAdminAPI(String token, String sn, String toUid, String toUser) {
        this.token = token;
        this.sn = sn;
        this.toUid = toUid;
        this.toUser = toUser;
    }

    public void setChangeAdminListener(OnChangeAdminListener changeAdminListener) {
        this.changeAdminListener = changeAdminListener;
    }

    public void changeAdmin() {
        url = "https://api.vendor.example/service/nas001/api/v1/user/modify/admin";
        Map<String, String> paramMap = new HashMap();
        paramMap.put("token", token);
        paramMap.put("sn", sn);
        paramMap.put("to_uid", toUid);
        httpUtils.post(url, paramMap, new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable throwable,int errCode, String strMsg) {
                if (changeAdminListener != null) {
                    changeAdminListener.onFailure(url, errCode, strMsg);
                }
            }

            @Override
            public void onSuccess(String result) {
                if (changeAdminListener != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // The response is logged only after result parses, so a reply without a
                        // result field reaches the catch without being logged.
                        boolean ret = jsonObj.getBoolean("result");
                        Log.d(TAG, "result = " + result);
                        if (ret) {
                            // This runs before onSuccess and uses whatever session LoginManage
                            // holds when the reply arrives. Nothing here inspects its outcome, so
                            // onSuccess reflects only the service reply.
                            new OneOSUserManageAPI(LoginManage.getInstance().getLoginSession()).modifyAdmin(toUser);
                            changeAdminListener.onSuccess(url);
                        } else {
                            String msg = jsonObj.getJSONObject("error").getString("msg");
                            int errCode = jsonObj.getJSONObject("error").getInt("code");
                            changeAdminListener.onFailure(url, errCode, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        changeAdminListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }
        });
    }
}
