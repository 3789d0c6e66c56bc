/*
 * Looks up a device's display name: getInfo sends a GET with the access token and serial number in
 * the query string, then searches the returned data array for that serial. The listener hears
 * onStart before the request, then onSuccess with the name or onFailure with a code and message.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneServerDeviceInfoAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerDeviceInfoAPI";

    private String accessToken;
    private String url;
    private OnDeviceInfoListener onDeviceInfoListener;

    public OneServerDeviceInfoAPI(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setOnListDeviceListener(OnDeviceInfoListener onListDeviceListener) {
        onDeviceInfoListener = onListDeviceListener;
    }

    public void getInfo(final String sn) {
        url = "https://api.nas.example/service/nas001/api/v1/device";
        if (onDeviceInfoListener != null) {
            onDeviceInfoListener.onStart(url);
        }
        // The token and serial are appended to the query string directly, exactly as given.
        httpUtils.get(url + "?" + "token" + "=" + accessToken + "&" + "sn" + "=" + sn, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                if (onDeviceInfoListener != null) {
                    try {
                        String name = null;
                        JSONObject all = new JSONObject(data);
                        if (all.getBoolean("result")) {
                            JSONArray jsonArray = all.getJSONArray("data");
                            // Stops at the first entry whose sn matches the requested one ignoring
                            // case, so "ab12" matches "AB12". If none matches, name stays null and
                            // onSuccess still receives null.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                String devSn = jsonObject.getString("sn");
                                if (devSn.equalsIgnoreCase(sn)) {
                                    name = jsonObject.getString("name");
                                    break;
                                }
                            }
                            // This call sits inside the try and the listener's onSuccess may throw
                            // JSONException, so such an exception is turned into onFailure with
                            // code -1.
                            onDeviceInfoListener.onSuccess(url, name);
                        } else {
                            String msg = all.getJSONObject("error").getString("msg");
                            int code = all.getJSONObject("error").getInt("code");
                            onDeviceInfoListener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onDeviceInfoListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onDeviceInfoListener != null) {
                    onDeviceInfoListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnDeviceInfoListener{
        void onStart(String url);
        /**
         * data is the device name, or null when the serial was not in the list.
         */
        void onSuccess(String url, String data) throws JSONException;
        void onFailure(String url, int errorNo, String strMsg);
    }
}
