/*
 * Lifecycle states; the queue starts WAIT elements and moves them to START.
 */
package com.telvelia.yunpan.model.oneos.transfer;

/**
 * 传输状态
 */
public enum TransferState {
    WAIT, START, PAUSE, COMPLETE, FAILED
}
