/*
 * Progress callbacks a transfer thread raises at start, while sending and at the end.
 */
package com.telvelia.yunpan.model.oneos.transfer;

/**
 * 传输过程回调；user 为当前登录用户名。onComplete 在完成或失败时调用，主动停止的传输不回调
 */
public interface OnTransferFileListener<T> {
    void onStart(String user, T element);

    void onTransmission(String user, T element);

    void onComplete(String user, T element);
}
