/*
 * Sends control commands for Baidu netdisk tasks on the device: cmd acts on a single task by id,
 * and clean clears tasks matching a type and status. Both post to the same Baidu endpoint, with
 * "manage" or "clean" as the operation name, and share one listener and the inherited url field.
 * Every reply is reduced to a success flag, or to an error code and message from the device, the
 * JSON layer or the network.
 */
package com.telvelia.yunpan.model.oneos.api.baidu;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSBDManageTaskAPI extends OneOSBaseAPI {
    private OnGetTaskListener onListener;
    private static final String TAG = OneOSBDManageTaskAPI.class.getSimpleName();

    public OneOSBDManageTaskAPI(LoginSession loginSession) {
        super(loginSession);
        // The session token is copied here, so each request carries the logged-in session.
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
     * Sends one action for the task with this id and type. The meaning of each action value is
     * defined by the device, and the outcome is only success or failure.
     */
    public void cmd(int type, int id, int action){
        url = genOneOSAPIUrl("/oneapi/apps/netdisk/baidu");
        if(onListener!=null){
            onListener.onStart(url);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("id", id);
        // All three values go to the device as integers, with no checks on this side.
        params.put("action", action);
        //调用HttpUtils的post方法,实现服务器数据的获取
        httpUtils.postJson(url, new RequestBody("manage", session,params), new OnHttpListener() {

            @Override
            public void onSuccess(Object result) {
                // No listener means the reply is ignored entirely, parsing included.
                if(onListener==null){
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(result));
                    boolean resultCode = jsonObject.getBoolean("result");
                    // Success carries no payload, only the url, so callers typically refresh the
                    // task list themselves to see the effect.
                    if (resultCode==true) {
                        //操作成功的回调接口
                        onListener.onSuccess(url);

                    }
                    else {
                        // For example, {"result":false,"error":{"code":3,"msg":"y"}} leads to
                        // onFailure(url, 3, "y").
                        JSONObject jsonObject2 = jsonObject.getJSONObject("error");
                        int errCode = jsonObject2.getInt("code");
                        String errMsg = jsonObject2.getString("msg");
                        //操作失败的回调接口
                        onListener.onFailure(url, errCode, errMsg);
                    }

                } catch (JSONException e) {
                    // A missing "result", "error", "code" or "msg" key lands here as well as
                    // malformed text.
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
     * Asks the device to remove every task matching type and status. The device decides which
     * tasks match.
     */
    public void clean(int type, int status){
        url = genOneOSAPIUrl("/oneapi/apps/netdisk/baidu");
        if(onListener!=null){
            onListener.onStart(url);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        // Takes the same type and status pair as the list query in OneOSBDGetTaskAPI.
        params.put("status", status);
        //调用HttpUtils的post方法,实现服务器数据的获取
        httpUtils.postJson(url, new RequestBody("clean", session,params), new OnHttpListener() {

            @Override
            public void onSuccess(Object result) {
                // Returning early here keeps the catch block below from reaching a null listener.
                if(onListener==null){
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(result));
                    boolean resultCode = jsonObject.getBoolean("result");
                    if (resultCode==true) {
                        //清除成功的回调接口
                        onListener.onSuccess(url);

                    }
                    else {
                        // The device's error code and message reach the listener unchanged.
                        JSONObject jsonObject2 = jsonObject.getJSONObject("error");
                        int errCode = jsonObject2.getInt("code");
                        String errMsg = jsonObject2.getString("msg");
                        //清除失败的回调接口
                        onListener.onFailure(url, errCode, errMsg);
                    }

                } catch (JSONException e) {
                    // Parse errors are mapped to the app's JSON-error code and localized message.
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
     * 任务管理的回调接口
     */
    public interface OnGetTaskListener {
        /**
         * Shared by cmd and clean, so the url is the only argument that tells the two results
         * apart.
         */
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorCode, String msg);
    }
}
