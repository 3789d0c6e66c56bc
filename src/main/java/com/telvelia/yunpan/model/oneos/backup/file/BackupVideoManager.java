/*
 * Queues video files for automatic upload and runs them on a worker thread that starts a new
 * UploadFileThread only while fewer than getConcurrent() are tracked. Elements enter the shared
 * transferList through enqueue or through a ScanningFileThread created by startBackup.
 * HandlerQueueThread waits for a pending-task flag, marks each WAIT element START and starts its
 * thread, then blocks while the limit is reached. The progress listener frees a slot when an
 * upload ends, moves the folder's stored backup time forward on success, removes the element and
 * signals the worker again. Pause, resume, retry and cancel change element states under the
 * transferList lock and then signal the worker so it rescans the list.
 */
package com.telvelia.yunpan.model.oneos.backup.file;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.dao.BackupFileDao;
import com.telvelia.yunpan.model.log.LogLevel;
import com.telvelia.yunpan.model.log.Logger;
import com.telvelia.yunpan.model.oneos.transfer.OnTransferFileListener;
import com.telvelia.yunpan.model.oneos.transfer.OnTransferResultListener;
import com.telvelia.yunpan.model.oneos.transfer.TransferElement;
import com.telvelia.yunpan.model.oneos.transfer.TransferManager;
import com.telvelia.yunpan.model.oneos.transfer.TransferState;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.model.oneos.transfer.UploadFileThread;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 视频自动备份业务类
 */

public class BackupVideoManager extends TransferManager<UploadElement> {

    private static final String LOG_TAG = "BackupVideoManager";
    /**
     * Read by the worker for the Wi-Fi-only setting and by the completion callback for the uid and
     * getSn() values passed to BackupFileDao.
     */
    private LoginSession mLoginSession = null;
    /**
     * Last-modified time of the most recently completed upload, compared against the stored
     * BackupFile time in the progress listener's onComplete.
     */
    private long mLastBackupTime = 0;
    /**
     * Folder scan thread created by startBackup; cancel() stops and clears it, after which
     * addBackup does nothing until startBackup runs again.
     */
    private ScanningFileThread mBackupThread = null;
    /**
     * Used only for the Wi-Fi availability check in the worker loop.
     */
    private Context context;

    public BackupVideoManager(LoginSession loginSession, Context context) {
        super(true);
        // Field initializers, handlerQueueThread among them, run before this body, so the worker
        // already exists here; the session and context are stored only inside this branch, and the
        // start() guard keeps a second start from throwing.
        if (handlerQueueThread != null && !handlerQueueThread.isRunning) {
            mLoginSession = loginSession;
            this.context = context;
            handlerQueueThread.start();
        }
    }

    /**
     * 新增传输
     */
    @Override
    public int enqueue(UploadElement item) {

        // Returns the element's hashCode as a task id, or -1 for null input or when the add
        // reports no change. The worker is signalled while the lock is still held, which works
        // because transferList is the same monitor that notifyNewUploadTask locks.
        if (item == null) {
            Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload element is null");
            return -1;
        }
        synchronized (transferList) {
            if (transferList.add(item)) {
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                return item.hashCode();
            }
        }
        return -1;

    }

    /**
     * 取消传输
     */
    @Override
    public int cancel(String srcPath) {

        UploadElement element = findElement(srcPath);
        if (element != null) {
            // Only a running element has an UploadFileThread to stop; WAIT or PAUSE elements are
            // just dropped from the list.
            boolean isStart = element.getState() == TransferState.START;
            if (isStart && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(element);
            }
            synchronized (transferList) {
                if (transferList.remove(element)) {
                    // A stopped running upload frees a concurrency slot, so the worker is asked to
                    // rescan; removing a waiting element frees nothing.
                    if (isStart) {
                        handlerQueueThread.notifyNewUploadTask();
                    }
                    notifyTransferCount();
                    return element.hashCode();
                }
            }
        }
        return -1;
    }

    /**
     * 取消所有传输
     */
    @Override
    public boolean cancel() {

        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Remove all Backup tasks");
        // stopAllUploadThread also marks every queued element PAUSE and clears isBackuping before
        // the list is emptied below.
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        if (mBackupThread != null && mBackupThread.isAlive()){
            mBackupThread.stopScanThread();
            mBackupThread = null;
        }
        synchronized (transferList) {
            transferList.clear();
        }
        notifyTransferCount();
        return true;
    }

    /**
     * 暂停传输
     */
    @Override
    public boolean pause(String srcPath) {

        UploadElement element = findElement(srcPath);
        if (element == null) {
            return false;
        }
        // The state is read before the thread is stopped, because it later decides whether a slot
        // was freed and the worker must be signalled.
        boolean isStart = element.getState() == TransferState.START;
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Pause Backup: " + srcPath + "; state: "
                + element.getState());
        if (isStart && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }
        element.setOffset(element.getLength());
        // The worker dispatches only WAIT elements, so a PAUSE element is skipped until
        // resume(srcPath) or resume() sets WAIT again.
        element.setState(TransferState.PAUSE);
        if (isStart) {
            handlerQueueThread.notifyNewUploadTask();
        }
        return true;
    }

    /**
     * 暂停所有传输
     */
    @Override
    public boolean pause() {

        // Stops every running upload and, through stopAllUploadThread, marks all queued elements
        // PAUSE and clears isBackuping; resume() sets the flag back.
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        return true;
    }

    /**
     * Sets WAIT whatever the current state, then signals the worker, which picks the element up on
     * its next pass if a slot is free.
     */
    @Override
    public boolean resume(String srcPath) {

        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue Backup: " + srcPath);
        UploadElement element = findElement(srcPath);
        if (element == null) {
            return false;
        }
        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    /**
     * 继续所有传输
     */
    @Override
    public boolean resume() {

        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                // Restores the flag that pause() or stopAllUploadThread cleared, so isBackuping()
                // reports true again.
                handlerQueueThread.isBackuping = true;
                int startCount = 0;
                for (UploadElement element : transferList) {
                    // Elements already START are only counted; every other state, PAUSE and FAILED
                    // included, becomes WAIT.
                    element.setOffset(element.getLength());
                    if (element.getState() == TransferState.START) {
                        startCount++;
                    } else {
                        element.setState(TransferState.WAIT);
                    }
                }
                // Example: if getConcurrent() returns 2 and two elements are START, no signal is
                // sent; the worker stays blocked until an upload finishes and the completion
                // callback sends its own signal.
                if (startCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    /**
     * 重试所有传输
     */
    @Override
    public boolean retry() {

        // Unlike resume(), only FAILED elements move back to WAIT; PAUSE elements stay paused and
        // isBackuping is left as it is.
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                int startCount = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        startCount++;
                    } else if (element.getState() == TransferState.FAILED) {
                        element.setOffset(element.getLength());
                        element.setState(TransferState.WAIT);
                    }
                }
                if (startCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    @Override
    public boolean clear() {

        // Removes every FAILED element through the iterator, which avoids the
        // ConcurrentModificationException a for-each removal would raise.
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                Iterator<UploadElement> iterator = transferList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getState() == TransferState.FAILED) {
                        iterator.remove();
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获取传输任务列表
     */
    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList) {
            // Collections.copy needs a destination at least as long as the source, so the list is
            // first filled with nulls of the same size; the copy is a snapshot, but its elements
            // are the live objects the worker updates.
            ArrayList<UploadElement> newList = new ArrayList<>(
                    Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(newList, transferList);
            return newList;
        }
    }

    /**
     * 销毁
     */
    @Override
    public void onDestroy() {

        // stopThread ends the worker loop, pauses all elements and interrupts whichever wait or
        // sleep the worker is blocked in.
        notifyTransferCount();
        handlerQueueThread.stopThread();
    }

    /**
     * 查找传输任务
     *
     * @param srcPath 本地完整路径
     */
    @Override
    public UploadElement findElement(String srcPath) {

        // Matches on exact srcPath equality and returns the first hit, or null after a debug log;
        // the lock is released on return, so callers act on the element outside it.
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getSrcPath().equals(srcPath)) {
                    return element;
                }
            }
        }
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Can't find element: " + srcPath);
        return null;
    }

    /**
     * 传输线程
     */
    private class HandlerQueueThread extends Thread {

        private static final String TAG = "Backup HandlerQueue";
        /**
         * Same object as the manager's transferList, so locking either takes one monitor, and
         * mUploadList.wait() releases the transferList lock for other threads.
         */
        private List<UploadElement> mUploadList = null;
        /**
         * Upload threads counted against the concurrency limit; run adds them, and
         * stopUploadThread, stopAllUploadThread and notifyStopUploadTask remove them.
         */
        private List<UploadFileThread> mThreadList = null;
        private boolean isRunning = false;
        private OnTransferResultListener<UploadElement> listener = null;
        /**
         * Handed to every UploadFileThread created in run, which reports start, progress and
         * completion through it.
         */
        private OnTransferFileListener<UploadElement> progressListener = null;
        /**
         * Reported by isBackuping(); set true by start() and resume(), cleared by
         * stopAllUploadThread and stopThread.
         */
        private boolean isBackuping = true;
        /**
         * Pending-signal flag guarded by the mUploadList monitor; it stays true until run consumes
         * it, so a signal sent while the worker is busy elsewhere is not lost.
         */
        private boolean hasNewTask = false;

        public HandlerQueueThread(List<UploadElement> transferList,
                                  OnTransferFileListener<UploadElement> listener) {
            mUploadList = transferList;
            mThreadList = new ArrayList<>();
            this.progressListener = listener;
        }

        public HandlerQueueThread(List<UploadElement> transferList,
                                  OnTransferResultListener<UploadElement> listener) {
            mUploadList = transferList;
            mThreadList = new ArrayList<>();
            this.listener = listener;
        }

        /**
         * The isRunning guard makes repeated start() calls harmless, since Thread.start on an
         * already started thread throws IllegalThreadStateException.
         */
        @Override
        public synchronized void start() {
            if (!isRunning) {
                isRunning = true;
                isBackuping = true;
                super.start();
            }
        }

        @Override
        public void run() {

            // Each pass blocks twice. It first waits on this object while the concurrent limit is
            // reached, released by notifyStopUploadTask. It then waits on mUploadList until
            // notifyNewUploadTask has signalled, or goes on at once when a signal is already
            // pending. Elements are dispatched only after that second wake-up.
            while (isRunning) {
                if (mThreadList.size() >= getConcurrent()) {
                    try {
                        synchronized (this) {
                            Logger.p(LogLevel.ERROR, IS_LOG, TAG,
                                    "##### waiting for backup task stop #####");
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt, such as the one stopThread sends, restarts the loop so
                        // isRunning is checked again before anything else.
                        continue;
                    }
                }
                try {
                    Logger.p(LogLevel.ERROR, IS_LOG, TAG, "##### waiting for backup list changed #####");
                    synchronized (mUploadList) {
                        while (!hasNewTask) {
                            mUploadList.wait();
                        }
                        hasNewTask = false;
                    }
                } catch (InterruptedException e) {
                    // An interrupt here falls through; with isRunning false the Wi-Fi loop is
                    // skipped and the pass below runs once before the while condition ends the
                    // thread.
                    e.printStackTrace();
                }
                Logger.p(LogLevel.ERROR, IS_LOG, TAG, "###########################");


                // 并发已满，继续等待
                if (mThreadList.size() >= getConcurrent()) {
                    continue;
                }
                // 备份时是否仅仅限定在WiFi环境下
                boolean onlyWiFi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                //如果gprs环境，先不要上传自动备份文件
                while (isRunning && onlyWiFi && !Utils.isWifiAvailable(context)) {
                    try {
                        // Sleeps a minute per check and rereads the setting each time, so turning
                        // off the Wi-Fi-only option takes effect within about a minute; an
                        // interrupt only cuts the current sleep short.
                        Thread.sleep(1000 * 60);
                        onlyWiFi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                        Logger.p(LogLevel.DEBUG, IS_LOG, TAG, "----Is Backup Only Wifi: "
                                + onlyWiFi);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Locks are taken as mUploadList, then mThreadList, and stopAllUploadThread takes
                // this, then mUploadList. New code that holds more than one of these must keep the
                // same order.
                synchronized (mUploadList) {
                    // 依次找到所有待发任务
                    Iterator<UploadElement> iterator = mUploadList.iterator();
                    synchronized (mThreadList) {
                        while (iterator.hasNext()) {
                            UploadElement element = iterator.next();
                            // START, PAUSE and FAILED entries stay in the list untouched by this
                            // pass.
                            if (element.getState() != TransferState.WAIT) {
                                continue;
                            }
                            Logger.p(LogLevel.ERROR, IS_LOG, TAG, "开始上传： " + element.getSrcName());
                            // 以当前操作的上传任务为参数，创建一个新的上传线程，添加到上传队列中。
                            UploadFileThread uploadThread = new UploadFileThread(element,
                                    LoginManage.getInstance().getLoginSession(), progressListener);
                            // The element is marked START just before its thread starts, so a later
                            // pass does not start it a second time.
                            element.setState(TransferState.START);
                            uploadThread.start();// 执行线程 将上传状态设置为START
                            mThreadList.add(uploadThread);
                            Logger.p(LogLevel.ERROR, IS_LOG, TAG, "上传任务数： " + mThreadList.size());
                            // Scanning stops at the limit; remaining WAIT elements are dispatched
                            // after a later signal.
                            if (mThreadList.size() >= getConcurrent()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * 停止指定上传线程
         */
        private synchronized void stopUploadThread(UploadElement element) {
            Logger.p(LogLevel.ERROR, IS_LOG, TAG, "Stop current backup thread");
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    UploadFileThread downLoadThread = iterator.next();
                    // Threads are matched to the element by reference, and only the first match is
                    // stopped and removed.
                    if (downLoadThread.getElement() == element) {
                        downLoadThread.stopUpload();
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        /**
         * 停止所有上传线程
         */
        private synchronized void stopAllUploadThread() {
            // Every running thread is stopped and dropped, then every queued element, running or
            // not, is set to PAUSE, so nothing is dispatched until a resume sets WAIT again.
            Logger.p(LogLevel.ERROR, IS_LOG, TAG, "Stop current backup thread");
            isBackuping = false;
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    UploadFileThread downLoadThread = iterator.next();
                    downLoadThread.stopUpload();
                    iterator.remove();
                }
            }
            synchronized (mUploadList) {
                for (UploadElement element : mUploadList) {
                    element.setOffset(element.getLength());
                    element.setState(TransferState.PAUSE);
                }
            }
        }

        /**
         * 停止相应上传Task并通知新任务上传
         */
        public void notifyStopUploadTask(UploadElement element) {
            // Called when an upload ends: removing its thread frees a slot, and notify() on this
            // wakes run if it is blocked in its first wait because the limit was reached. The
            // inner synchronized(this) re-enters a monitor already held.
            synchronized (this) {
                synchronized (mThreadList) {
                    // 移除相应上传线程
                    Iterator<UploadFileThread> iterator = mThreadList.iterator();
                    while (iterator.hasNext()) {
                        UploadFileThread downLoadThread = iterator.next();
                        if (downLoadThread.getElement() == element) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                // 通知新的上传任务开始上传
                synchronized (this) {
                    Logger.p(LogLevel.ERROR, IS_LOG, TAG, "Notify new backup task: " + getClass().getSimpleName());
                    Logger.p(LogLevel.ERROR, IS_LOG, TAG, "上传任务数： " + mThreadList.size());
                    this.notify();
                }
            }
        }

        /**
         * 通知任务列表状态变化
         */
        public void notifyNewUploadTask() {
            synchronized (mUploadList) {
                // The flag is set before notify so that, if run is not waiting yet, its while loop
                // still sees the pending signal and skips the wait.
                hasNewTask = true;
                mUploadList.notify();
                Logger.p(LogLevel.ERROR, IS_LOG, TAG, "Notify backup list");
            }
        }

        public void stopThread() {
            // Flags are cleared before the interrupt so that, whichever wait or sleep the
            // interrupt breaks, the loop condition then ends the thread.
            isRunning = false;
            isBackuping = false;
            stopAllUploadThread();
            interrupt();
        }

        public long getSpeedBackup() {
            long speedBackup = 0;
            for (UploadFileThread uploadFileThread : mThreadList) {
                UploadElement element = uploadFileThread.getElement();
                long speed = element.getSpeed();
                Log.d(LOG_TAG, "getSpeedBackup: speed = " + speed);
                speedBackup += speed;
            }
            return speedBackup;
        }

        public boolean isBackuping() {
            if (isBackuping) {
                Log.d(TAG, "isBackuping: -----------");
                return true;
            }
            return false;
        }

    }


    /**
     * 开启自动备份视频功能
     */
    public void startBackup() {
        Log.d(LOG_TAG, "start backup");
        // The BackupFile records found for the user's uid and getSn() value are handed to a new
        // ScanningFileThread, whose results come back through mScanListener.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        List<BackupFile> backups = BackupFileDao.all(loginSession.getUserInfo().getUid(), loginSession.getDeviceInfo().getSn(), 3);
        if (backups != null) {
            mBackupThread = new ScanningFileThread(backups, mScanListener, false);
        }

        if (mBackupThread != null) {
            mBackupThread.start();
        }

    }

    /**
     * Receives scan results, appends them all under the list lock, then wakes the worker and
     * refreshes the count.
     */
    private ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(ArrayList<UploadElement> elements) {
            synchronized (transferList) {
                transferList.addAll(elements);
            }
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }
    };

    /**
     * 停止自动备份视频
     */
    public void stopBackup(BackupFile deleteBackup) {
        // Acts only for auto backups while the worker exists; matching elements are taken out of
        // transferList inside findBackupFiles as it walks the folder.
        if (deleteBackup != null && deleteBackup.getAuto() && handlerQueueThread != null) {
            ArrayList<UploadElement> uploadElements = findBackupFiles(deleteBackup.getPath());
            synchronized (transferList) {
                transferList.removeAll(uploadElements);
            }
            notifyTransferCount();
        }
    }

    /**
     * 添加自动备份
     */
    public void addBackup(String autoPath) {
        // Forwards the path to the existing scan thread; does nothing if startBackup has not
        // created one or cancel() has cleared it.
        if (handlerQueueThread != null && mBackupThread != null){
            mBackupThread.setBackupFile(autoPath);
        }
    }

    /**
     * 扫描指定文件夹下所有需要备份的文件，并启动上传线程
     */
    private void scanningAndBackupFiles(String backupPath) {

        Log.d(LOG_TAG, "scanningAndBackupFiles: path = " + backupPath);
        File file = new File(backupPath);
        if (file.isDirectory()) {
            BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(),
                    mLoginSession.getDeviceInfo().getSn(), backupPath, 3);
            Log.d(LOG_TAG, "scanningAndBackupFiles: backup time is " + FileUtils.formatTime(backupFile.getTime()));
            File[] allFiles = file.listFiles(new BackupFileFilter(2, backupFile.getTime()));
            if (allFiles != null) {
                List<UploadElement> elements = new ArrayList();
                for (File tempFile : allFiles) {
                    if (tempFile.isFile() && FileUtils.isVideoFile(tempFile.getName())) {
                        String date = FileUtils.getVideoDate(tempFile);
                        StringBuffer savePath = new StringBuffer();
                        savePath.append("/来自" + Build.MODEL + "的视频备份" + "/");
                        savePath.append(date + File.separator);
                        elements.add(new UploadElement(tempFile, savePath.toString(), true));
                    }
                }
                if (!EmptyUtils.isEmpty(elements)) {
                    Collections.sort(elements, new Comparator<UploadElement>() {
                        @Override
                        public int compare(UploadElement u1, UploadElement u2) {
                            return u1.getFile().lastModified() > u2.getFile().lastModified() ? 1 :
                                    (u1.getFile().lastModified() < u2.getFile().lastModified() ? -1 : 0);
                        }
                    });
                    synchronized (transferList) {
                        transferList.addAll(elements);
                    }
                }
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
            }
        }
    }

    /**
     * 查找自有备份文件
     */
    private ArrayList<UploadElement> findBackupFiles(String folder) {
        // Lists non-hidden, non-empty entries of the folder, and for each video file that has a
        // queued element removes every list entry with the same srcPath.
        ArrayList<UploadElement> uploadElements = new ArrayList<UploadElement>();
        File file = new File(folder);
        if (file.isDirectory()) {
            File[] allFiles = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (!file.isHidden() && file.length() > 0) {
                        return true;
                    }
                    return false;
                }
            });
            if (allFiles != null) {
                for (File tempFile : allFiles) {
                    if (tempFile.isFile() && FileUtils.isVideoFile(tempFile.getName())) {
                        UploadElement element = findElement(tempFile.getPath());
                        if (element != null && transferList != null) {
                            synchronized (transferList) {
                                Iterator<UploadElement> iterator = transferList.iterator();
                                while (iterator.hasNext()) {
                                    if (iterator.next().getSrcPath().equals(element.getSrcPath())) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return uploadElements;
    }

    private static final int TYPE_ADD_ELEMENT = 0x000;//类型添加TransferElement
    private static final int TYPE_UPDATE_ELEMENT = 0x001;//类型更新TransferElement
    private static final int TYPE_DEL_ELEMENT = -1;//类型删除TransferElement
    /**
     * Elements that have reported a start, kept for the speed sum; created lazily by updateElement
     * and locked on its own monitor inside the method lock.
     */
    private ArrayList<TransferElement> mCurElementList = null;

    /**
     * Total speed from the last update or delete pass in updateElement.
     */
    private long speedsum = 0;

    /**
     * 获取备份速度
     */
    public long getSpeedBackup() {
        if (handlerQueueThread != null) {
            // Returns the cached sum rather than querying the threads, so it reflects the last
            // progress or completion event; start events leave it unchanged.
            return speedsum;
        }
        return 0;
    }

    /**
     * 是否正在备份
     */
    public boolean isBackuping() {
        if (handlerQueueThread != null) {
            return handlerQueueThread.isBackuping();
        }
        return false;
    }

    /**
     * 更新传输队列
     */
    private synchronized void updateElement(int type, TransferElement element) {
        // An empty or null list is replaced by a new list holding only this element, and the
        // method returns before the type is looked at.
        if (EmptyUtils.isEmpty(mCurElementList)) {
            mCurElementList = new ArrayList<>();
            mCurElementList.add(element);
            return;
        }

        synchronized (mCurElementList) {
            if (type == TYPE_ADD_ELEMENT) {
                mCurElementList.add(element);
                return;
            }
            // Example: list A at 100 and B at 50; an update for B at 80 gives 100 + 80 = 180 and
            // stores 80 in B; a later delete for A removes it and gives 80.
            speedsum = 0;
            Iterator<TransferElement> iterator = mCurElementList.iterator();
            while (iterator.hasNext()) {
                TransferElement element1 = iterator.next();
                // Matching is by srcName ignoring case, so files with the same name in different
                // folders all match one event.
                if (element1.getSrcName().equalsIgnoreCase(element.getSrcName())) {
                    if (type == TYPE_DEL_ELEMENT) {
                        iterator.remove();
                        continue;
                    } else if (type == TYPE_UPDATE_ELEMENT) {
                        speedsum += element.getSpeed();
                        element1.setSpeed(element.getSpeed());
                    }
                } else {
                    speedsum += element1.getSpeed();
                }
            }
        }
    }

    private OnTransferResultListener<UploadElement> mUploadResultListener = new OnTransferResultListener<UploadElement>() {
        @Override
        public void onResult(UploadElement result) {
            Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload file[" + result.getSrcName() + "] Result: "
                    + result.getState());
            handlerQueueThread.notifyStopUploadTask(result);
            synchronized (transferList) {
                result.setTime(System.currentTimeMillis());
                TransferState state = result.getState();
                if (state == TransferState.COMPLETE) {
                    transferList.remove(result);
                    notifyTransferComplete(result);
                    notifyTransferCount();
                } else {
                    Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload Exception: " + state);
                }
            }

            //添加等待时间 避免状态混乱
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerQueueThread.notifyNewUploadTask();
        }
    };

    /**
     * Passed to the worker at construction and on to every upload thread; start adds the element
     * to mCurElementList, progress recomputes the speed sum, and completion frees the slot and
     * updates the queue.
     */
    private OnTransferFileListener<UploadElement> mUploadProgresListener = new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(String onlyCode, UploadElement mUploadList) {
            updateElement(TYPE_ADD_ELEMENT, mUploadList);
        }

        @Override
        public void onTransmission(String onlyCode, UploadElement mUploadList) {
            updateElement(TYPE_UPDATE_ELEMENT, mUploadList);
        }

        @Override
        public void onComplete(String onlyCode, UploadElement uploadElement) {

            // The slot is freed first, so the worker's first wait can end even while this callback
            // still holds the list lock below.
            handlerQueueThread.notifyStopUploadTask(uploadElement);
            synchronized (transferList) {
                uploadElement.setTime(System.currentTimeMillis());
                TransferState state = uploadElement.getState();
                if (state == TransferState.COMPLETE) {
                    //保存最近一次上传文件的修改时间
                    mLastBackupTime = uploadElement.getFile().lastModified();

                    String srcPath = uploadElement.getSrcPath();
                    // Example: srcPath /sdcard/DCIM/a.mp4 with srcName a.mp4 gives lastIndexOf 13
                    // and substring(0, 12), the folder /sdcard/DCIM used to look up the BackupFile
                    // record.
                    String backupPath = srcPath.substring(0, (srcPath.lastIndexOf(uploadElement.getSrcName())) - 1);
                    Log.d(LOG_TAG, "onComplete src path is " + backupPath);
                    BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(),
                            mLoginSession.getDeviceInfo().getSn(), backupPath, 3);
                    // The stored time only moves forward; a file no newer than the stored value
                    // leaves the record unchanged.
                    if (backupFile != null && mLastBackupTime > backupFile.getTime()) {
                        backupFile.setTime(mLastBackupTime);
                        if (BackupFileDao.update(backupFile)) {
                            Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Update Database Last Backup Time Success: "
                                    + FileUtils.formatTime(mLastBackupTime));
                        } else {
                            Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Update Database Last Backup Time Failed");
                            // When the database update fails, the element is still removed from
                            // transferList and the bookkeeping below still runs.
                        }
                    }
                    transferList.remove(uploadElement);
                    notifyTransferComplete(uploadElement);
                    notifyTransferCount();
                } else {
                    // Other end states are logged and the element stays in transferList, where
                    // retry() can move FAILED ones back to WAIT.
                    Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload Exception: " + state);
                }
            }
            //添加等待时间 避免状态混乱
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Removing the element recomputes speedsum without it; the signal that follows lets
            // the worker dispatch into the freed slot.
            updateElement(TYPE_DEL_ELEMENT, uploadElement);
            //通知传输完成
            handlerQueueThread.notifyNewUploadTask();
        }

    };

    /**
     * Field initializers run in textual order, so mUploadProgresListener is already set when
     * passed here, and the inherited transferList comes from superclass initialization, which
     * finishes before this line.
     */
    private HandlerQueueThread handlerQueueThread = new HandlerQueueThread(transferList, mUploadProgresListener);
}
