/*
 * Upload queue that binds TransferQueue to UploadFileThread: each started element gets a thread
 * with the current login session. Only onComplete is acted on; it hands the element back to
 * onFinished so the queue can record it and start the next one.
 */
package com.telvelia.yunpan.model.oneos.transfer;

import com.telvelia.yunpan.model.oneos.user.LoginManage;

/**
 * 上传队列（手机 → NAS）
 */
public class UploadManager extends TransferQueue<UploadElement> {
    private final OnTransferFileListener<UploadElement> fileListener = new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(String user, UploadElement element) {
        }

        @Override
        public void onTransmission(String user, UploadElement element) {
        }

        @Override
        public void onComplete(String user, UploadElement element) {
            onFinished(element);
        }
    };

    public UploadManager() {
        super(true);
    }

    @Override
    protected Thread startThread(UploadElement element) {
        UploadFileThread thread = new UploadFileThread(element, LoginManage.getInstance().getLoginSession(), fileListener);
        thread.start();
        return thread;
    }

    @Override
    protected void stopThread(Thread thread) {
        ((UploadFileThread) thread).stopUpload();
    }
}
