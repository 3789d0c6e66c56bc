/*
 * Keeps a static list of live activities, each added at most once, and a single foreground
 * reference, with every method synchronized on the class so both stay consistent across threads.
 * Removing an activity also clears the foreground reference if it pointed there, and finishAll
 * finishes each listed activity that is not already finishing.
 */
package com.telvelia.yunpan.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities (BaseActivity adds and removes itself) and the one in the foreground.
 */
public class ActivityCollector {
    private static final List<Activity> activities = new ArrayList<>();
    private static Activity foreground;

    public static synchronized void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
        // Clears the foreground reference so a removed activity is no longer reported as
        // foreground.
        if (foreground == activity) {
            foreground = null;
        }
    }

    public static synchronized void setForeground(Activity activity, boolean isForeground) {
        if (isForeground) {
            foreground = activity;
        } else if (foreground == activity) {
            foreground = null;
        }
    }

    public static synchronized boolean isForeground(Activity activity) {
        return activity != null && foreground == activity;
    }

    public static synchronized void finishAll() {
        // Iterates over a copy, so the loop is not disturbed if the list changes while it runs.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
