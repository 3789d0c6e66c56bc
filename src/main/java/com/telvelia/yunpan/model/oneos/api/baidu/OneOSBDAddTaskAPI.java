/*
 * Builds requests that ask the device to add Baidu netdisk transfer tasks, one for uploads and one
 * for downloads. Each method points the inherited url at the same Baidu endpoint, tells the
 * listener the request is starting, and posts a JSON body through httpUtils. The first RequestBody
 * argument, "upload" or "download", selects the operation. The asynchronous reply is turned into
 * exactly one onSuccess or onFailure call on the listener. The listener must be set before a call,
 * or that call's start and result are dropped.
 */
package com.telvelia.yunpan.model.oneos.api.baidu;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.baidu.AddTaskBean;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSBDAddTaskAPI extends OneOSBaseAPI {
    /**
     * Receives every callback for every call on this instance; if it is null, nothing is reported.
     */
    private OnGetTaskListener onListener;
    private static final String TAG = OneOSBDAddTaskAPI.class.getSimpleName();

    public OneOSBDAddTaskAPI(LoginSession loginSession) {
        super(loginSession);
        // Puts the login session's token into the inherited session field, which each RequestBody
        // below is built with.
        super.session = loginSession.getSession();
    }
    /**
     * 设置回调接口
     *
     */
    public void setOnListener(OnGetTaskListener l) {
        onListener = l;
    }


    /**
     * Asks the device to upload each local path in the list to to_dir on the netdisk. The result
     * arrives through the listener, not a return value.
     */
    public void addUpload(final ArrayList<String> path, String to_dir){
        // The callbacks below read this instance field when the reply arrives, not a local copy,
        // so they report the last url assigned on this object.
        url = genOneOSAPIUrl("/oneapi/apps/netdisk/baidu");
        if(onListener!=null){
            // onStart fires before the request is posted, so a caller can show progress before any
            // reply can come back.
            onListener.onStart(url);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        params.put("to_dir", to_dir);
        //调用HttpUtils的post方法,实现服务器数据的获取
        httpUtils.postJson(url, new RequestBody("upload", session,params), new OnHttpListener() {

            @Override
            public void onSuccess(Object result) {
                try {
                    // Returns before any parsing when no listener is set, so the catch block below
                    // can call onListener without a null check.
                    if(onListener==null){
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(String.valueOf(result));
                    // A missing or non-boolean "result" key throws JSONException, which takes the
                    // JSON-error branch rather than the failure branch.
                    boolean resultCode = jsonObject.getBoolean("result");
                    if (resultCode==true) {
                        //添加任务成功的回调接口
                        onListener.onSuccess(url);

                    }
                    else {
                        // A failed reply must carry an "error" object with "code" and "msg". For
                        // example, {"result":false,"error":{"code":5,"msg":"x"}} becomes
                        // onFailure(url, 5, "x").
                        JSONObject jsonObject2 = jsonObject.getJSONObject("error");
                        int errCode = jsonObject2.getInt("code");
                        String errMsg = jsonObject2.getString("msg");
                        //添加任务失败的回调接口
                        onListener.onFailure(url, errCode, errMsg);
                    }

                } catch (JSONException e) {
                    // Malformed replies are reported under the app's fixed JSON-error code and
                    // localized message, not the server's.
                    e.printStackTrace();

                    // JSON解析异常的回调接口
                    onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable ex, int errorCode, String msg) {
                // 网络错误的回调接口
                if(onListener!=null){
                    // Transport failures pass the HTTP layer's own code and message straight
                    // through, and onSuccess is not called.
                    onListener.onFailure(url, errorCode, msg);
                }

            }
        });
    }

    /**
     * Asks the device to download the given netdisk files into the local to_dir. The reply is
     * handled exactly as in addUpload.
     */
    public void addDownload(final ArrayList<AddTaskBean> file, String to_dir){
        url = genOneOSAPIUrl("/oneapi/apps/netdisk/baidu");
        if(onListener!=null){
            onListener.onStart(url);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("to_dir", to_dir);
        String jsonStr = GsonUtils.encodeJSON(file);
        JSONArray jsonArray =null;
        try {
            // The beans are serialized with Gson and then re-parsed so that "files" holds a
            // structured JSONArray rather than a JSON text string.
            jsonArray = new JSONArray(jsonStr);
            params.put("files",jsonArray);
        } catch (JSONException e) {
            // If re-parsing fails, the request is still posted, with no "files" key.
            e.printStackTrace();
        }
        //调用HttpUtils的post方法,实现服务器数据的获取
        httpUtils.postJson(url, new RequestBody("download", session,params), new OnHttpListener() {

            @Override
            public void onSuccess(Object result) {
                try {
                    if(onListener==null){
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(String.valueOf(result));
                    boolean resultCode = jsonObject.getBoolean("result");
                    if (resultCode==true) {
                        //添加任务成功的回调接口
                        onListener.onSuccess(url);

                    }
                    else {
                        JSONObject jsonObject2 = jsonObject.getJSONObject("error");
                        int errCode = jsonObject2.getInt("code");
                        String errMsg = jsonObject2.getString("msg");
                        //添加任务失败的回调接口
                        onListener.onFailure(url, errCode, errMsg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // JSON解析异常的回调接口
                    onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable ex, int errorCode, String msg) {
                // 网络错误的回调接口
                if(onListener!=null){
                    onListener.onFailure(url, errorCode, msg);
                }

            }
        });
    }

    /**
     * 添加任务的回调接口
     */
    public interface OnGetTaskListener {
        /**
         * onStart is called at most once per call, followed by exactly one of onSuccess or
         * onFailure.
         */
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorCode, String msg);
    }
}
