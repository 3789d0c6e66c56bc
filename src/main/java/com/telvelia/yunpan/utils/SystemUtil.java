/*
 * Gives the rest of the app three device facts: the model name and release string, read straight
 * from Build, and a device identifier. The identifier comes from telephony when possible and from
 * the secure settings id otherwise.
 */
package com.telvelia.yunpan.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

public class SystemUtil {

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The phone's IMEI when readable; otherwise (no permission, no telephony, Android 10+) the
     * ANDROID_ID, so the value still identifies this phone.
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        String id = null;
        // The telephony id is requested only after the runtime permission check passes. A
        // SecurityException thrown anyway is printed and leaves id null, so the fallback below
        // takes over.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    id = tm.getDeviceId();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // A null or empty telephony id both fall through to ANDROID_ID.
        if (EmptyUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Callers get "" rather than null when neither source gives a value.
        return id == null ? "" : id;
    }
}
