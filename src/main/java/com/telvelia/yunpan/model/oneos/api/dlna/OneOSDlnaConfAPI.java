package com.telvelia.yunpan.model.oneos.api.dlna;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSJsonListener;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DLNA scan paths (module v1/app/dlna, method conf): the device's default paths and the
 * appended ones ("/sata/usbdisk", "/sata/download/complete", at most five "public/..." folders).
 * conf() reads them, or after setPath replaces the appended ones (administrator only).
 */
public class OneOSDlnaConfAPI extends OneOSBaseAPI {
    private OnConfListener listener;
    private ArrayList<String> appendPaths;

    public OneOSDlnaConfAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnConfListener listener) {
        this.listener = listener;
    }

    /** The whole new list of appended paths, sent by the next conf(). */
    public void setPath(ArrayList<String> appendPaths) {
        this.appendPaths = appendPaths;
    }

    public void conf() {
        url = genOneOSAPIUrl(OneOSAPIs.DLNA_API);
        if (listener != null) listener.onStart(url);
        Map<String, Object> params = new HashMap<>();
        params.put("append", appendPaths);
        httpUtils.postJson(url, new RequestBody("conf", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                JSONArray def = data.optJSONArray("default");
                JSONArray append = data.optJSONArray("append");
                if (listener != null) {
                    listener.onSuccess(url, def == null ? new JSONArray() : def, append == null ? new JSONArray() : append);
                }
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
    }

    public interface OnConfListener {
        void onStart(String url);

        void onSuccess(String url, JSONArray defaultPaths, JSONArray appendPaths);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
