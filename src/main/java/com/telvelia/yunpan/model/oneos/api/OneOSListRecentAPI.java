/*
 * Requests one page of recently changed files with the login session and passes the device's
 * paging figures and the decoded files to the listener. The window of days and the page size are
 * fixed; only the page number changes per call. onStart is reported after the request is posted.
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
 * Pages of the files changed in the last 30 days, newest first (module file, method recent).
 */
public class OneOSListRecentAPI extends OneOSBaseAPI {
    /**
     * Sent as "days" in every request.
     */
    private static final int DAYS = 30;
    private OnRecentListListener listener;

    public OneOSListRecentAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnRecentListListener(OnRecentListListener listener) {
        this.listener = listener;
    }

    /** @param page 0-based, OneOSListDBAPI.PAGE_SIZE files each */
    public void recentList(int page) {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        // Uses the same page size as the database lists, so a page of recent files holds as many
        // files as a category page.
        params.put("num", OneOSListDBAPI.PAGE_SIZE);
        params.put("days", DAYS);
        httpUtils.postJson(url, new RequestBody("recent", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                if (listener != null) {
                    // total, pages and page are read from the device with optInt, so a missing
                    // figure reads as 0 and does not fail the answer.
                    listener.onSuccess(url, data.optInt("total"), data.optInt("pages"), data.optInt("page"), files(data));
                }
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnRecentListListener {
        void onStart(String url);

        void onSuccess(String url, int total, int pages, int page, ArrayList<OneOSFile> files);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
