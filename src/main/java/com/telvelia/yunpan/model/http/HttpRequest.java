/*
 * Sends GET, form POST and JSON POST requests on the shared OkHttp client and delivers each result
 * to a listener on the main thread. Every asynchronous method ends in enqueue, which builds the
 * request. It hands a 2xx body to onSuccess and routes every error through fail, which turns the
 * throwable into a code with failureNo. A single main-thread Handler is created lazily and shared
 * by all instances. postSync is the blocking path: it returns text instead of calling a listener.
 */
package com.telvelia.yunpan.model.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous HTTP calls whose answers reach the listener on the main thread: the body text on a
 * 2xx answer, otherwise onFailure with the HTTP status and "Http error: &lt;status&gt;", or with a
 * code for the transport error (see {@link #failureNo(Throwable)}).
 */
public class HttpRequest<T> {
    private static final String TAG = "HttpRequest";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static final int ERR_UNABLE_HOST = 0;
    public static final int ERR_CONNECT_REFUSED = 5001;
    public static final int ERR_NETWORK = 5004;
    public static final int ERR_UNKNOWN = 5005;

    private static Handler mainHandler;

    /**
     * The client comes from OkhttpUtil, so its timeouts and its "/qbt/" session interceptor also
     * apply to these requests.
     */
    private final OkHttpClient client = OkhttpUtil.getInstance().getOkHttpClient();

    /** The exception handed to onFailure for an answer with an error status. */
    public static class HttpStatusException extends IOException {
        private final int status;

        public HttpStatusException(int status) {
            super("Http error: " + status);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    public void get(String url, OnHttpListener<T> listener) {
        enqueue(url, null, listener);
    }

    /** GET with the params appended to the url's query. */
    public void get(String url, Map<String, String> params, OnHttpListener<T> listener) {
        // If HttpUrl.parse cannot read the url, the params are dropped and the raw url goes on. A
        // url OkHttp cannot parse then normally reaches the listener as onFailure with
        // ERR_UNKNOWN.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null && params != null) {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
            url = builder.build().toString();
        }
        enqueue(url, null, listener);
    }

    /** POST of a url-encoded form. */
    public void post(String url, Map<String, String> params, OnHttpListener<T> listener) {
        enqueue(url, form(params), listener);
    }

    /** POST of a url-encoded form whose values are sent as their text. */
    public void postObject(String url, Map<String, Object> params, OnHttpListener<T> listener) {
        enqueue(url, form(params), listener);
    }

    public void postJson(String url, RequestBody body, OnHttpListener<T> listener) {
        enqueue(url, okhttp3.RequestBody.create(JSON, body.toJson()), listener);
    }

    /**
     * Blocking JSON POST for worker threads. Returns the body text, or "" when the request fails.
     */
    public Object postSync(String url, RequestBody body) {
        try {
            Request request = new Request.Builder().url(url)
                    .post(okhttp3.RequestBody.create(JSON, body.toJson())).build();
            // The try-with-resources closes the response on an error status too.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                Log.e(TAG, "Http error: " + response.code() + ", url: " + url);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Request failed: " + url, e);
        }
        // Reached both on an error status and on a caught exception, so a caller cannot tell these
        // apart from an empty 2xx body.
        return "";
    }

    /**
     * Code for a transport failure: 0 unknown host, 5001 refused, 5004 other network error, 5005
     * anything else; an HTTP error status is its own code.
     */
    public static int failureNo(Throwable t) {
        // This check must stay before the IOException branch: HttpStatusException is an
        // IOException and would otherwise map to 5004.
        if (t instanceof HttpStatusException) {
            return ((HttpStatusException) t).getStatus();
        } else if (t instanceof UnknownHostException) {
            return ERR_UNABLE_HOST;
        } else if (t instanceof ConnectException) {
            return ERR_CONNECT_REFUSED;
        } else if (t instanceof IOException) {
            return ERR_NETWORK;
        }
        return ERR_UNKNOWN;
    }

    private static FormBody form(Map<String, ?> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                // Null values are skipped; for example, {a=1, b=null} sends only "a=1".
                if (e.getValue() != null) {
                    builder.add(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        return builder.build();
    }

    private void enqueue(final String url, okhttp3.RequestBody body, final OnHttpListener<T> listener) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            request = (body == null ? builder.get() : builder.post(body)).build();
        } catch (IllegalArgumentException e) {
            fail(listener, e);
            return;
        }
        // OkHttp runs these callbacks on its own worker threads, so every listener call below goes
        // through runOnMain.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Request failed: " + url + ", " + e);
                fail(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        fail(listener, new HttpStatusException(r.code()));
                        return;
                    }
                    // The body is read here, off the main thread. An IOException while reading it
                    // goes to fail below.
                    final String text = r.body().string();
                    runOnMain(() -> {
                        if (listener != null) {
                            // The cast is unchecked: onSuccess always receives the body String,
                            // whatever T is declared as.
                            listener.onSuccess((T) text);
                        }
                    });
                } catch (IOException e) {
                    fail(listener, e);
                }
            }
        });
    }

    private void fail(final OnHttpListener<T> listener, final Throwable t) {
        // Some throwables have no message, so toString supplies the text instead.
        final String msg = t.getMessage() != null ? t.getMessage() : t.toString();
        runOnMain(() -> {
            if (listener != null) {
                listener.onFailure(t, failureNo(t), msg);
            }
        });
    }

    /**
     * Synchronized so that concurrent callbacks cannot each create a Handler.
     */
    private static synchronized void runOnMain(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }
}
