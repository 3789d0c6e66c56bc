package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manages the device's users (module user): add, delete, hand over admin, drop all, user space,
 * Samba password. All but delete/chpwdsmb of oneself need an admin session.
 */
public class OneOSUserManageAPI extends OneOSBaseAPI {
    private OnUserManageListener listener;

    public OneOSUserManageAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public OneOSUserManageAPI(LoginSession loginSession, OnUserManageListener listener) {
        super(loginSession);
        this.listener = listener;
    }

    public OneOSUserManageAPI setOnUserManageListener(OnUserManageListener listener) {
        this.listener = listener;
        return this;
    }

    /** Drops every user and session of the device (before unbinding it). */
    public void clear() {
        manage("clear", null, null, null);
    }

    public void delete(String username) {
        manage("delete", username, null, null);
    }

    /** Makes username the device's admin; the caller stops being one. */
    public void modifyAdmin(String username) {
        manage("admin", username, null, null);
    }

    public void add(String username, String password) {
        manage("add", username, password, null);
    }

    /** @param space the user's space in GB, 0 = unlimited */
    public void chspace(String username, long space) {
        manage("chspace", username, null, space);
    }

    /** Sets the user's Samba password. */
    public void chpwdsmb(String username, String password) {
        manage("chpwdsmb", username, password, null);
    }

    private void manage(String method, String username, String password, Long space) {
        url = genOneOSAPIUrl(OneOSAPIs.USER);
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("space", space);
        httpUtils.postJson(url, new RequestBody(method, session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                if (listener != null) listener.onSuccess(url, data.optString("username"));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnUserManageListener {
        void onStart(String url);

        /** @param username the user the call acted on */
        void onSuccess(String url, String username);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
