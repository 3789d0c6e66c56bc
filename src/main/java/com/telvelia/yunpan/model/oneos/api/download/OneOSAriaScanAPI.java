/*
 * Posts a scan request for the offline-download root folder to the device's file API; the answer
 * and any error are only written to the log, with no listener to tell.
 */
package com.telvelia.yunpan.model.oneos.api.download;

import android.util.Log;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSJsonListener;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the device to take the files written into the offline-download folder into its file index
 * (module file, method scan); nobody waits for the answer.
 */
public class OneOSAriaScanAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSAriaScanAPI";

    public OneOSAriaScanAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void scan() {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        Map<String, Object> params = new HashMap<>();
        // The folder comes from a constant, so every call scans the same root; scan takes no
        // arguments.
        params.put("path", OneOSAPIs.ONE_OS_ARIADOWNLOAD_ROOT_DIR);
        httpUtils.postJson(url, new RequestBody("scan", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                // Runs only when the request succeeds; the data object is logged as is and not
                // read further.
                Log.d(TAG, "scanned: " + data);
            }

            @Override
            public void onError(int errorNo, String msg) {
                Log.e(TAG, "scan failed: " + errorNo + " " + msg);
            }
        });
    }
}
