package net.valnerel.cmapi.global;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * This phone as the core sees it, and its current network: DNS servers, default gateway and
 * netmask of the active network (Wi-Fi DHCP values before Android 6).
 */
public class DeviceEnv {
    public static String osVersion = "";
    public static String clientName = "";
    public static String deviceSn = "";

    public static void init(Context context) {
        osVersion = "Android " + Build.VERSION.RELEASE;
        clientName = Build.MANUFACTURER + " " + Build.MODEL;
        deviceSn = getDeviceSn(context);
    }

    /** The Android id; empty when there is none. */
    public static String getDeviceSn(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** IPv4 DNS servers, comma separated; empty when unknown. */
    public static String getDnsServers(Context context) {
        StringBuilder sb = new StringBuilder();
        LinkProperties lp = linkProperties(context);
        DhcpInfo dhcp = lp == null ? dhcp(context) : null;
        if (lp != null) {
            for (InetAddress dns : lp.getDnsServers()) {
                if (dns instanceof Inet4Address) sb.append(sb.length() == 0 ? "" : ",").append(dns.getHostAddress());
            }
        } else if (dhcp != null) {
            for (int dns : new int[]{dhcp.dns1, dhcp.dns2}) {
                if (dns != 0) sb.append(sb.length() == 0 ? "" : ",").append(ip(dns));
            }
        }
        return sb.toString();
    }

    public static String getDefaultGateway(Context context) {
        LinkProperties lp = linkProperties(context);
        if (lp != null) {
            for (RouteInfo route : lp.getRoutes()) {
                if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
                    return route.getGateway().getHostAddress();
                }
            }
            return "";
        }
        DhcpInfo dhcp = dhcp(context);
        return dhcp == null ? "" : ip(dhcp.gateway);
    }

    public static String getNetmask(Context context) {
        LinkProperties lp = linkProperties(context);
        if (lp != null) {
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    int mask = la.getPrefixLength() == 0 ? 0 : -1 << (32 - la.getPrefixLength());
                    return ip(Integer.reverseBytes(mask));
                }
            }
            return "";
        }
        DhcpInfo dhcp = dhcp(context);
        return dhcp == null ? "" : ip(dhcp.netmask);
    }

    private static LinkProperties linkProperties(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.Network network = cm == null ? null : cm.getActiveNetwork();
        return network == null ? null : cm.getLinkProperties(network);
    }

    private static DhcpInfo dhcp(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getDhcpInfo();
    }

    /** An address as DhcpInfo holds it (first octet in the low byte), dotted. */
    private static String ip(int v) {
        return (v & 0xff) + "." + (v >> 8 & 0xff) + "." + (v >> 16 & 0xff) + "." + (v >>> 24);
    }
}
