/*
 * Fetches the file list of one torrent task from the device's qbt endpoint and hands it to a
 * listener as QbtFileInfo objects. getFiles stores the endpoint in the inherited url field,
 * reports onStart, then sends a GET whose callback checks that the body is a JSON array before
 * Gson decodes it. The listener must be set before getFiles, because the success and parse-error
 * paths call it without a null check.
 */
package com.telvelia.yunpan.model.oneos.api.download;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.qbt.QbtFileInfo;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class QbtGetFilesAPI extends OneOSBaseAPI {

    private OnGetTaskListener onListener;

    public QbtGetFilesAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnGetTaskListener onListener) {
        this.onListener = onListener;
    }

    /**
     * A null or empty hash sends the request with no hash parameter at all.
     */
    public void getFiles(String hash) {
        // url is a field shared with the callbacks below, so a second call on the same object
        // before the first reply arrives makes both replies report the newer URL.
        url = genOneOSAPIUrl("/qbt/api/v2/torrents/files");

        if (onListener != null) {
            onListener.onStart(url);
        }

        Map<String, String> params = new HashMap<String, String>();
        if (!EmptyUtils.isEmpty(hash)) {
            params.put("hash", hash);
        }

        httpUtils.get(url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object result) {
                try {
                    // Building a JSONArray first turns any body that is not a JSON array into the
                    // ERR_JSON_EXCEPTION failure below; its string form is then what Gson decodes.
                    JSONArray resultArray = new JSONArray(String.valueOf(result));

                    // The anonymous TypeToken subclass keeps the element type, so Gson builds
                    // QbtFileInfo items rather than generic maps.
                    Type collectionType = new TypeToken<List<QbtFileInfo>>() {
                    }.getType();
                    ArrayList<QbtFileInfo> fileList = (ArrayList<QbtFileInfo>) GsonUtils.decodeJSON(String.valueOf(resultArray), collectionType);
                    onListener.onSuccess(url, fileList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable ex, int errCode, String msg) {
                if (onListener != null) {
                    onListener.onFailure(url, errCode, msg);
                }
            }
        });
    }

    public interface OnGetTaskListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<QbtFileInfo> infoList);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
