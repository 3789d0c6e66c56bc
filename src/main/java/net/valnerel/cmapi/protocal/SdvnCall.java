package net.valnerel.cmapi.protocal;

/** A request in progress that the caller may cancel. */
public interface SdvnCall {
    void cancel();

    boolean isCanceled();
}
