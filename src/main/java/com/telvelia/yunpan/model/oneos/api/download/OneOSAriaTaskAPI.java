/*
 * Builds an aria2 JSON-RPC request from an AriaCmd, posts it with the shared OkHttp client and
 * turns the reply into one listener call. getTaskList reuses the list command chosen by
 * initAriaCmdParam, or active tasks when none was chosen; doOperateAriaTask sends any command.
 * onStart and a request that cannot be built are reported on the caller's thread, and network
 * results are posted to the main looper before answer decides between success and failure.
 */
package com.telvelia.yunpan.model.oneos.api.download;

import android.os.Handler;
import android.os.Looper;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.HttpRequest;
import com.telvelia.yunpan.model.http.OkhttpUtil;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.aria.AriaCmd;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends aria2 JSON-RPC commands to the device's aria2 ("http://ip:port/aria2" + endUrl), the
 * session as aria2's secret token. onSuccess gets the JSON-RPC "result" value as text (a task list
 * array, a task object, a gid or "OK"); an aria2 error gives its code and message, and a
 * multicall that failed in part gives the first failure. Listeners hear on the main thread.
 */
public class OneOSAriaTaskAPI extends OneOSBaseAPI {
    private static final String ARIA2_BASE = "/aria2";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private OnTaskListener onListener;
    /**
     * The list command reused by each getTaskList call until initAriaCmdParam replaces it.
     */
    private AriaCmd listCmd;

    public OneOSAriaTaskAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnTaskListener onListener) {
        this.onListener = onListener;
    }

    /**
     * Picks the list getTaskList asks for: 1 active tasks, 0 waiting and paused ones, 2 stopped
     * ones (complete, failed, removed).
     */
    public void initAriaCmdParam(int query) {
        listCmd = new AriaCmd();
        // Any value other than 1 or 0 falls to the last branch: for example 2 and -1 both ask for
        // stopped tasks.
        listCmd.setAction(query == 1 ? AriaCmd.AriaAction.TELL_ACTIVE
                : query == 0 ? AriaCmd.AriaAction.TELL_WAITING : AriaCmd.AriaAction.TELL_STOPPED);
    }

    public void getTaskList() {
        if (listCmd == null) {
            initAriaCmdParam(1);
        }
        doOperateAriaTask(listCmd);
    }

    public void doOperateAriaTask(final AriaCmd cmd) {
        url = genOneOSAPIUrl(ARIA2_BASE + cmd.getEndUrl());
        // Captured in a final local because the url field is overwritten if this object sends
        // another command before the reply arrives.
        final String requestUrl = url;
        if (onListener != null) {
            onListener.onStart(requestUrl);
        }
        final Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            // toRequest can throw JSONException and OkHttp's builder rejects a malformed URL with
            // IllegalArgumentException; either is reported at once and nothing is sent.
            request = new Request.Builder().url(requestUrl).post(RequestBody.create(JSON, cmd.toRequest(session))).build();
        } catch (JSONException | IllegalArgumentException e) {
            failure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, String.valueOf(e.getMessage()));
            return;
        }
        OkhttpUtil.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        failure(requestUrl, HttpRequest.failureNo(e), String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // try-with-resources closes the response once the body is read; a read failure
                // takes the same path as a network failure.
                try (Response r = response) {
                    body = r.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                final String answer = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing runs on the main thread after posting, so every listener call
                        // from here on is on the main thread.
                        answer(requestUrl, answer);
                    }
                });
            }
        });
    }

    private void answer(String requestUrl, String body) {
        try {
            JSONObject root = new JSONObject(body);
            // A JSON-RPC error object wins over any result: its code and message become the
            // failure.
            JSONObject error = root.optJSONObject("error");
            if (error != null) {
                failure(requestUrl, error.optInt("code"), error.optString("message"));
                return;
            }
            // get throws JSONException when result is absent, which ends in the catch below.
            Object result = root.get("result");
            if (result instanceof JSONArray) {
                JSONArray array = (JSONArray) result;
                for (int i = 0; i < array.length(); i++) {
                    // In a system.multicall answer each entry is a one-item array holding the
                    // value or an object with faultCode; optJSONObject returns null for the
                    // arrays, and list answers hold task objects without faultCode, so only failed
                    // calls stop here. Example: [["OK"], {"faultCode":1,...}] gives failure code
                    // 1.
                    JSONObject fault = array.optJSONObject(i);
                    if (fault != null && fault.has("faultCode")) {
                        failure(requestUrl, fault.optInt("faultCode"), fault.optString("faultString"));
                        return;
                    }
                }
            }
            if (onListener != null) {
                // String.valueOf gives an array or object as JSON text, and a string result such
                // as a gid as is.
                onListener.onSuccess(requestUrl, String.valueOf(result));
            }
        } catch (JSONException e) {
            failure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
        }
    }

    private void failure(String requestUrl, int errorNo, String msg) {
        if (onListener != null) {
            onListener.onFailure(requestUrl, errorNo, msg);
        }
    }

    public interface OnTaskListener {
        void onStart(String url);

        void onSuccess(String url, String result);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
