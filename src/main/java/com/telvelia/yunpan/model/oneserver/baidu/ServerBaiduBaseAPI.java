package com.telvelia.yunpan.model.oneserver.baidu;

import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneserver.OneServerBaseAPI;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared plumbing of the Baidu pan requests: the cloud's envelope {result, data, error{code, msg}}
 * and Baidu's own answers {errno, errmsg, ...}.
 */
abstract class ServerBaiduBaseAPI extends OneServerBaseAPI {
    /** The cloud's Baidu calls for the bound device live under this path. */
    static final String BAIDU_TASK_URL = "https://api.nas-cloud.example/service/nas001/api/v1/user/device/baidu";

    interface OnAnswer {
        void onAnswer(JSONObject answer) throws JSONException;
    }

    interface OnError {
        void onError(int errorNo, String msg);
    }

    /** The params without null values, as text. */
    static Map<String, String> params(Object... keyValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                params.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
            }
        }
        return params;
    }

    /** A cloud call to url (form POST or GET query): ok gets the answer when its result is true. */
    void cloud(boolean post, Map<String, String> params, final OnAnswer ok, final OnError err) {
        OnHttpListener<String> listener = new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject answer = new JSONObject(result);
                    if (answer.getBoolean("result")) {
                        ok.onAnswer(answer);
                    } else {
                        JSONObject error = answer.getJSONObject("error");
                        err.onError(error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    err.onError(HttpErrorNo.ERR_JSON_EXCEPTION, e.toString());
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String msg) {
                err.onError(errorNo, msg);
            }
        };
        if (post) {
            httpUtils.post(url, params, listener);
        } else {
            httpUtils.get(url, params, listener);
        }
    }

    /**
     * A Baidu pan call to url with the query (and, if form is not null, a form POST): ok gets the
     * answer when errno is 0. Otherwise err gets errno and errmsg, or, if wrapped, ERR_DEFAULT and
     * the whole answer.
     */
    void baidu(Map<String, String> query, Map<String, String> form, final boolean wrapped, final OnAnswer ok, final OnError err) {
        OnHttpListener<String> listener = new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject answer = new JSONObject(result);
                    int errno = answer.optInt("errno", 0);
                    if (errno == 0) {
                        ok.onAnswer(answer);
                    } else if (wrapped) {
                        err.onError(HttpErrorNo.ERR_DEFAULT, result);
                    } else {
                        err.onError(errno, answer.optString("errmsg", result));
                    }
                } catch (JSONException e) {
                    err.onError(HttpErrorNo.ERR_JSON_EXCEPTION, e.toString());
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String msg) {
                err.onError(errorNo, msg);
            }
        };
        if (form == null) {
            httpUtils.get(url, query, listener);
            return;
        }
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            builder.addQueryParameter(e.getKey(), e.getValue());
        }
        httpUtils.post(builder.build().toString(), form, listener);
    }
}
