package net.valnerel.cmapi.protocal;

public interface LogCallback {
    void log(String log);
}
