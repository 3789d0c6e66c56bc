/*
 * Forwards messages to android.util.Log at a chosen LogLevel, with an optional Throwable. The
 * overloads taking a debug flag act as a gate and then delegate to the ungated overloads. The
 * ungated overloads pick the matching Log method by level through private helpers. Each helper
 * returns Log's int result, which every public method discards.
 */
package com.telvelia.yunpan.model.log;

import android.util.Log;

/**
 * 日志打印工具类
 */
public class Logger {

    public static void p(LogLevel level, boolean debug, String tag, String message) {
        // ERROR ignores the flag. For example, p(WARN, false, "T", "m") prints nothing, while
        // p(ERROR, false, "T", "m") still reaches Log.e.
        if (level == LogLevel.ERROR || debug) {
            p(level, tag, message);
        }
    }

    /**
     * Same gate as the plain overload, so the throwable is dropped along with the message when the
     * gate is closed.
     */
    public static void p(LogLevel level, boolean debug, String tag, String message, Throwable tr) {
        if (level == LogLevel.ERROR || debug) {
            p(level, tag, message, tr);
        }
    }

    public static void p(LogLevel level, String tag, String message) {
        if (level == LogLevel.ERROR) {
            logError(tag, message);
        } else if (level == LogLevel.WARN) {
            logWarn(tag, message);
        } else if (level == LogLevel.INFO) {
            logInfo(tag, message);
        } else if (level == LogLevel.DEBUG) {
            logDebug(tag, message);
        } else {
            logVerbose(tag, message);
        }
    }

    public static void p(LogLevel level, String tag, String message, Throwable tr) {
        if (level == LogLevel.ERROR) {
            logError(tag, message, tr);
        } else if (level == LogLevel.WARN) {
            logWarn(tag, message, tr);
        } else if (level == LogLevel.INFO) {
            logInfo(tag, message, tr);
        } else if (level == LogLevel.DEBUG) {
            logDebug(tag, message, tr);
        } else {
            // Mirrors the plain overload's chain, so a null level with a throwable also goes to
            // Log.v.
            logVerbose(tag, message, tr);
        }
    }

    private static int logError(String tag, String message) {
        return Log.e(tag, message);
    }

    private static int logError(String tag, String message, Throwable tr) {
        return Log.e(tag, message, tr);
    }

    private static int logWarn(String tag, String message) {
        return Log.w(tag, message);
    }

    private static int logWarn(String tag, String message, Throwable tr) {
        return Log.w(tag, message, tr);
    }

    private static int logInfo(String tag, String message) {
        return Log.i(tag, message);
    }

    private static int logInfo(String tag, String message, Throwable tr) {
        return Log.i(tag, message, tr);
    }

    private static int logDebug(String tag, String message) {
        return Log.d(tag, message);
    }

    private static int logDebug(String tag, String message, Throwable tr) {
        return Log.d(tag, message, tr);
    }

    private static int logVerbose(String tag, String message) {
        return Log.v(tag, message);
    }

    private static int logVerbose(String tag, String message, Throwable tr) {
        return Log.v(tag, message, tr);
    }

}
