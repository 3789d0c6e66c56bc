/*
 * Reads the installed app's version name from the package manager and turns any version string
 * into its displayed form, prefixed with a capital V.
 */
package com.telvelia.yunpan.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telvelia.yunpan.MyApplication;

public class AppVersionUtils {

    /**
     * The app's versionName from its package info, "" when it has none.
     */
    public static String getAppVersion() {
        Context context = MyApplication.getAppContext();
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Display form of a version: "1.2.0" becomes "V1.2.0".
     */
    public static String formatAppVersion(String version) {
        if (EmptyUtils.isEmpty(version)) {
            return "";
        }
        // A leading v of either case is replaced rather than kept, so "v1.2" and "V1.2" both give
        // "V1.2", never "Vv1.2".
        if (version.startsWith("V") || version.startsWith("v")) {
            return "V" + version.substring(1);
        }
        return "V" + version;
    }
}
