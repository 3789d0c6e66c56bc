/*
 * Download queue that binds TransferQueue to DownloadFileThread: each started element gets a
 * thread with the current login session, and stops go to that thread.
 */
package com.telvelia.yunpan.model.oneos.transfer;

import com.telvelia.yunpan.model.oneos.user.LoginManage;

import java.io.File;

/**
 * 下载队列（NAS → 手机）
 */
public class DownloadManager extends TransferQueue<DownloadElement> {
    /**
     * Passes each finished element to onFinished, which ignores elements that were already
     * stopped.
     */
    private final OnTransferResultListener<DownloadElement> resultListener = new OnTransferResultListener<DownloadElement>() {
        @Override
        public void onResult(DownloadElement element) {
            onFinished(element);
        }
    };

    public DownloadManager() {
        super(false);
    }

    @Override
    protected Thread startThread(DownloadElement element) {
        DownloadFileThread thread = new DownloadFileThread(element, LoginManage.getInstance().getLoginSession(), resultListener);
        thread.start();
        return thread;
    }

    @Override
    protected void stopThread(Thread thread) {
        ((DownloadFileThread) thread).stopDownload();
    }

    /** 删除已写入一部分的本地文件 */
    @Override
    protected void onCancelled(DownloadElement element) {
        // Length 0 means nothing was written, and length equal to size keeps a whole file.
        if (element.getLength() > 0 && element.getLength() < element.getSize()) {
            new File(element.getToPath(), element.getToName()).delete();
        }
    }
}
