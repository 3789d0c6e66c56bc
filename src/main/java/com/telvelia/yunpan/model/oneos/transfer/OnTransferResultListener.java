/*
 * One end-of-transfer callback; the download queue uses it to reach onFinished.
 */
package com.telvelia.yunpan.model.oneos.transfer;

/**
 * 传输结束回调（完成或失败），主动停止的传输不回调
 */
public interface OnTransferResultListener<T> {
    void onResult(T element);
}
