/*
 * Fetches the torrent task list from the device's qbt endpoint, filtered by a caller-given filter,
 * and delivers it as QbtTaskInfo objects. getTask sets the shared url field, reports onStart,
 * sends a GET and parses the reply as a JSON array before Gson decodes it. The listener must be
 * set before getTask, since the success and parse-error paths call it unguarded.
 */
package com.telvelia.yunpan.model.oneos.api.download;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.qbt.QbtTaskInfo;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class QbtGetTorrentListAPI extends OneOSBaseAPI {

    private OnGetTaskListener onListener;

    public QbtGetTorrentListAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnGetTaskListener onListener) {
        this.onListener = onListener;
    }

    /**
     * filter is put into the parameters even when null or empty, unlike the optional hash in the
     * files request.
     */
    public void getTask(String filter) {
        url = genOneOSAPIUrl("/qbt/api/v2/torrents/info");

        if (onListener != null) {
            onListener.onStart(url);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("filter", filter);

        httpUtils.get(url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object result) {
                try {
                    // A body that is not a JSON array throws here and is reported as
                    // ERR_JSON_EXCEPTION with the localized message.
                    JSONArray resultArray = new JSONArray(String.valueOf(result));

                    // The TypeToken subclass preserves the generic type so each element becomes a
                    // QbtTaskInfo.
                    Type collectionType = new TypeToken<List<QbtTaskInfo>>() {
                    }.getType();
                    ArrayList<QbtTaskInfo> taskList = (ArrayList<QbtTaskInfo>) GsonUtils.decodeJSON(String.valueOf(resultArray), collectionType);
                    onListener.onSuccess(url, taskList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable ex, int errCode, String msg) {
                // Transport and server errors pass their code and message through unchanged.
                if (onListener != null) {
                    onListener.onFailure(url, errCode, msg);
                }
            }
        });
    }

    public interface OnGetTaskListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<QbtTaskInfo> infoList);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
