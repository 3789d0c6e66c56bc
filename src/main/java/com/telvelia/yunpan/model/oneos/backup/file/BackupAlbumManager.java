/*
 * Queues picture files from backup folders for upload to a device and runs no more than a set
 * number of uploads at once. Folders come from the backup-file table for the logged-in user and
 * device. A scanning thread adds the files it finds in one batch, and recursive file observers add
 * each file that is created in or moved into a watched folder. Every queue change is made on
 * transferList under its own lock and then wakes the inner HandlerQueueThread, which starts an
 * UploadFileThread for each WAIT element until the concurrency cap is reached. Upload threads
 * report back through the progress listener, which records the folder's last backup time, removes
 * finished elements, tracks speed and wakes the scheduler again.
 */
package com.telvelia.yunpan.model.oneos.backup.file;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.telvelia.yunpan.constant.Constants;
import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.dao.BackupFileDao;
import com.telvelia.yunpan.model.log.LogLevel;
import com.telvelia.yunpan.model.log.Logger;
import com.telvelia.yunpan.model.oneos.backup.RecursiveFileObserver;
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
import java.util.Iterator;
import java.util.List;

/**
 * transferList, IS_LOG, getConcurrent, setConcurrent and the notifyTransfer methods are not
 * declared here, so they come from TransferManager; every access to transferList in this class
 * locks on it.
 */
public class BackupAlbumManager extends TransferManager<UploadElement> {

    private static final String LOG_TAG = "BackupAlbumManager";
    /**
     * Assigned in the constructor and read by the progress listener, addBackup and the scheduler's
     * Wi-Fi check; startBackup instead reads the session from LoginManage.
     */
    private LoginSession mLoginSession = null;
    /**
     * Holds the lastModified time of the most recently completed file and is compared with the
     * folder record's stored time, so the stored time only moves forward.
     */
    private long mLastBackupTime = 0;

    /**
     * Created anew by each startBackup call and set to null when cancel() or onDestroy stops it.
     */
    private ScanningFileThread mScanFileThread = null;
    /**
     * Receives the scan thread's whole result at once, so a single notify starts the uploads for
     * the entire batch.
     */
    private ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(ArrayList<UploadElement> elementList) {
            synchronized(transferList) {
                transferList.addAll(elementList);
            }
            try {
                // Pauses half a second after the batch is queued, with the lock already released,
                // before the scheduler is woken and the new count is reported.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }
    };

    /**
     * Handles a finished upload the same way as the progress listener's onComplete, but with no
     * database update and no speed tracking.
     */
    private OnTransferResultListener<UploadElement> mUploadResultListener = new OnTransferResultListener<UploadElement>() {
        @Override
        public void onResult(UploadElement element) {
            Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload file[" + element.getSrcName() + "] Result: " + element.getState());
            // Frees the upload thread's slot before anything else, so a scheduler waiting at the
            // concurrency cap can go on.
            handlerQueueThread.notifyStopUploadTask(element);
            synchronized(transferList) {
                element.setTime(System.currentTimeMillis());
                TransferState state = element.getState();
                if (state == TransferState.COMPLETE) {
                    transferList.remove(element);
                    notifyTransferComplete(element);
                    notifyTransferCount();
                } else {
                    Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload Exception: " + state);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerQueueThread.notifyNewUploadTask();
        }
    };

    /**
     * Holds one RecursiveFileObserver per watched folder; startBackup and addBackup add to it,
     * stopBackup, cancel() and onDestroy stop and remove them.
     */
    private List<RecursiveFileObserver> mFileObserverList = new ArrayList<>();
    /**
     * Builds the remote target as the picture-by-folder prefix plus the name of the file's
     * immediate parent folder and a separator; for example /sdcard/DCIM/Camera/a.jpg gives the
     * prefix plus "Camera/". The BackupFile argument is not used.
     */
    private RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {
        @Override
        public void onAdd(BackupFile backup, File file) {
            String targetPath = Constants.PRE_BANCKUP_PICTURE_BY_FOLDER;
            // A parent of /sdcard/DCIM/Camera splits into "", "sdcard", "DCIM" and "Camera", so
            // the last piece is the folder's own name.
            String[] curExePath = file.getParent().split(File.separator);
            targetPath += curExePath[curExePath.length - 1] + File.separator;
            UploadElement element = new UploadElement(file, targetPath, true);
            synchronized(transferList) {
                transferList.add(element);
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
            }
        }
    };

    /**
     * This listener is the one handed to the scheduler and on to each UploadFileThread. Its
     * callbacks feed the speed tracking: start adds the element (cmd 0), transmission refreshes
     * its speed (cmd 1) and complete drops it (cmd -1).
     */
    private OnTransferFileListener<UploadElement> mUploadProgresListener = new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(String userName, UploadElement element) {
            updateElement(0, element);
        }

        @Override
        public void onTransmission(String userName, UploadElement element) {
            updateElement(1, element);
        }

        @Override
        public void onComplete(String userName, UploadElement element) {
            // Removes the finished thread from the scheduler's running list and notifies the
            // scheduler's own monitor; this happens whether the upload succeeded or not.
            handlerQueueThread.notifyStopUploadTask(element);
            synchronized(transferList) {
                element.setTime(System.currentTimeMillis());
                TransferState state = element.getState();
                if (state == TransferState.COMPLETE) {
                    // The time recorded is the file's modification time, not the moment the upload
                    // ended.
                    mLastBackupTime = element.getFile().lastModified();

                    String src_path = element.getSrcPath();
                    // Cuts off the file name and the separator before it to get the folder path,
                    // assuming the source path ends with the source name. For /sdcard/DCIM/a.jpg,
                    // lastIndexOf("a.jpg") is 13, so substring(0, 12) gives /sdcard/DCIM.
                    src_path = src_path.substring(0, src_path.lastIndexOf(element.getSrcName()) - 1);
                    Log.d(LOG_TAG, "onComplete src path is " + src_path);
                    // Looks up the folder's record for this user, device and path, using the same
                    // type argument 2 that startBackup and addBackup pass.
                    BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(), mLoginSession.getDeviceInfo().getSn(), src_path, 2);
                    // The stored time is changed only when a record exists and the new time is
                    // later, so files finishing out of order cannot move it backwards.
                    if(backupFile != null && mLastBackupTime > backupFile.getTime()){
                        backupFile.setTime(mLastBackupTime);
                        if (!BackupFileDao.update(backupFile)) {
                            Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Update Database Last Backup Time Failed");
                            // A failed update is only logged. The element is still removed from
                            // transferList below, and the speed update and queue notify still run.
                        }else{
                            Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Update Database Last Backup Time Success: " + FileUtils.formatTime(mLastBackupTime));
                        }
                    }

                    transferList.remove(element);
                    notifyTransferComplete(element);
                    notifyTransferCount();
                } else {
                    // As in the result listener, a failed upload stays in the queue with its state
                    // kept, so retry() or clear() can act on it later.
                    Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload Exception: " + state);
                }
            }
            // The pause, the speed update and the wake-up all run after the transferList lock is
            // released, for failed uploads as well as completed ones.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Drops the element from the speed list and rebuilds speedsum from the uploads that
            // remain.
            updateElement(-1, element);
            handlerQueueThread.notifyNewUploadTask();
        }
    };
    /**
     * Field initializers run in textual order after the super constructor, so transferList already
     * exists here and mUploadProgresListener is already set; moving this above the listener's
     * declaration would pass null.
     */
    private HandlerQueueThread handlerQueueThread =
            new HandlerQueueThread(transferList, mUploadProgresListener);

    // mCurElementList 和 speedsum 用来计算上传传输速度
    private ArrayList<TransferElement> mCurElementList = null;
    /**
     * Rebuilt by updateElement on progress and completion events and returned as it stands by
     * getSpeedBackup.
     */
    private long speedsum = 0L;
    /**
     * Used only by the scheduler's Wi-Fi availability check.
     */
    private Context context;

    /**
     * handlerQueueThread has just been created by its initializer and is not yet running, so the
     * session and context are stored and the scheduler starts; at most two uploads then run
     * together.
     */
    public BackupAlbumManager(LoginSession sLoginSession, Context context) {
        super(true);
        setConcurrent(2);
        if (handlerQueueThread != null && !handlerQueueThread.isRunning) {
            mLoginSession = sLoginSession;
            this.context = context;
            handlerQueueThread.start();
        }
    }

    /**
     * 向上传队列里添加一次请求并自动开始上传
     * @param element 添加的对象
     * @return 返回唯一请求码
     */
    @Override
    public int enqueue(UploadElement element) {
        // A null element is rejected with -1 and the scheduler is not woken.
        if (element == null) {
            Logger.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload element is null");
            return -1;
        }
        synchronized (transferList) {
            // The scheduler is woken only when add reports a change. The returned hashCode serves
            // as a request code, but cancel, pause and resume look elements up by source path.
            if(transferList.add(element)) {
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                return element.hashCode();
            }
        }
        return -1;
    }

    /**
     * 根据源文件路径，删除指定上传任务
     * @param hashCode 源文件路径
     * @return 返回已删除的唯一请求码
     */
    @Override
    public int cancel(String hashCode) {
        // The argument is matched against each element's source path, not against a hash code.
        UploadElement element = findElement(hashCode);
        if(element != null) {
            // The state is read before the thread is stopped. Only an element that was running
            // frees a slot, so only then is the scheduler woken to start the next WAIT element.
            boolean isStart = (element.getState() == TransferState.START);
            if (isStart && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(element);
            }
            synchronized (transferList) {
                if (transferList.remove(element)) {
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
     * 删除所有上传任务
     * @return 返回删除结果，true成功，false失败
     */
    @Override
    public boolean cancel() {
        // Order matters: stopping uploads first pauses every element and clears isBackuping; the
        // scan is then stopped so no new batch arrives; finally the queue and the observers are
        // cleared under the queue lock.
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Remove all Backup tasks");
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        if (mScanFileThread != null && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }
        synchronized(transferList) {
            transferList.clear();
            if (mFileObserverList != null) {
                for (RecursiveFileObserver observer : mFileObserverList) {
                    observer.stopWatching();
                }
                mFileObserverList.clear();
            }
        }
        notifyTransferCount();
        return true;
    }

    /**
     * 根据源文件路径，暂停上传任务
     * @param hashCode 源文件路径
     * @return 返回是否成功
     */
    @Override
    public boolean pause(String hashCode) {
        UploadElement element = findElement(hashCode);
        if (element != null) {
            boolean isStart = (element.getState() == TransferState.START);
            Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Pause Backup: " + hashCode + "; state: " + element.getState());
            if (isStart && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(element);
            }
            // Marks the element PAUSE with its offset set to its length, as stopAllUploadThread
            // does. The scheduler starts only WAIT elements, so a paused element stays queued but
            // idle.
            element.setOffset(element.getLength());
            element.setState(TransferState.PAUSE);
            if (isStart) {
                handlerQueueThread.notifyNewUploadTask();
            }
            return true;
        }
        return false;
    }

    /**
     * 暂停所有上传任务
     * @return 返回是否成功
     */
    @Override
    public boolean pause() {
        // stopAllUploadThread marks every queued element PAUSE, not only the running ones, and
        // clears isBackuping.
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        return true;
    }

    /**
     * 根据源文件路径，继续未完成的上传任务
     * @param hashCode 源文件路径
     * @return 返回是否成功
     */
    @Override
    public boolean resume(String hashCode) {
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue Backup: " + hashCode);
        UploadElement element = findElement(hashCode);
        if (element == null) {
            return false;
        }
        // WAIT is the only state the scheduler picks up, so this makes the element eligible again
        // whatever state it had before.
        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    /**
     * 继续所有未完成的上传任务
     * @return 返回是否成功
     */
    @Override
    public boolean resume() {
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized(transferList) {
                // Sets isBackuping again, then counts running elements and moves every other
                // element, PAUSE and FAILED alike, to WAIT. With a concurrency of 2 and one
                // element running, num is 1, which is below 2, so the scheduler is woken.
                handlerQueueThread.isBackuping = true;
                int num = 0;
                for (UploadElement element : transferList) {
                    element.setOffset(element.getLength());
                    if (element.getState() == TransferState.START) {
                        num++;
                        continue;
                    }
                    element.setState(TransferState.WAIT);
                }
                if (num < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    /**
     * 重试所有失败的上传任务
     * @return 返回是否成功
     */
    @Override
    public boolean retry() {
        // Unlike resume(), only FAILED elements go back to WAIT, and PAUSE elements are left
        // alone.
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized(transferList) {
                int num = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        num++;
                        continue;
                    } else if (element.getState() == TransferState.FAILED) {
                        element.setOffset(element.getLength());
                        element.setState(TransferState.WAIT);
                    }
                }
                if (num < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    /**
     * 清除所有失败的上传任务
     * @return 返回是否成功
     */
    @Override
    public boolean clear() {
        // Removes FAILED elements through the iterator, because removing inside a for-each loop
        // would throw ConcurrentModificationException.
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized(transferList) {
                Iterator<UploadElement> iterator = transferList.iterator();
                while(iterator.hasNext()) {
                    UploadElement element = iterator.next();
                    if (element.getState() == TransferState.FAILED) {
                        iterator.remove();
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获取上传请求列表
     * @return 返回请求列表
     */
    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList) {
            // Collections.copy needs a destination at least as long as the source, so a list of
            // nulls of the same size is built first. Callers get a snapshot they can iterate
            // without the lock, though the elements in it are shared.
            List<UploadElement> curList = new ArrayList<>(Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(curList, transferList);
            return curList;
        }
    }

    /**
     * 管理对象销毁时的动作，停止调度器，回收线程资源
     */
    @Override
    public void onDestroy() {
        // Stops the scan and every observer, then stopThread ends the scheduler loop and all
        // running uploads.
        notifyTransferCount();
        if (mScanFileThread != null && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }
        for (RecursiveFileObserver observer : mFileObserverList) {
            observer.stopWatching();
        }
        mFileObserverList.clear();
        handlerQueueThread.stopThread();
    }

    /**
     * 根据源文件路径，查找指定上传请求
     * @param keyword 源文件路径
     * @return 返回第一个查找到的请求
     */
    @Override
    public UploadElement findElement(String keyword) {
        // A linear search under the queue lock that compares source paths exactly and returns the
        // first match.
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getSrcPath().equals(keyword)) {
                    return element;
                }
            }
        }
        Logger.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Can't find element: " + keyword);
        return null;
    }

    /**
     * 更新上传过程中的速度信息
     * @param cmd  -1 表示上传完一个
     *             1  表示更新上传文件的传输进度
     *             0 表示开始上传一个文件
     * */
    private synchronized void updateElement(int cmd, TransferElement mi) {
        if (EmptyUtils.isEmpty(mCurElementList)) {
            mCurElementList = new ArrayList<TransferElement>();
            mCurElementList.add(mi);
        } else {
            synchronized (mCurElementList) {
                if (cmd == 0) {
                    mCurElementList.add(mi);
                } else {
                    // For progress and completion, speedsum is rebuilt from every tracked element.
                    // Elements are matched by source name, ignoring case. On completion the
                    // finished element is removed and its speed is not counted.
                    speedsum = 0L;
                    Iterator<TransferElement> it = mCurElementList.iterator();
                    while (it.hasNext()) {
                        TransferElement tmp = it.next();
                        if (tmp.getSrcName().equalsIgnoreCase(mi.getSrcName())) {
                            if (cmd == -1) {
                                it.remove();
                            } else if (cmd == 1) {
                                speedsum = speedsum + mi.getSpeed();
                                tmp.setSpeed(mi.getSpeed());
                            }
                            continue;
                        }
                        speedsum = speedsum + tmp.getSpeed();
                    }
                }
            }
        }
    }

    /**
     * Sums the speeds stored for the tracked elements at the moment of the call, whereas
     * getSpeedBackup returns the sum from the last progress or completion event.
     */
    public synchronized long getSpeed() {
        long speed = 0L;
        Log.d("=============", "getSpeedBackup: mCurElementList size is " + (mCurElementList == null ? 0 : mCurElementList.size()));
        if (!EmptyUtils.isEmpty(mCurElementList)) {
            synchronized (mCurElementList) {
                for (TransferElement info : mCurElementList) {
                    speed += info.getSpeed();
                }
            }
        }
        return speed;
    }

    /**
     * Reads the folder records for the current LoginManage session, creates a CREATE and MOVED_TO
     * observer for each one, starts all the observers and then starts a new scan thread over the
     * same folders. A null record list does nothing.
     */
    public void startBackup() {
        Log.d(LOG_TAG, "start backup");
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        List<BackupFile> backupFileList  = BackupFileDao.all(
                loginSession.getUserInfo().getUid(),
                loginSession.getDeviceInfo().getSn(),
                2);
        RecursiveFileObserver recusive;
        if(backupFileList != null){
            for(BackupFile backupFile:backupFileList){
                boolean isExit = false;
                recusive = new RecursiveFileObserver(backupFile,backupFile.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO,mObserverListener);
                for (RecursiveFileObserver o : mFileObserverList) {
                    if(o == recusive){
                        isExit = true;
                        break;
                    }
                }
                if(!isExit){
                    mFileObserverList.add(recusive);
                }
            }
            // The scan thread delivers all its results through mScanListener.onComplete.
            mScanFileThread = new ScanningFileThread(backupFileList,mScanListener,true);

            if (!EmptyUtils.isEmpty(mFileObserverList)) {
                for (RecursiveFileObserver observer : mFileObserverList) {
                    FL.d(LOG_TAG,"startBackup observer path "+observer.getmPath());
                    observer.startWatching();
                }
            }

            if(mScanFileThread != null){
                mScanFileThread.start();
            }
        }
    }

    /**
     * Acts only on folders flagged auto. The folder's queued pictures are removed first, then the
     * first observer whose path matches, ignoring case, is stopped and removed.
     */
    public void stopBackup(BackupFile backupFile) {
        if(backupFile == null){
            return;
        }
        if (backupFile.getAuto() && handlerQueueThread != null) {

            //先删除备份文件夹上传列表和正在上传列表的文件
            ArrayList<UploadElement> uploadList = findBackupFiles(backupFile.getPath());
            synchronized (transferList) {
                transferList.removeAll(uploadList);
            }

            notifyTransferCount();

            //再删除观察者
            if (mFileObserverList != null) {
                for (RecursiveFileObserver observer : mFileObserverList) {
                    if (backupFile.getPath().equalsIgnoreCase(observer.getmPath())) {
                        observer.stopWatching();
                        // Breaking right after the remove ends the for-each loop before its
                        // iterator could throw ConcurrentModificationException.
                        mFileObserverList.remove(observer);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Passes the new folder to a running scan thread, then looks up the folder's record and starts
     * watching it. Nothing checks whether an observer for that path already exists.
     */
    public void addBackup(String path){
        if(handlerQueueThread != null){
            //更新队列
            if(mScanFileThread != null){
                mScanFileThread.setBackupFile(path);
            }
            //添加观察者
            BackupFile backupFile = BackupFileDao.getBackupInfo(
                    mLoginSession.getUserInfo().getUid(),
                    mLoginSession.getDeviceInfo().getSn(),path,2);
            if(backupFile != null){
                RecursiveFileObserver observer = new RecursiveFileObserver(backupFile,backupFile.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO, mObserverListener);
                mFileObserverList.add(observer);
                observer.startWatching();
            }
        }
    }

    /**
     * Looks only at the folder's direct entries that are not hidden and not empty, with picture
     * file names; subfolders are not entered. For each file that has a queued element, every
     * element with that source path is removed. listFiles returning null, for an unreadable
     * folder, returns at once.
     */
    private ArrayList<UploadElement> findBackupFiles(String backupPath) {
        ArrayList<UploadElement> uploadList = new ArrayList<>();
        File file = new File(backupPath);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return !(file.isHidden()) && file.length() > 0;
                }
            });
            if (listFiles == null)
                return uploadList;
            for (File entry : listFiles) {
                if (entry.isFile() && FileUtils.isPictureFile(entry.getName())) {
                    UploadElement element = findElement(entry.getPath());
                    if(element != null && transferList != null) {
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
        return uploadList;
    }

    /**
     * Returns speedsum as last rebuilt by updateElement; start events (cmd 0) do not change it.
     */
    public long getSpeedBackup(){
        if(handlerQueueThread != null){
            return speedsum;
        }
        return 0;
    }

    /**
     * Reports the scheduler's flag, which start and resume() set and which pause, cancel and
     * stopThread clear.
     */
    public boolean isBackuping() {
        if(handlerQueueThread != null){
            return handlerQueueThread.isBackuping();
        }
        return false;
    }
    /**
     * 上传线程控制器，调度所有上传请求的处理
     */
    private class HandlerQueueThread extends Thread {

        private static final String TAG = "Backup HandlerQueue";

        /**
         * This is the manager's own transferList object, so locking either name locks the same
         * monitor.
         */
        private List<UploadElement> mUploadList = null;
        /**
         * Holds the running upload threads; its size is compared with getConcurrent to decide
         * whether another upload may start.
         */
        private List<UploadFileThread> mThreadList = null;
        private boolean isRunning = false;
        private OnTransferResultListener<UploadElement> listener = null;
        private OnTransferFileListener<UploadElement> progressListener = null;
        private boolean isBackuping = true;
        /**
         * A latched signal, so a notify sent while the scheduler is not waiting is not lost; it is
         * set and cleared only under the mUploadList lock.
         */
        private boolean hasNewTask = false;

        /**
         * Sets only the progress listener and leaves the result listener null; the manager uses
         * this constructor.
         */
        public HandlerQueueThread(List<UploadElement> list,
                                  OnTransferFileListener<UploadElement> listener) {
            mUploadList = list;
            mThreadList = new ArrayList<>();
            this.progressListener = listener;
        }

        /**
         * Sets only the result listener and leaves the progress listener null.
         */
        public HandlerQueueThread(List<UploadElement> list,
                                  OnTransferResultListener<UploadElement> listener) {
            mUploadList = list;
            mThreadList = new ArrayList<>();
            this.listener = listener;
        }

        /**
         * The isRunning guard means repeated calls while the thread is running do not call
         * Thread.start again.
         */
        public synchronized void start() {
            if(!isRunning) {
                isRunning = true;
                isBackuping = true;
                super.start();
            }
        }

        public void run() {
            while(isRunning){
                // At the cap the loop waits on its own monitor until a finished upload calls
                // notifyStopUploadTask.
                if (mThreadList.size() >= getConcurrent()) {
                    try {
                        synchronized (this) {
                            Logger.p(LogLevel.ERROR, IS_LOG, TAG, "##### waiting for backup task stop #####");
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt, as stopThread sends, goes back to the loop condition so
                        // isRunning is read again.
                        continue;
                    }
                }
                try {
                    Logger.p(LogLevel.ERROR, IS_LOG, TAG, "##### waiting for backup list changed #####");
                    // Each pass then blocks on the queue's monitor until notifyNewUploadTask has
                    // signalled since the last pass, so new uploads start only after an enqueue, a
                    // finished upload, a resume or a retry.
                    synchronized(mUploadList) {
                        while (!hasNewTask) {
                            mUploadList.wait();
                        }
                        hasNewTask = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.p(LogLevel.ERROR, IS_LOG, TAG, "###########################");
                // The count is checked again after waking, because the slots may have filled
                // meanwhile.
                if (mThreadList.size() >= getConcurrent()) {
                    continue;
                }
                // When backup is set to Wi-Fi only, the loop polls every 60 seconds until Wi-Fi is
                // available, the setting is turned off or the scheduler stops.
                boolean userSettings = mLoginSession.getUserSettings()
                        .getIsBackupAlbumOnlyWifi();
                while (isRunning && userSettings && !Utils.isWifiAvailable(context)) {
                    try {
                        sleep(60000);
                        userSettings = mLoginSession.getUserSettings()
                                .getIsBackupAlbumOnlyWifi();
                        Logger.p(LogLevel.DEBUG, IS_LOG, TAG, "----Is Backup Only Wifi: " + userSettings);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Walks the queue in order and starts only WAIT elements, while holding both the
                // queue lock and the thread-list lock.
                synchronized (mUploadList) {
                    Iterator<UploadElement> it = mUploadList.iterator();
                    synchronized (mThreadList) {
                        while (it.hasNext()) {
                            UploadElement tmpElement = it.next();
                            if (tmpElement.getState() != TransferState.WAIT) {
                                continue;
                            }
                            Logger.p(LogLevel.ERROR, IS_LOG, TAG, "开始上传： " + tmpElement.getSrcName());
                            UploadFileThread uploadThread;
                            uploadThread = new UploadFileThread(tmpElement,
                                    LoginManage.getInstance().getLoginSession(),
                                    progressListener);
                            // The state becomes START before the thread runs, so the next pass
                            // skips this element and pause and cancel treat it as running.
                            tmpElement.setState(TransferState.START);
                            uploadThread.start();
                            mThreadList.add(uploadThread);
                            Logger.p(LogLevel.ERROR, IS_LOG, TAG, "上传任务数： " + mThreadList.size());
                            // Stops starting uploads as soon as the cap is reached; the remaining
                            // WAIT elements wait for a later pass.
                            if (mThreadList.size() >= getConcurrent()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Matches the thread by element identity and stops and removes only the first match.
         */
        private synchronized void stopUploadThread(UploadElement element) {
            Logger.p(LogLevel.ERROR, IS_LOG, TAG, "Stop current backup thread");
            synchronized (mThreadList) {
                Iterator<UploadFileThread> it = mThreadList.iterator();
                while (it.hasNext()) {
                    UploadFileThread uploadFileThread = it.next();
                    if(uploadFileThread.getElement() == element) {
                        uploadFileThread.stopUpload();
                        it.remove();
                        break;
                    }
                }
            }
        }

        /**
         * Clears isBackuping, stops and drops every running thread, then marks every queued
         * element PAUSE so the scheduler starts none of them until resume or retry.
         */
        private synchronized void stopAllUploadThread() {
            Logger.p(LogLevel.ERROR, IS_LOG, TAG, "Stop current backup thread");
            isBackuping = false;
            synchronized (mThreadList) {
                Iterator<UploadFileThread> it = mThreadList.iterator();
                while (it.hasNext()) {
                    UploadFileThread uploadFileThread = it.next();
                    uploadFileThread.stopUpload();
                    it.remove();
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
         * Removes the finished thread by element identity without stopping it, since it has
         * already ended, then notifies the scheduler's own monitor to release a wait at the cap.
         */
        public void notifyStopUploadTask(UploadElement element) {
            synchronized(this) {
                synchronized (mThreadList) {
                    Iterator<UploadFileThread> it = mThreadList.iterator();
                    while (it.hasNext()) {
                        UploadFileThread uploadFileThread = it.next();
                        if(uploadFileThread.getElement() == element) {
                            it.remove();
                            break;
                        }
                    }
                }
                synchronized(this) {
                    Logger.p(LogLevel.ERROR, IS_LOG, TAG, "Notify new backup task: " + getClass().getSimpleName());
                    Logger.p(LogLevel.ERROR, IS_LOG, TAG, "上传任务数： " + mThreadList.size());
                    notify();
                }
            }
        }

        /**
         * Setting the flag under the same lock that run() waits on means the wake-up is seen even
         * when the scheduler is not waiting at that moment.
         */
        public void notifyNewUploadTask() {
            synchronized (mUploadList) {
                hasNewTask = true;
                mUploadList.notify();
                Logger.p(LogLevel.ERROR, IS_LOG, TAG, "Notify backup list");
            }
        }

        /**
         * Clears the flags and stops all uploads, and the interrupt breaks any wait or sleep in
         * run() so the loop can see isRunning is false.
         */
        public void stopThread() {
            isRunning = false;
            isBackuping = false;
            stopAllUploadThread();
            this.interrupt();
        }

        /**
         * Sums the live speeds of the elements whose threads are running now.
         */
        public long getSpeedBackup(){
            long speed = 0;
            for (UploadFileThread info : mThreadList) {
                long speedNow = info.getElement().getSpeed();
                Log.d(LOG_TAG, "getSpeedBackup: speed name = " + info.getElement().getSrcName());
                Log.d(LOG_TAG, "getSpeedBackup: speed = " + speedNow);
                speed += speedNow;
            }
            return speed;
        }

        /**
         * Returns the scheduler's flag as it stands; it is set at start and by resume() and
         * cleared by stopAllUploadThread and stopThread.
         */
        public boolean isBackuping(){
            if(isBackuping){
                Log.d(TAG, "isBackuping: -----------");
                return true;
            }
            return false;
        }
    }
}
