/*
 * Asks the OneServer service to generate an auth code for a given name. genCode signs a freshly
 * drawn random number with VerifyUtils and posts name, random, sign and a fixed client value
 * through the inherited httpUtils. It then parses the JSON reply and hands either the code or the
 * server's error to the registered OnGenCodeListener. The listener should be set before genCode,
 * because the callbacks read the field when the reply arrives.
 */
package com.telvelia.yunpan.model.oneserver;

import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file 类的概述：OneServer  获取auth code 请求
 */
public class OneServerAuthCodeAPI extends OneServerBaseAPI{
    private static final String TAG = "OneServerAuthCodeAPI";
    private OnGenCodeListener genCodeListener;

    private String name;
    /**
     * Hides the url field of OneServerBaseAPI; genCode sets this one, and every callback reports
     * it.
     */
    private String url;

    public OneServerAuthCodeAPI(String name) {
        this.name = name;
    }

    public interface OnGenCodeListener {
        void onSuccess(String strUrl,String code);
        void onFailure(String strUrl, int errCode, String strMsg);
        void onStart(String strUrl);
    }

    public void setGenCodeListener(OnGenCodeListener listener) {
        this.genCodeListener = listener;
    }

    public void genCode() {
        url = "https://api.vendor.example/service/nas001/api/v1/auth/gen/code";
        Map<String, String> paramMap = new HashMap<>();
        // Each call draws a new value from VerifyUtils.random with bounds 100000 and 999999. The
        // signature is computed over that same string, so random and sign must be sent as a pair.
        String random = String.valueOf(VerifyUtils.random(100000, 999999));
        String sign = VerifyUtils.sign(random);
        paramMap.put("name", name);
        paramMap.put("random", random);
        paramMap.put("sign", sign);
        paramMap.put("client", "tv");

        httpUtils.post(url, paramMap, new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable throwable, int errCode, String strMsg) {
                if (genCodeListener != null) {
                    genCodeListener.onFailure(url, errCode, strMsg);
                }
            }
            @Override
            public void onSuccess(String authCode) {
                String code = null;
                // With no listener set, the reply is not parsed at all.
                if (genCodeListener != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(authCode);
                        if (jsonObj.getBoolean("result")) {
                            JSONObject json = jsonObj.getJSONObject("data");
                            if (json != null) {
                                code = json.getString("code");
                                genCodeListener.onSuccess(url,code);
                            }
                        } else {
                            String msg = jsonObj.getJSONObject("error").getString("msg");
                            int errCode = jsonObj.getJSONObject("error").getInt("code");
                            genCodeListener.onFailure(url, errCode, msg);
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON, or a missing or mistyped result, data, code or
                        // error field, ends here and is reported with error code -1.
                        e.printStackTrace();
                        genCodeListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }
        });

        // onStart is called only after post returns, so it comes before the result only if
        // httpUtils delivers replies asynchronously.
        if(genCodeListener != null) {
            genCodeListener.onStart(url);
        }
    }
}
