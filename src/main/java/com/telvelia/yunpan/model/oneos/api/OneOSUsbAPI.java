/*
 * Unmounts the device's USB disk with one call and tells the listener whether that worked. action
 * posts method umount with an empty parameter map. The reply's body is not read, so onSuccess
 * carries only the URL.
 */
package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Unmounts the USB disk of the device (module file, method umount); -40004 when none is mounted.
 */
public class OneOSUsbAPI extends OneOSBaseAPI {
    private OnUsbListener listener;

    public OneOSUsbAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnUsbListener listener) {
        this.listener = listener;
    }

    public void action() {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        httpUtils.postJson(url, new RequestBody("umount", session, new HashMap<String, Object>()), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                // Any data in the reply is ignored; reaching onData is taken to mean the unmount
                // succeeded.
                if (listener != null) listener.onSuccess(url);
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        // onStart is called only after the request has been handed to postJson.
        if (listener != null) listener.onStart(url);
    }

    public interface OnUsbListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
