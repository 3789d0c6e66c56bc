/*
 * Asks the device to unbind its Baidu netdisk account by posting an "unbind" request with no
 * parameters to the Baidu endpoint. The reply is parsed the same way as in the sibling task APIs,
 * with a true "result" leading to onSuccess. Otherwise the device's error, or a JSON or network
 * error, goes to onFailure.
 */
package com.telvelia.yunpan.model.oneos.api.baidu;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSBDUnbindAPI extends OneOSBaseAPI {
    private OnNotifyListener listener;

    public OneOSBDUnbindAPI(LoginSession loginSession) {
        // This constructor does not assign session itself, so the request uses whatever the
        // inherited session field holds.
        super(loginSession);
    }

    public void setOnListener(OnNotifyListener l) {
        listener = l;
    }

    /**
     * Posts the unbind request and then signals start. Results come only through the listener.
     */
    public void notifys(){
        url = genOneOSAPIUrl("/oneapi/apps/netdisk/baidu");
        // Unbinding takes no arguments, so an empty map is sent.
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The HTTP listener is typed to String, so the reply is parsed directly without
        // String.valueOf.
        httpUtils.postJson(url, new RequestBody("unbind", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable ex, int errorCode, String msg) {
                if(listener != null)
                    listener.onFailure(url, errorCode, msg);
            }

            @Override
            public void onSuccess(String result) {
                // The whole parse is skipped when no listener is set.
                if(listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean resultStatus = jsonObject.getBoolean("result");
                        if(resultStatus){
                            listener.onSuccess(url);
                        }else {
                            JSONObject jsonObject2 = jsonObject.getJSONObject("error");
                            int errCode = jsonObject2.getInt("code");
                            String errMsg = jsonObject2.getString("msg");
                            listener.onFailure(url, errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // The error text is read through the inherited context field.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        // onStart is called only after the request has been handed to httpUtils, unlike the
        // sibling classes, which report start before posting.
        if(listener != null){
            listener.onStart(url);
        }
    }

    public interface OnNotifyListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorCode, String msg);
    }
}
