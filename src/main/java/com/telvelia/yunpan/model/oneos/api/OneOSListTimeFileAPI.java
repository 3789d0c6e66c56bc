package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The photos taken on some days ("yyyyMMdd", see OneOSTimelineAPI), newest first, from all
 * folders (module file, method timefiles).
 */
public class OneOSListTimeFileAPI extends OneOSBaseAPI {
    private OnFileListListener listener;

    public OneOSListTimeFileAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnFileListListener(OnFileListListener listener) {
        this.listener = listener;
    }

    /** All photos of these days. */
    public void getFileList(List times) {
        Map<String, Object> params = new HashMap<>();
        params.put("times", times);
        request(params);
    }

    /**
     * One page of the photos of one day.
     *
     * @param isRecursive 0 in every caller; the device always looks in every folder
     */
    public void list(int isRecursive, String time, int num, int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("time", time);
        params.put("num", num);
        params.put("page", page);
        request(params);
    }

    private void request(Map<String, Object> params) {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        httpUtils.postJson(url, new RequestBody("timefiles", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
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
