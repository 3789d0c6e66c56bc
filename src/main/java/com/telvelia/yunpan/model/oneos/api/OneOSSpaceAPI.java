package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.OneOSHardDisk;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Space of the user or of the device's disks (module sys, method space).
 */
public class OneOSSpaceAPI extends OneOSBaseAPI {
    private OnSpaceListener listener;

    public OneOSSpaceAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnSpaceListener(OnSpaceListener listener) {
        this.listener = listener;
    }

    /**
     * @param sataDisks false: the user's space (total = quota, 0 when none); true: the SATA disk
     *                  and the USB disk
     */
    public void query(boolean sataDisks) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        Map<String, Object> params = new HashMap<>();
        params.put("sata", sataDisks);
        httpUtils.postJson(url, new RequestBody("space", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                JSONArray disks = data.optJSONArray("disks");
                int count = disks == null ? 0 : disks.length();
                if (listener != null) {
                    listener.onSuccess(url, count > 0, disk(disks, 0), disk(disks, 1));
                }
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    /** The index-th disk of the answer; an empty disk when the answer has none there. */
    private static OneOSHardDisk disk(JSONArray disks, int index) {
        JSONObject d = disks == null ? null : disks.optJSONObject(index);
        return d == null ? new OneOSHardDisk()
                : new OneOSHardDisk(d.optLong("total"), d.optLong("used"), d.optLong("free"));
    }

    public interface OnSpaceListener {
        void onStart(String url);

        /** @param hasDisks whether the answer held any disk */
        void onSuccess(String url, boolean hasDisks, OneOSHardDisk disk, OneOSHardDisk secondDisk);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
