package net.valnerel.cmapi.util;

public class RomUtils {
    /** True on Huawei's EMUI, which sets the system property ro.build.version.emui. */
    public static boolean isEMUI() {
        try {
            Object v = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "ro.build.version.emui");
            return v != null && !v.toString().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
