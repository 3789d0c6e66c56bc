package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Searches the user's and the public files whose names hold every word of the filter (module
 * file, method search); folders too when searching all types.
 */
public class OneOSSearchAPI extends OneOSBaseAPI {
    private OnSearchFileListener listener;

    public OneOSSearchAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnFileListListener(OnSearchFileListener listener) {
        this.listener = listener;
    }

    /** @param type PICTURE, VIDEO, AUDIO or DOC narrows the search; any other type searches all */
    public void search(OneOSFileType type, String filter) {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        Map<String, Object> params = new HashMap<>();
        params.put("type", OneOSFileType.getSearchType(type));
        params.put("filter", filter);
        httpUtils.postJson(url, new RequestBody("search", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                if (listener != null) listener.onSuccess(url, files(data));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnSearchFileListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<OneOSFile> files);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
