/*
 * Renames a device on the server: setDeviceName posts the access token, serial number and new
 * name, then reads the boolean result in the JSON reply. True calls onSuccess and false forwards
 * error.code and error.msg to onFailure. A reply that cannot be parsed is reported as code -1 with
 * the parser's message, and transport failures pass through with their own code.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerDeviceNameAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerDeviceNameAPI";

    private String accessToken;
    private String name;
    private String url;
    private String sn;
    private OnSetNameListener setNameListener;

    public OneServerDeviceNameAPI(String accessToken, String sn, String name) {
        this.accessToken = accessToken;
        this.sn = sn;
        this.name = name;
    }

    public void setSetNameListener(OnSetNameListener onSetNameListener) {
        this.setNameListener = onSetNameListener;
    }
    public void setDeviceName() {
        // url is kept in a field so that the callbacks, which run later, report the endpoint that
        // was posted to.
        url = "https://api.nas.example/service/nas001/api/v1/device/info";
        Map<String, String> params = new HashMap<>();
        params.put("token", accessToken);
        params.put("sn", sn);
        params.put("name", name);
        // The listener is read when the reply arrives, so it can still be set after this call, as
        // long as that happens before the response.
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                // Without a listener, the reply is neither logged nor parsed.
                if (setNameListener != null) {
                    Log.d(TAG, "result = " + data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            setNameListener.onSuccess(url);
                        } else {
                            String msg = jsonObject.getJSONObject("error").getString("msg");
                            int code = jsonObject.getJSONObject("error").getInt("code");
                            setNameListener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setNameListener.onFailure(url, -1, e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (setNameListener != null) {
                    setNameListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * setDeviceName does not call onStart.
     */
    public interface OnSetNameListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
