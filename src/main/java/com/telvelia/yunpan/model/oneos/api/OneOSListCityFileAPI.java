/*
 * Requests one page of a city's photos with the login session and decodes the answer's "files"
 * array through OneOSJsonListener.files. Unlike the other list requests here, it reports no
 * onStart: the listener hears only onSuccess or onFailure.
 */
package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The photos taken in one city, newest first (module file, method cityfiles).
 */
public class OneOSListCityFileAPI extends OneOSBaseAPI {
    private OnFileListListener listener;

    public OneOSListCityFileAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnFileListListener(OnFileListListener listener) {
        this.listener = listener;
    }

    /** @param isRecursive 0 in every caller; the device always looks in every folder */
    public void list(int isRecursive, String city, int num, int page) {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        Map<String, Object> params = new HashMap<>();
        params.put("city", city);
        // num is the page size and page the page index; both go to the device unchanged, as does
        // the city name.
        params.put("num", num);
        params.put("page", page);
        httpUtils.postJson(url, new RequestBody("cityfiles", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                // files returns an empty list when the answer has no "files" array, so an empty
                // page reaches onSuccess rather than onFailure.
                if (listener != null) listener.onSuccess(url, files(data));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
    }

    public interface OnFileListListener {
        void onSuccess(String url, ArrayList<OneOSFile> files);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
