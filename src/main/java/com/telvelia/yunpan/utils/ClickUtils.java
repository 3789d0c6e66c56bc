package com.telvelia.yunpan.utils;

import android.os.SystemClock;

public class ClickUtils {
    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime = 0;

    /**
     * True when the click may proceed, i.e. at least {@link #MIN_CLICK_INTERVAL} ms passed since
     * the last accepted click.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now >= lastClickTime && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
