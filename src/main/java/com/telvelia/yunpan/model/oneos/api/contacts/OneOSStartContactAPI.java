/*
 * Asks the backup service to open a new contacts backup and returns the backup id it assigns.
 * request sends the request command with the client platform, app version, device model and device
 * identifier, posts it asynchronously, then fires onStart. A successful reply carries data.id,
 * which is handed to onSuccess; delete, list and push each take a backup id as a parameter.
 */
package com.telvelia.yunpan.model.oneos.api.contacts;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.AppVersionUtils;
import com.telvelia.yunpan.utils.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSStartContactAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSStartContactAPI.class.getSimpleName();
    /**
     * Fixed to "android" in the constructor and sent as client on every request.
     */
    private String client;
    /**
     * app_ver and cli_ver are refreshed from the device at the start of each request, so they
     * reflect the values at send time.
     */
    private String app_ver;
    private String cli_ver;

    private OnRequestListener listener;

    public OneOSStartContactAPI(LoginSession loginSession) {
        super(loginSession);
        client = "android";
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * 请求联系人备份
     */
    public void request() {
        //获取当前APP版本
        app_ver = AppVersionUtils.getAppVersion();
        //获取设备型号
        cli_ver = SystemUtil.getSystemModel();
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("cmd", "request");
        valueMap.put("cli_ver", cli_ver);
        valueMap.put("app_ver", app_ver);
        valueMap.put("client", client);
        // cli_sn is read through the base class context at call time.
        valueMap.put("cli_sn", SystemUtil.getIMEI(context));
        RequestBody requestBody = new RequestBody("contacts",session, valueMap);
        httpUtils.postJson(url, requestBody, new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }

            @Override
            public void onSuccess(String strData) {
                if(listener!=null){
                    try {
                        JSONObject root = new JSONObject(strData);
                        Boolean result = root.getBoolean("result");
                        if(result){
                            JSONObject dataObjs = root.getJSONObject("data");
                            if (dataObjs != null){
                                // A reply without data, or without an integer id under it, is
                                // reported through the JSON error branch.
                                listener.onSuccess(url,dataObjs.getInt("id"));
                            }
                        } else{
                            JSONObject errorInfo = root.getJSONObject("error");
                            int errorNo = errorInfo.getInt("code");
                            String strError = errorInfo.getString("msg");
                            // Server-side refusals arrive as result false with error.code and
                            // error.msg, forwarded unchanged.
                            listener.onFailure(url, errorNo,  strError);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        // onStart follows the postJson call here, whereas list reports start before it sends.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, int id);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
