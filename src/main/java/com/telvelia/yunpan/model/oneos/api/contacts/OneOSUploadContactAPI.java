/*
 * Submits a batch of contacts to an existing backup, either asynchronously through a listener
 * (push) or blocking with a return value (pushSync). Both methods build the same push command: the
 * contact list is encoded to JSON text with Gson, reparsed into a JSONArray and attached under
 * contacts along with the backup id. push reports count and create_at through onSuccess and errors
 * through onFailure; pushSync reports nothing and returns create_at, or 0 for any failure.
 */
package com.telvelia.yunpan.model.oneos.api.contacts;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.backup.info.contact.CommonContacts.ContactsBean;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSUploadContactAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSUploadContactAPI.class.getSimpleName();

    private OnRequestListener listener;

    public OneOSUploadContactAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * 提交联系人备份
     *
     * @param id     （int）（必须）备份id
     * @param schema 要提交的联系人列表
     */
    public void push(int id, List<ContactsBean> schema) {
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("cmd", "push");
        valueMap.put("id", id);
        // The Gson text is turned back into a JSONArray so the value placed in the map is a JSON
        // array object rather than a string.
        String json = GsonUtils.encodeJSON(schema);
        JSONArray parJsonArray = null;
        try {
            parJsonArray = new JSONArray(json);
            valueMap.put("contacts", parJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = new RequestBody("contacts", session, valueMap);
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
                if (listener != null) {
                    try {
                        JSONObject root = new JSONObject(strData);
                        Boolean result = root.getBoolean("result");
                        if (result) {
                            JSONObject dataObjs = root.getJSONObject("data");
                            // count and create_at are both required in data; either missing makes
                            // getInt throw into the JSON error branch, and create_at is read as an
                            // int before widening to long.
                            int count = dataObjs.getInt("count");
                            long create_at = dataObjs.getInt("create_at");
                            listener.onSuccess(url, count, create_at);
                        } else {
                            JSONObject errorInfo = root.getJSONObject("error");
                            int errorNo = errorInfo.getInt("code");
                            String strError = errorInfo.getString("msg");
                            listener.onFailure(url, errorNo, strError);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        if (listener != null) {
            listener.onStart(url);
        }
    }

    /**
     * 同步提交联系人备份
     *
     * @param id     （int）（必须）备份id
     * @param schema 要提交的联系人列表
     * @return 成功时返回create_at，否则返回0
     */
    public long pushSync(int id, List<ContactsBean> schema) {
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("cmd", "push");
        valueMap.put("id", id);
        String json = GsonUtils.encodeJSON(schema);
        JSONArray parJsonArray = null;
        try {
            parJsonArray = new JSONArray(json);
            valueMap.put("contacts", parJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = new RequestBody("contacts", session, valueMap);
        // The reply string is handled here on the caller's thread; no listener is consulted, so no
        // callback fires from pushSync.
        String s = (String) httpUtils.postSync(url,requestBody);
        try {
            // An empty reply returns 0 before parsing, the same value used for a false result and
            // for malformed JSON, so callers cannot tell these cases apart.
            if (EmptyUtils.isEmpty(s)){
                return 0;
            }
            JSONObject root = new JSONObject(s);
            Boolean result = root.getBoolean("result");
            if (result) {
                JSONObject dataObjs = root.getJSONObject("data");
                // For example a reply of {"result":true,"data":{"create_at":42}} returns 42; a
                // result of false skips to the final return 0.
                return dataObjs.getInt("create_at");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, int count, long create_at);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
