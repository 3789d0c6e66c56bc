/*
 * Shows a short toast with the application context, posting to the main thread when called from
 * another one; the last toast is kept in a static field and cancelled before the next is shown.
 */
package com.telvelia.yunpan.widget.toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telvelia.yunpan.MyApplication;

/**
 * Short toasts from any thread; a new one replaces the one on screen.
 */
public class ToastHelper {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Toast mToast;

    public static void showToast(int resId) {
        showToast(MyApplication.getAppContext().getString(resId));
    }

    public static void showToast(final String msg) {
        // Null or empty messages show nothing.
        if (msg == null || msg.isEmpty()) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(msg);
        } else {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    show(msg);
                }
            });
        }
    }

    /**
     * Runs only on the main thread, so mToast is only read and replaced there.
     */
    private static void show(String msg) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(MyApplication.getAppContext(), msg, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
