/*
 * Lists the device's apps, and reads or switches the state of one app, with each kind of call
 * reporting to its own listener. list decodes the reply's apps array with Gson into PluginInfo
 * objects for the list listener. state, on and off all go through manage, which posts the op name
 * as the method and the pack as the only parameter. manage reports the path and the running flag
 * to the manage listener. Both paths call onStart before posting.
 */
package com.telvelia.yunpan.model.oneos.api.app;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSJsonListener;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's apps (module app): list, and state / on / off of one app by its pack (on and off:
 * administrator only). An app is {pack, name, path, running}.
 */
public class OneOSAppManageAPI extends OneOSBaseAPI {
    /**
     * Receives the results of state, on and off, keyed by pack rather than by URL.
     */
    private OnManagePluginListener listener;
    /**
     * Receives only list results, kept apart from listener so the two kinds of call can be watched
     * separately.
     */
    private OnListPluginListener listListener;

    public OneOSAppManageAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnManagePluginListener(OnManagePluginListener listener) {
        this.listener = listener;
    }

    public void setOnListPluginListener(OnListPluginListener listener) {
        this.listListener = listener;
    }

    public void list() {
        url = genOneOSAPIUrl(OneOSAPIs.APP_API);
        if (listListener != null) listListener.onStart(url);
        httpUtils.postJson(url, new RequestBody("list", session, new HashMap<String, Object>()), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                JSONArray apps = data.optJSONArray("apps");
                // A missing apps array skips decoding. The TypeToken keeps the element type, so
                // each entry becomes a PluginInfo rather than a generic map.
                ArrayList<PluginInfo> list = apps == null ? null : GsonUtils.<ArrayList<PluginInfo>>decodeJSON(
                        apps.toString(), new TypeToken<ArrayList<PluginInfo>>() {
                        }.getType());
                if (listListener != null) {
                    // A null list, whether from a missing array or a null decode result, becomes
                    // an empty list, so onSuccess never gets null.
                    listListener.onSuccess(url, list == null ? new ArrayList<PluginInfo>() : list);
                }
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listListener != null) listListener.onFailure(url, errorNo, msg);
            }
        });
    }

    public void state(String pack) {
        manage("state", pack);
    }

    public void on(String pack) {
        manage("on", pack);
    }

    public void off(String pack) {
        manage("off", pack);
    }

    /**
     * op and pack are final so the anonymous listener can hand them back. onStart and every
     * callback get pack instead of url, which lets one listener tell apart calls for different
     * apps.
     */
    private void manage(final String op, final String pack) {
        url = genOneOSAPIUrl(OneOSAPIs.APP_API);
        if (listener != null) listener.onStart(pack);
        Map<String, Object> params = new HashMap<>();
        params.put("pack", pack);
        httpUtils.postJson(url, new RequestBody(op, session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                if (listener != null) {
                    // optString gives an empty string and optBoolean gives false when path or
                    // running is absent, so a bare reply is still reported as success.
                    listener.onSuccess(pack, op, data.optString("path"), data.optBoolean("running"));
                }
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(pack, op, errorNo, msg);
            }
        });
    }

    /** One app of the device. */
    public static class PluginInfo {
        /**
         * Gson fills these fields by reflection from the JSON keys of the same names, since there
         * are no setters. path has no field here, so it is dropped from list entries.
         */
        private String pack;
        private String name;
        private boolean running;

        public String getPack() {
            return pack;
        }

        public String getName() {
            return name;
        }

        public boolean isRunning() {
            return running;
        }
    }

    public interface OnManagePluginListener {
        void onStart(String pack);

        /**
         * @param op      "state", "on" or "off"
         * @param path    the app's folder on the device
         * @param running whether the app runs now
         */
        void onSuccess(String pack, String op, String path, boolean running);

        void onFailure(String pack, String op, int errorNo, String errorMsg);
    }

    public interface OnListPluginListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<PluginInfo> apps);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
