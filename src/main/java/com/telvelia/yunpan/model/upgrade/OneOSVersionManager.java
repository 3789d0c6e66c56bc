package com.telvelia.yunpan.model.upgrade;

/**
 * The oldest firmware the app works with.
 */
public class OneOSVersionManager {
    public static final String MIN_VERSION = "4.0.0";

    /** True when version ("5.1.6") is at least MIN_VERSION; false for a missing or unreadable one. */
    public static boolean check(String version) {
        if (version == null) {
            return false;
        }
        String[] have = version.trim().split("\\.");
        String[] need = MIN_VERSION.split("\\.");
        try {
            for (int i = 0; i < need.length; i++) {
                int h = i < have.length ? Integer.parseInt(have[i]) : 0;
                int n = Integer.parseInt(need[i]);
                if (h != n) {
                    return h > n;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
