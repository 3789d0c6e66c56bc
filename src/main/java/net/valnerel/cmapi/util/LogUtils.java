package net.valnerel.cmapi.util;

import android.util.Log;

public class LogUtils {
    /** Highest level written: 0 nothing, 1 errors, 2 info, 3 debug. CMAPI.init sets 0. */
    public static int mDebuggable = 3;
    private static final String TAG = "SDVN";

    public static void d(String tag, String msg) {
        if (mDebuggable >= 3) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (mDebuggable >= 2) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (mDebuggable >= 1) Log.e(tag, String.valueOf(msg));
    }

    public static void e(Throwable t) {
        if (mDebuggable >= 1) Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
