package com.telvelia.yunpan.model.oneos.api;

import android.content.Context;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.HttpRequest;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

/**
 * Base of the NAS API requests: the device address, the session and one HttpRequest each.
 */
public abstract class OneOSBaseAPI {
    protected String url = null;
    protected String ip;
    protected String port;
    protected String session;
    protected Context context;
    protected HttpRequest httpUtils;

    public OneOSBaseAPI(String ip, String port) {
        this.ip = ip;
        this.port = port;
        this.context = MyApplication.getAppContext();
        this.httpUtils = new HttpRequest<>();
    }

    /** Addresses the session's device (LAN or VPN IP, see LoginSession.getIp) with its session. */
    public OneOSBaseAPI(LoginSession loginSession) {
        this(loginSession.getIp(), loginSession.getPort());
        this.session = loginSession.getSession();
    }

    /** "http://ip:port" + path */
    public String genOneOSAPIUrl(String path) {
        return OneOSAPIs.PREFIX_HTTP + ip + ":" + port + path;
    }

    /** The device's Baidu netdisk service: "http://ip:port/oneapi/apps/netdisk/baidu" + path */
    public String genOneOSAPIBDUrl(String path) {
        return genOneOSAPIUrl(OneOSAPIs.DEVICE_REGISTER_BAIDU + path);
    }

    /**
     * Error code for a failed request: an HTTP error keeps its status, a transport failure gets
     * 0 unknown host, 5001 refused, 5004 network or 5005 unknown.
     */
    public int parseFailure(Throwable t, int errorNo) {
        return t == null ? errorNo : HttpRequest.failureNo(t);
    }
}
