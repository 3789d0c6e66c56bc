package net.valnerel.cmapi.protocal;

/**
 * Connection state changes of the VPN core, called on the main thread.
 */
public interface ConnectStatusListener {
    void onConnecting();

    /** The tunnel is up. */
    void onEstablished();

    void onDisconnecting();

    void onDisconnected(int reason);
}
