/*
 * Reads or sets whether Samba shares the download folder and the USB disk, and reports both flags
 * as they now stand. conf calls onStart, then posts the caller's map (or an empty one) under
 * method path to the Samba URL. The reply's download and usbdisk integers go to onSuccess.
 */
package com.telvelia.yunpan.model.oneos.api.app;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSJsonListener;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether Samba shares the download folder and the USB disk (module v1/app/samba, method path):
 * 1 shared, 0 not. onSuccess gets the setting now in force.
 */
public class OneOSSambaPathAPI extends OneOSBaseAPI {
    private OnRequestListener listener;

    public OneOSSambaPathAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /** @param conf {"download": 0|1, "usbdisk": 0|1} sets them (administrator only); null reads */
    public void conf(Map<String, Object> conf) {
        url = genOneOSAPIUrl(OneOSAPIs.SAMBA_API);
        if (listener != null) listener.onStart(url);
        // A non-null conf is sent as the very map the caller passed, with no copy made here, so
        // any extra keys in it go to the device too. null becomes an empty map, which only reads.
        Map<String, Object> params = conf == null ? new HashMap<String, Object>() : conf;
        httpUtils.postJson(url, new RequestBody("path", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) throws JSONException {
                // getInt throws JSONException if either key is missing, so onSuccess receives both
                // values or neither.
                if (listener != null) listener.onSuccess(url, data.getInt("download"), data.getInt("usbdisk"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, int download, int usb);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
