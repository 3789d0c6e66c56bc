package com.telvelia.yunpan.model.http;

import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's one OkHttp client. Requests to the NAS's qBittorrent proxy ("/qbt/...") carry no
 * session of their own, so the current NAS session is added to them as the query parameter
 * "session", as the NAS's other GET endpoints take it.
 */
public class OkhttpUtil {
    private static final OkhttpUtil INSTANCE = new OkhttpUtil();

    private final OkHttpClient okHttpClient;

    private OkhttpUtil() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(withNasSession(chain.request())))
                .build();
    }

    public static OkhttpUtil getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    private static Request withNasSession(Request request) {
        HttpUrl url = request.url();
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (!url.encodedPath().startsWith("/qbt/") || url.queryParameter("session") != null
                || loginSession == null || loginSession.getSession() == null) {
            return request;
        }
        return request.newBuilder()
                .url(url.newBuilder().addQueryParameter("session", loginSession.getSession()).build())
                .build();
    }
}
