/*
 * Asks the OneServer service which devices in a list of serial numbers are bound. list reports
 * onStart, encodes snList as a JSON array in the query string next to the token, and sends a GET.
 * From the reply it collects the sn of every data entry whose bind flag is true into bindList,
 * which goes to OnListDeviceListener.onSuccess. A false result or any parse problem goes to
 * onFailure instead.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.GsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file 类的概述：OneServer 查询设备是否绑定 请求
 */
public class OneServerCheckBindAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerCheckBindAPI";
    private OnListDeviceListener onListDeviceListener;

    /**
     * A new list replaces this one on each successful reply, so a list handed to an earlier
     * onSuccess is not changed by later calls.
     */
    private ArrayList<String> bindList = new ArrayList();
    private ArrayList<String> snList;

    private String accessToken;
    private String url;

    public interface OnListDeviceListener {
        void onSuccess(String strUrl, ArrayList arrBindList) throws JSONException;
        void onFailure(String strUrl, int errCode, String strMsg);
        void onStart(String strUrl);
    }

    public OneServerCheckBindAPI(String accessToken, ArrayList<String> snList) {
        this.accessToken = accessToken;
        this.snList = snList;
    }

    public void setOnListDeviceListener(OnListDeviceListener listener) {
        this.onListDeviceListener = listener;
    }

    public void list() {
        url = "https://api.vendor.example/service/nas001/api/v1/device/info";

        if (onListDeviceListener != null) onListDeviceListener.onStart(url);

        // This empty JSON array is sent, unencoded, when EmptyUtils reports snList as empty or
        // when URL encoding throws.
        String sn = "[]";
        if (!EmptyUtils.isEmpty(snList)) {
            try {
                // The JSON text is URL-encoded before it goes into the query; for example,
                // ["A1","B2"] becomes %5B%22A1%22%2C%22B2%22%5D.
                sn = URLEncoder.encode(GsonUtils.encodeJSON(snList), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // params
        String requestUrl = url + "?" + "token" + "=" + accessToken
            + "&" + "sn" + "=" + sn;

        httpUtils.get(requestUrl, new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable throwable,int errCode, String strMsg) {
                if (onListDeviceListener != null) onListDeviceListener.onFailure(url, errCode, strMsg);
            }

            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                if (onListDeviceListener != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.getBoolean("result")) {

                            JSONArray data = jsonObj.getJSONArray("data");
                            bindList = new ArrayList<>();

                            // For data [{sn:A1,bind:true},{sn:B2,bind:false}] the loop yields
                            // [A1]. An entry lacking sn or bind throws, and the whole reply is
                            // then reported as a failure with no partial list.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                String s = obj.getString("sn");
                                boolean b = obj.getBoolean("bind");
                                Log.d(TAG, "onSuccess: sn   == " + s);
                                Log.d(TAG, "onSuccess: bind == " + b);
                                if (b) {
                                    bindList.add(s);
                                }
                            }

                            // The listener may throw JSONException here; the catch below turns it
                            // into onFailure with code -1, after onSuccess has already begun.
                            onListDeviceListener.onSuccess(url, bindList);

                        } else {
                            String msg = jsonObj.getJSONObject("error").getString("msg");
                            int errCode = jsonObj.getJSONObject("error").getInt("code");
                            onListDeviceListener.onFailure(url, errCode, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onListDeviceListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }
        });
    }
}
