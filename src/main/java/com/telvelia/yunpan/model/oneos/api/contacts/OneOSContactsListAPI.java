/*
 * Fetches one page of contacts from a given backup with a blocking call and hands the parsed
 * contacts to a listener. list fires onStart, builds a list command for the backup id and page
 * with a fixed page size of 200, waits for httpUtils.postSync, then parses the reply only if a
 * listener is set. Its boolean return tells the caller whether a success was delivered.
 */
package com.telvelia.yunpan.model.oneos.api.contacts;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.log.LogLevel;
import com.telvelia.yunpan.model.log.Logger;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.backup.info.contact.CommonContacts.ContactsBean;
import com.telvelia.yunpan.model.oneos.transfer.TransferManager;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSContactsListAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSContactsListAPI.class.getSimpleName();

    private OnRequestListener listener;

    public OneOSContactsListAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * 获取联系人备份列表
     *
     * @param page （int）备份列表分页页码
     * @param id   （int）备份id
     */
    public boolean list(int page, int id) {
        if (listener != null) {
            listener.onStart(url);
        }
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("cmd", "list");
        valueMap.put("id", id);
        valueMap.put("page", page);
        valueMap.put("num", 200);
        RequestBody requestBody = new RequestBody("contacts", session, valueMap);
        // The reply comes back as the return value rather than through a callback, so all parsing
        // below runs on the caller's thread.
        String s = (String) httpUtils.postSync(url, requestBody);
        // Stays false unless a listener is set and the server reports success; server errors and
        // parse errors both leave it false.
        boolean reuslt = false;
        if (listener != null) {
            try {
                Logger.p(LogLevel.INFO, TransferManager.IS_LOG, TAG, "onSuccess result is  " + s);
                JSONObject root = new JSONObject(s);
                Boolean result = root.getBoolean("result");
                if (result) {
                    // These stay 0 and info stays empty when data has no contacts key, so a reply
                    // like {"result":true,"data":{}} still yields onSuccess with total 0, pages 0,
                    // page 0 and an empty list.
                    int pages = 0, page2 = 0, total = 0;
                    ArrayList<ContactsBean> info = new ArrayList<>();
                    JSONObject dataObjs = root.getJSONObject("data");
                    Type type = new TypeToken<List<ContactsBean>>() {
                    }.getType();
                    if (dataObjs.has("contacts")) {
                        // Gson decodes the array text into ContactsBean objects using the List
                        // type token above; pages, total and page are read only alongside
                        // contacts, and any of them missing throws into the JSON error path.
                        info = GsonUtils.decodeJSON(String.valueOf(dataObjs.getJSONArray("contacts")), type);
                        pages = dataObjs.getInt("pages");
                        total = dataObjs.getInt("total");
                        page2 = dataObjs.getInt("page");
                    }
                    listener.onSuccess(url, total, pages, page2, info);
                    reuslt = true;
                } else {
                    // The server's own code and message are forwarded unchanged.
                    JSONObject errorInfo = root.getJSONObject("error");
                    int errorNo = errorInfo.getInt("code");
                    String strError = errorInfo.getString("msg");
                    listener.onFailure(url, errorNo, strError);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Also reached when data is absent from a reply whose result is true.
                listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
            }
        }
        return reuslt;
    }


    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, int total, int pages, int page, ArrayList<ContactsBean> data);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
