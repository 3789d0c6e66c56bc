/*
 * Reads the SDK's switches from the application's manifest meta-data, or takes them from the
 * constructor, where only the revoke switch is chosen. load returns a Config only when at least
 * one meta-data key starts with the cmapi. prefix; each missing key then takes its default, which
 * matches a constructed Config except revoke_to_disconnect, which load sets to true.
 */
package net.valnerel.cmapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Behaviour switches of the SDK. The app may set them as meta-data of its application element:
 * cmapi.log_level (int), cmapi.revoke_to_disconnect, cmapi.use_subnets, cmapi.background_reconnect,
 * cmapi.gateway_as_sn, cmapi.add_dns (booleans).
 */
public class Config {
    private static final String KEY = "cmapi.";
    private int logLevel;
    private boolean onRevokeToDisconnect;
    private boolean useSubnets;
    private boolean backgroundReconnect = true;
    private boolean useGatewayAsSn;
    private boolean addDNS = true;

    public Config(boolean onRevokeToDisconnect) {
        this.onRevokeToDisconnect = onRevokeToDisconnect;
    }

    /** The app's settings, or null when it sets none. */
    public static Config load(Context context) {
        Bundle md;
        try {
            md = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        boolean any = false;
        if (md != null) {
            // Any key with the prefix counts, even an unknown one such as cmapi.foo, and then
            // every switch is read.
            for (String key : md.keySet()) any |= key.startsWith(KEY);
        }
        if (!any) return null;
        // md is not null here, since any stays false without it.
        Config c = new Config(md.getBoolean(KEY + "revoke_to_disconnect", true));
        c.logLevel = md.getInt(KEY + "log_level", 0);
        c.useSubnets = md.getBoolean(KEY + "use_subnets", false);
        c.backgroundReconnect = md.getBoolean(KEY + "background_reconnect", true);
        c.useGatewayAsSn = md.getBoolean(KEY + "gateway_as_sn", false);
        c.addDNS = md.getBoolean(KEY + "add_dns", true);
        return c;
    }

    /** 0 turns the core's log off. */
    public int getLogLevel() { return logLevel; }
    public boolean isOnRevokeToDisconnect() { return onRevokeToDisconnect; }
    public boolean isUseSubnets() { return useSubnets; }
    public boolean isBackgroundReconnect() { return backgroundReconnect; }
    public boolean isUseGatewayAsSn() { return useGatewayAsSn; }
    public boolean isAddDNS() { return addDNS; }
}
