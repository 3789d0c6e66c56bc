package net.valnerel.cmapi.protocal;

public interface AuthClientListener {
    void onError(int code, String message);

    /** Text of the QR code the other device must scan. */
    void showQrCode(String code);
}
