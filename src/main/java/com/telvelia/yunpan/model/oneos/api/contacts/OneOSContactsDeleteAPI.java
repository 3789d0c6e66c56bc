/*
 * Sends a delete command for one contacts backup and reports the outcome through an optional
 * listener. delete builds the command map, hands it to httpUtils.postJson, then fires onStart. The
 * response callback turns a transport error, a server error object or a JSON parse error into
 * onFailure, and a true result into onSuccess. The url field is set by delete and read again by
 * the callbacks.
 */
package com.telvelia.yunpan.model.oneos.api.contacts;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSContactsDeleteAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSContactsDeleteAPI.class.getSimpleName();

    /**
     * Optional; when null the request is still sent, but its response is neither parsed nor
     * reported.
     */
    private OnRequestListener listener;

    public OneOSContactsDeleteAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * 彻底删除联系人备份记录
     *
     * @param id （int）（必须）备份id
     */
    public void delete(int id) {
        url = genOneOSAPIUrl("/oneapi/backup");

        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("cmd", "delete");
        valueMap.put("id", id);

        // The "contacts" tag and the session travel with the command map; the same endpoint serves
        // other commands, told apart by cmd.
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
                        // A false result means the server put a code and msg under error; those
                        // are passed on instead of a generic error.
                        Boolean result = root.getBoolean("result");
                        if(result){
                            listener.onSuccess(url);
                        }else{
                            JSONObject errorInfo = root.getJSONObject("error");
                            int errorNo = errorInfo.getInt("code");
                            String strError = errorInfo.getString("msg");
                            listener.onFailure(url, errorNo,  strError);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing result, error, code or msg key lands here and is reported with
                        // the app's JSON error code and localized text.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
