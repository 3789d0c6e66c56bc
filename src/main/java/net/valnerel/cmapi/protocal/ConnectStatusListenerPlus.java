package net.valnerel.cmapi.protocal;

public interface ConnectStatusListenerPlus extends ConnectStatusListener {
    /** The core has logged in and is connected to the virtual network. */
    void onConnected();

    void onAuthenticated();
}
