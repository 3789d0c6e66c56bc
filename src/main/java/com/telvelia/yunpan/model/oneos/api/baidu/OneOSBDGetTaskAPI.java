/*
 * Fetches the device's list of Baidu netdisk tasks, filtered by type and status, by posting a
 * "list" request to the shared Baidu endpoint. getTask reports start to the listener, posts
 * asynchronously, and on a successful reply decodes the "data" field into DeviceBDTaskInfo objects
 * for onSuccess. Error replies, unparsable replies and network failures all arrive through
 * onFailure.
 */
package com.telvelia.yunpan.model.oneos.api.baidu;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.baidu.DeviceBDTaskInfo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSBDGetTaskAPI extends OneOSBaseAPI {
    private OnGetTaskListener onListener;
    private static final String TAG = OneOSBDGetTaskAPI.class.getSimpleName();

    public OneOSBDGetTaskAPI(LoginSession loginSession) {
        super(loginSession);
        // Copies the login session's token into the inherited field that the RequestBody uses.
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
     * Both filters are sent as plain integers; their accepted values are decided by the device.
     */
    public void getTask(int type, int status){
        url = genOneOSAPIUrl("/oneapi/apps/netdisk/baidu");
        if(onListener!=null){
            onListener.onStart(url);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("status", status);
        //调用HttpUtils的post方法,实现服务器数据的获取
        httpUtils.postJson(url, new RequestBody("list", session,params), new OnHttpListener() {

            @Override
            public void onSuccess(Object result) {
                // Checked before the try block so that the JSON-error path can safely call
                // onListener.
                if (onListener == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(result));
                    boolean resultCode = jsonObject.getBoolean("result");
                    if (resultCode==true) {
                        //获取任务列表成功的回调接口
                        Type listType = new TypeToken<List<DeviceBDTaskInfo>>() {}.getType();
                        // "data" is read as a string and then decoded with Gson against the List
                        // type token. If "data" is absent, getString throws and the JSON-error
                        // branch runs.
                        ArrayList<DeviceBDTaskInfo> list = GsonUtils.decodeJSON(jsonObject.getString("data"), listType);
                        onListener.onSuccess(url, list);

                    }
                    else {
                        // On a false "result", the device's own error code and message are
                        // forwarded unchanged.
                        JSONObject jsonObject2 = jsonObject.getJSONObject("error");
                        int errCode = jsonObject2.getInt("code");
                        String errMsg = jsonObject2.getString("msg");
                        //获取任务列表失败的回调接口
                        onListener.onFailure(url, errCode, errMsg);
                    }

                } catch (JSONException e) {
                    // Parse errors are reported under the app's JSON-error code with a localized
                    // message.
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
     * 获取任务列表的回调接口
     */
    public interface OnGetTaskListener {
        void onStart(String url);
        /**
         * The list arrives already decoded; the url is the endpoint that was called.
         */
        void onSuccess(String url, ArrayList<DeviceBDTaskInfo> list);
        void onFailure(String url, int errorCode, String msg);
    }
}
