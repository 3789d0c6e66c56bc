/*
 * Base of the transfer queues: it holds the element list, which subclasses guard with the list's
 * own lock, plus the concurrency limit and two notifications. Count changes go to one optional
 * listener, and each finished element is turned into a history row for the signed-in user and
 * device. Queue operations themselves are left to subclasses.
 */
package com.telvelia.yunpan.model.oneos.transfer;

import com.telvelia.yunpan.db.bean.TransferHistory;
import com.telvelia.yunpan.db.dao.TransferHistoryDao;
import com.telvelia.yunpan.model.log.Logged;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 传输队列的基类：任务列表、并发数、数量变化通知和传输历史记录
 */
public abstract class TransferManager<T extends TransferElement> {
    /**
     * Log switch read by the queue subclasses, shared by uploads and downloads.
     */
    public static boolean IS_LOG = Logged.UPLOAD;

    /**
     * Subclasses synchronize on this list itself, so every access to it must hold that lock.
     */
    protected final List<T> transferList = new ArrayList<>();
    private final boolean isUpload;
    /**
     * The default of 1 runs one transfer at a time; the queue compares the number of running
     * threads against this value on each scheduling pass.
     */
    private int concurrent = 1;
    private OnTransferCountListener countListener;

    /**
     * @param isUpload 上传队列（含自动备份）为 true，下载队列为 false
     */
    public TransferManager(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public void setConcurrent(int concurrent) {
        this.concurrent = concurrent;
    }

    public int getConcurrent() {
        return concurrent;
    }

    public void setOnTransferCountListener(OnTransferCountListener listener) {
        this.countListener = listener;
    }

    public void notifyTransferCount() {
        // Read once so that a listener swapped by another thread cannot become null between the
        // check and the call.
        OnTransferCountListener listener = countListener;
        if (listener != null) {
            int count;
            synchronized (transferList) {
                count = transferList.size();
            }
            // The flag is inverted, so the download queue reports true and the upload queue
            // reports false.
            listener.onChanged(!isUpload, count);
        }
    }

    /**
     * 把结束的任务写入当前用户、当前设备的传输历史
     */
    public void notifyTransferComplete(T element) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // Without a user and a device there is no owner for the row, so nothing is stored.
        if (session == null || session.getUserInfo() == null || session.getDeviceInfo() == null) {
            return;
        }
        // Falls back to the current time when the element has no finish time, e.g. time 0.
        long time = element.getTime() > 0 ? element.getTime() : System.currentTimeMillis();
        TransferHistory history = new TransferHistory(null, (long) session.getUserInfo().getUid(),
                session.getDeviceInfo().getSn(),
                element.isDownload() ? TransferRecord.TYPE_DOWNLOAD : TransferRecord.TYPE_UPLOAD,
                element.getSrcName(), element.getSrcPath(), element.getToPath(), element.getSize(),
                element.getLength(), null, time, element.getState() == TransferState.COMPLETE,
                element.isBackup());
        if (element.isBackup()) {
            // Backup history is removed per folder and media type when a folder's backup is turned off.
            history.setBackupPath(new File(element.getSrcPath()).getParent());
            history.setBackupType(OneOSFileType.getServerTypeName(FileUtils.isVideoFile(element.getSrcName())
                    ? OneOSFileType.VIDEO : OneOSFileType.PICTURE));
        }
        TransferHistoryDao.insert(history);
    }

    public abstract int enqueue(T element);

    public abstract int cancel(String srcPath);

    public abstract boolean cancel();

    public abstract boolean pause(String srcPath);

    public abstract boolean pause();

    public abstract boolean resume(String srcPath);

    public abstract boolean resume();

    public abstract boolean retry();

    public abstract boolean clear();

    public abstract List<T> getTransferList();

    public abstract void onDestroy();

    public abstract T findElement(String srcPath);

    public interface OnTransferCountListener {
        void onChanged(boolean isDownload, int count);
    }
}
