package com.telvelia.yunpan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ConnectStatusListenerPlus;
import net.valnerel.cmapi.receiver.NetworkBroadcastReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's hub for network state. It tells its listeners of the phone's connectivity changes and
 * of the VPN link: status 1 once the core is connected (reported once per link), status 2 on every
 * disconnect or failed login. Listeners are called on the main thread.
 */
public class NetworkStateManager implements ConnectStatusListenerPlus, NetworkBroadcastReceiver.NetworkChangeListener {
    public static final int STATUS_LINK_UP = 1;
    public static final int STATUS_LINK_DOWN = 2;
    private static final NetworkStateManager INSTANCE = new NetworkStateManager();
    private final List<OnNetworkStateChangedListener> listeners = new CopyOnWriteArrayList<>();
    private NetworkBroadcastReceiver receiver;
    private boolean linkUp;

    public interface OnNetworkStateChangedListener {
        void onChanged(boolean isAvailable, boolean isWifi);

        void onStatusConnection(int status);
    }

    public static NetworkStateManager getInstance() {
        return INSTANCE;
    }

    /** Call once after CMAPI.init: follows CMAPI's link and the phone's connectivity broadcasts. */
    public void init(Context context) {
        CMAPI.getInstance().addConnectionStatusListener(this);
        if (receiver == null) {
            receiver = new NetworkBroadcastReceiver();
            receiver.addListener(this);
            receiver.register(context.getApplicationContext());
        }
    }

    public void addNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onNetworkStateChanged(BroadcastReceiver receiver, boolean isConnected, boolean isWifiAvailable, String netName) {
        for (OnNetworkStateChangedListener listener : listeners) {
            listener.onChanged(isConnected, isWifiAvailable);
        }
    }

    @Override
    public void onConnected() {
        // CMAPI reports a connect both from the login reply and from the core's state event.
        if (!linkUp) {
            linkUp = true;
            notifyStatus(STATUS_LINK_UP);
        }
    }

    @Override
    public void onDisconnected(int reason) {
        linkUp = false;
        notifyStatus(STATUS_LINK_DOWN);
    }

    // Only a connect and a disconnect change the link status.
    @Override
    public void onConnecting() {
    }

    @Override
    public void onEstablished() {
    }

    @Override
    public void onDisconnecting() {
    }

    @Override
    public void onAuthenticated() {
    }

    private void notifyStatus(int status) {
        for (OnNetworkStateChangedListener listener : listeners) {
            listener.onStatusConnection(status);
        }
    }
}
