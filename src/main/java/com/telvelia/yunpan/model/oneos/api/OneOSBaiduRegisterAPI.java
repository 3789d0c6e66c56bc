/*
 * Registers a Baidu netdisk access token with the device through one of two endpoints. register
 * stores the token, then calls either registerD or registerS. registerD posts a JSON "register"
 * request with the login session to /oneapi/apps/netdisk/baidu. registerS sends a GET to a BD URL
 * with the token as a query parameter. Each path calls onStart, then reports a device id on
 * success or an error code and message on failure through OnRegisterListener.
 */
package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户百度网盘接入设备API
 */
public class OneOSBaiduRegisterAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSBaiduRegisterAPI.class.getSimpleName();

    /**
     * The login session supplies the device address and the session value sent in registerD's
     * request body.
     */
    public OneOSBaiduRegisterAPI(LoginSession session) {
        super(session);
    }

    /**
     * Set only by register; calling registerS or registerD directly sends whatever token is
     * stored, which is null at first.
     */
    private String bdToken;

    public interface OnRegisterListener {
        void onStart(String url);

        void onSuccess(String url, String deviceId);

        void onFailure(String url, int errno, String errmsg);
    }

    /**
     * Must be set before a reply arrives, because the parsing paths call it without a null check.
     */
    private OnRegisterListener listener;

    public void setListener(OnRegisterListener listener) {
        this.listener = listener;
    }

    public void register(boolean isDConnect, String bdToken) {
        this.bdToken = bdToken;
        if (isDConnect) {
            registerD();
        } else {
            registerS();
        }
    }

    public void registerS() {
        url = genOneOSAPIBDUrl("/register");
        if (listener != null) {
            listener.onStart(url);
        }
        // The token is appended as given, with no URL encoding.
        String registUrl = url + "?access_token=" + bdToken;
        httpUtils.get(registUrl, new OnHttpListener() {
            @Override
            public void onSuccess(Object o) {
                String result = String.valueOf(o);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // Status is a numeric errno: 0 yields device_id, 1 and 2 are remapped to
                    // -40000 and -40002 with the server's errmsg, and any other value is passed
                    // through as is.
                    int errno = jsonObj.getInt("errno");
                    if (errno == 0) {
                        String deviceId = jsonObj.getString("device_id");
                        listener.onSuccess(url, deviceId);
                    } else if (1 == errno) {
                        String errmsg = jsonObj.getString("errmsg");
                        listener.onFailure(url, -40000, errmsg);
                    } else if (2 == errno) {
                        String errmsg = jsonObj.getString("errmsg");
                        listener.onFailure(url, -40002, errmsg);
                    } else {
                        listener.onFailure(url, jsonObj.getInt("errno"), jsonObj.getString("errmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String errmsg = context.getResources().getString(R.string.error_json_exception);
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, errmsg);
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                // Transport failures pass the HTTP layer's errno and message straight through.
                if (listener != null) {
                    listener.onFailure(url, errno, strMsg);
                }
            }
        });
    }

    /**
     * Wraps the token in the standard request body, and the reply carries a result flag plus
     * either a data or an error object.
     */
    public void registerD() {
        url = genOneOSAPIUrl("/oneapi/apps/netdisk/baidu");
        if (listener != null) {
            listener.onStart(url);
        }
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("access_token", bdToken);
        RequestBody body = new RequestBody("register", session, content);
        httpUtils.postJson(url, body, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    boolean result = jsonObj.getBoolean("result");
                    if (result) {
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                        // Here device_id is read from the nested data object, not from the top
                        // level as in registerS.
                        String deviceId = dataObj.getString("device_id");
                        listener.onSuccess(url, deviceId);
                    } else {
                        JSONObject errorInfo = jsonObj.getJSONObject("error");
                        int errno = errorInfo.getInt("code");
                        String errmsg = errorInfo.getString("msg");
                        listener.onFailure(url, errno, errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String errmsg = context.getResources().getString(R.string.error_json_exception);
                    // A reply that is not valid JSON, or that lacks the expected keys, is reported
                    // as ERR_JSON_EXCEPTION with a localized message.
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, errmsg);
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errno, strMsg);
                }
            }
        });
    }
}
