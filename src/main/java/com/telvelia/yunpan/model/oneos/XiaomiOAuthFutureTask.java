/*
 * Runs the blocking XiaomiOAuthFuture.getResult() on AsyncTask's background thread and reports on
 * the UI thread to an optional listener. The listener gets onStart before the work, then onSuccess
 * with a non-null result or onError with a message. Set the listener through the chaining
 * listener() call before execute, or onStart is missed.
 */
package com.telvelia.yunpan.model.oneos;

import android.accounts.OperationCanceledException;
import android.os.AsyncTask;

import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;

import java.io.IOException;

public class XiaomiOAuthFutureTask<V> extends AsyncTask<Void, Void, V> {

    private XiaomiOAuthFuture<V> future;

    private XiaomiOAuthFutureTask.OnXiaomiFutureListener listener;

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * UI thread. This is how the failure crosses threads.
     */
    private Exception ex;

    public XiaomiOAuthFutureTask(XiaomiOAuthFuture<V> f) {
        future = f;
    }

    public XiaomiOAuthFutureTask<V> listener(XiaomiOAuthFutureTask.OnXiaomiFutureListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected V doInBackground(Void... aVoid) {
        V result = null;
        try {
            result = future.getResult();
        } catch (IOException | OperationCanceledException | XMAuthericationException e) {
            // The failure is stored rather than rethrown, and the null result below signals
            // onPostExecute to report it.
            ex = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(V result) {
        if (listener != null) {
            // A null result is treated as failure even when no exception was caught, in which case
            // a fixed message is sent instead.
            if (result != null) {
                listener.onSuccess(result);
            } else {
                if (ex != null) {
                    listener.onError(ex.getMessage());
                } else {
                    listener.onError("done and ... get no result :(");
                }
            }
        }
    }

    public interface OnXiaomiFutureListener<V> {

        void onStart();

        void onSuccess(V result);

        void onError(String message);

    }

}
