package net.valnerel.cmapi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import net.valnerel.cmapi.util.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the phone's connectivity broadcasts and tells its listeners whether a network is
 * connected, whether it is Wi-Fi, and its name (the Wi-Fi SSID, else the mobile network's type and
 * APN; empty when offline).
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();

    public interface NetworkChangeListener {
        void onNetworkStateChanged(BroadcastReceiver receiver, boolean isConnected, boolean isWifiAvailable, String netName);
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            LogUtils.e(e);
        }
    }

    public void addListener(NetworkChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        boolean wifi = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
        String name = "";
        if (wifi) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            name = wm == null || wm.getConnectionInfo() == null ? "wifi" : String.valueOf(wm.getConnectionInfo().getSSID());
        } else if (connected) {
            name = info.getTypeName() + ":" + info.getExtraInfo();
        }
        for (NetworkChangeListener listener : listeners) {
            listener.onNetworkStateChanged(this, connected, wifi, name);
        }
    }
}
