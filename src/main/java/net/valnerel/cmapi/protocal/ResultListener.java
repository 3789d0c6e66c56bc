package net.valnerel.cmapi.protocal;

/**
 * Result of a login or a network switch: 0 means success, any other code is the core's reason
 * (5 user missing, 6 wrong password, 2018 VPN consent denied, 2020 another VPN active).
 */
public interface ResultListener {
    void onError(int code);
}
