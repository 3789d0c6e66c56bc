// Stand-in for com.bosphere.filelogger.FL (FileLogger, served by no registry): logs to android.util.Log
// once enabled with init.
package com.bosphere.filelogger;

import android.util.Log;

public final class FL {
    private static volatile boolean enabled;

    private FL() {
    }

    /** Turns logging on or off; nothing is logged before the first init(true). */
    public static void init(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }
}
