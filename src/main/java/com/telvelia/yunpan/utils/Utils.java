/*
 * Stateless helpers used across the app: readable byte sizes, dp-to-px conversion, package and
 * network checks, opening system settings screens, and splitting a search filter into words. Each
 * method works only from its arguments and system services, and none keeps state between calls.
 */
package com.telvelia.yunpan.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Size in 1024 steps with up to two decimals, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        // Zero and negative sizes both print "0 B", so no negative value reaches the loop.
        if (size <= 0) {
            return "0 B";
        }
        int unit = 0;
        double value = size;
        // Divides by 1024 until the value drops below 1024 or the unit reaches TB, the last entry.
        // For example, 1536 ends as 1.5 with unit 1 ("KB"), and 2048 TB stays "2048 TB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // "#.##" drops trailing zeros, so 1024 prints "1 KB" rather than "1.00 KB".
        return new DecimalFormat("#.##").format(value) + " " + UNITS[unit];
    }

    public static String formatFileSize(long size) {
        return formatSize(size);
    }

    public static int dipToPx(float dip) {
        // Uses the system display density, not one from a Context. Adding 0.5 before truncating
        // rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * True when the package is installed.
     */
    public static boolean CheckAppExist(Context context, String packageName) {
        // Null or empty names return false without asking PackageManager.
        if (EmptyUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens this app's page in the system settings (to grant permissions there).
     */
    public static void gotoAppDetailsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the phone's security settings, where screen lock and fingerprints are set up.
     */
    public static void gotoPhoneSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a connected active Wi-Fi network counts; mobile data or no network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The words of a search filter, split at white space.
     */
    public static String[] searchKeywords(String filter) {
        List<String> words = new ArrayList<>();
        if (filter != null) {
            // Trimming first keeps leading spaces from yielding an empty first word. An all-blank
            // filter still splits to a single "", which the isEmpty check drops, so "  " gives an
            // empty array.
            for (String word : filter.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words.toArray(new String[0]);
    }
}
