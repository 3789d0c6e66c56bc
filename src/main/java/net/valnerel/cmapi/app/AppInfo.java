package net.valnerel.cmapi.app;

/**
 * Identity of the app towards the VPN vendor, set by CMAPI.init and from the core's base info.
 */
public class AppInfo {
    public static String appId = "";
    public static String partnerId = "";
    /** Host of the vendor's AG server. */
    public static String asHost = "";
}
