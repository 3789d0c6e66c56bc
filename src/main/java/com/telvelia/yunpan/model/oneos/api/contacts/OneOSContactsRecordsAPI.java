/*
 * Requests a page of contacts backup records, optionally narrowed by a filter map, and delivers
 * them to a listener sorted with OneOSBackupTimeComparator. records assembles the command, posts
 * it with httpUtils.postJson and then fires onStart. The callback parses the records array with
 * Gson, sorts it and calls onSuccess, or maps a transport error, server error or JSON error to
 * onFailure. Without a listener the response is ignored.
 */
package com.telvelia.yunpan.model.oneos.api.contacts;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.backup.info.contact.CommonContacts.BackupRecordsItem;
import com.telvelia.yunpan.model.oneos.comp.OneOSBackupTimeComparator;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSContactsRecordsAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSContactsRecordsAPI.class.getSimpleName();

    private OnRequestListener listener;

    public OneOSContactsRecordsAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * 获取所有备份列表
     *
     * @param page （int）（必须）备份列表分页页码
     * @param num  （int）（必须）备份列表返回记录数
     *
     * @param filter （可选） 返回过滤参数，为空时不发送
     */
    public void records(int page, int num, Map<String, Object> filter) {
        url = genOneOSAPIUrl("/oneapi/backup");

        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("cmd", "records");
        valueMap.put("page", page);
        valueMap.put("num", num);
        // The filter key is sent only when the map has entries; with null or an empty map the body
        // carries just cmd, page and num.
        if (filter != null && !filter.isEmpty()) {
            valueMap.put("filter", filter);
        }

        RequestBody requestBody = new RequestBody("contacts",session, valueMap);
        // The callbacks read the url field when they run, so they report the URL most recently
        // built by this instance.
        httpUtils.postJson(url, requestBody, new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }

            @Override
            public void onSuccess(String strData) {
                if(listener!=null){
                    try {
                        JSONObject root = new JSONObject(strData);
                        Boolean result = root.getBoolean("result");
                        if(result){
                            JSONObject dataObjs = root.getJSONObject("data");
                            ArrayList<BackupRecordsItem> info = new ArrayList<>();
                            // getJSONArray throws when records is missing, which routes the reply
                            // to the JSON error branch instead of an empty success.
                            JSONArray backups = dataObjs.getJSONArray("records");
                            Type type = new TypeToken<List<BackupRecordsItem>>() {
                            }.getType();
                            info = GsonUtils.decodeJSON(String.valueOf(backups), type);

                            // Sorting happens in place on the decoded list before it reaches the
                            // listener, so callers get the comparator's order, not the server's.
                            Collections.sort(info,new OneOSBackupTimeComparator() );

                            listener.onSuccess(url,info);
                        } else{
                            // On a false result the server's error code and msg are forwarded as
                            // given.
                            JSONObject errorInfo = root.getJSONObject("error");
                            int errorNo = errorInfo.getInt("code");
                            String strError = errorInfo.getString("msg");
                            listener.onFailure(url, errorNo,  strError);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The failure text comes from the app resources through the base class
                        // context.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<BackupRecordsItem> info);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
