package com.telvelia.yunpan.model.http;

/**
 * Result of one {@link HttpRequest}, delivered on the main thread.
 */
public interface OnHttpListener<T> {
    void onSuccess(T result);

    /**
     * @param errorNo the HTTP status for an error answer (then msg is "Http error: &lt;status&gt;"),
     *                otherwise 0 unknown host, 5001 connection refused, 5004 network, 5005 unknown
     */
    void onFailure(Throwable t, int errorNo, String msg);
}
