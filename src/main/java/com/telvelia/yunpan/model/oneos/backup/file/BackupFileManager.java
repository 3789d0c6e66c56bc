/*
 * Loads the user's type 2 folders for this device from BackupFileDao, puts a RecursiveFileObserver
 * on each and starts a ScanningFileThread; both feed UploadElements into one blocking queue. A
 * single worker thread takes elements in order and runs each UploadFileThread on itself, so
 * uploads never overlap. After a completed upload onUploaded may move the folder's time forward
 * and store it, then listeners hear onBackup; progress is relayed as onProgress and stopping a
 * folder as onStop. startBackup must come first: addBackupFile does nothing until it has run, and
 * stopBackup clears the folder list so a later start reloads it.
 */
package com.telvelia.yunpan.model.oneos.backup.file;

import android.content.Context;
import android.os.FileObserver;

import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.dao.BackupFileDao;
import com.telvelia.yunpan.model.log.LogLevel;
import com.telvelia.yunpan.model.log.Logger;
import com.telvelia.yunpan.model.oneos.backup.RecursiveFileObserver;
import com.telvelia.yunpan.model.oneos.transfer.OnTransferFileListener;
import com.telvelia.yunpan.model.oneos.transfer.TransferManager;
import com.telvelia.yunpan.model.oneos.transfer.TransferState;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.model.oneos.transfer.UploadFileThread;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Folder backup of BackupManagerActivity: the user's folders of type 2 are scanned and watched,
 * their new files uploaded one at a time (Wi-Fi only when the user set it), and each folder's
 * last backed-up time moves forward as its files complete.
 */
public class BackupFileManager {
    private static final String TAG = "BackupFileManager";
    /**
     * Passed both to the DAO query and to BackupFileFilter, where 2 keeps picture files only.
     */
    private static final int TYPE = 2;
    /**
     * How long the worker sleeps between Wi-Fi checks when backup is limited to Wi-Fi.
     */
    private static final long WIFI_RECHECK_MS = 60000;

    private final LoginSession mLoginSession;
    private final Context mContext;
    /**
     * Copy-on-write lists because the worker thread reads them (owner, listeners) while other
     * threads add and remove.
     */
    private final List<BackupFile> mBackupList = new CopyOnWriteArrayList<>();
    private final List<RecursiveFileObserver> mObservers = new CopyOnWriteArrayList<>();
    private final List<OnBackupFileListener> mListeners = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<UploadElement> mQueue = new LinkedBlockingQueue<>();
    private ScanningFileThread mScanThread;
    private Thread mWorker;
    private volatile boolean isRunning = false;
    /**
     * The upload in progress, volatile so stopBackup and deleteBackupFile on other threads can see
     * and stop it.
     */
    private volatile UploadFileThread mCurrent;

    private final ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(ArrayList<UploadElement> elementList) {
            // Scan results are queued in bulk; the worker takes them in the order added.
            mQueue.addAll(elementList);
        }
    };

    private final RecursiveFileObserver.OnObserverCallback mObserverCallback = new RecursiveFileObserver.OnObserverCallback() {
        @Override
        public void onAdd(BackupFile backup, File file) {
            mQueue.add(new UploadElement(file, ScanningFileThread.remoteDir(file, true), true));
        }
    };

    private final OnTransferFileListener<UploadElement> mProgressListener = new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(String user, UploadElement element) {
        }

        @Override
        public void onTransmission(String user, UploadElement element) {
            for (OnBackupFileListener listener : mListeners) {
                listener.onProgress(element.getSrcPath(), element);
            }
        }

        // Empty because completion is handled in uploadLoop once the upload's run returns.
        @Override
        public void onComplete(String user, UploadElement element) {
        }
    };

    public BackupFileManager(LoginSession loginSession, Context context) {
        mLoginSession = loginSession;
        mContext = context;
    }

    public synchronized void startBackup() {
        if (isRunning) {
            return;
        }
        // Set first so any later call returns early until stopBackup clears it.
        isRunning = true;
        mBackupList.addAll(BackupFileDao.all(mLoginSession.getUserInfo().getUid(),
                mLoginSession.getDeviceInfo().getSn(), TYPE));
        for (BackupFile backupFile : mBackupList) {
            watch(backupFile);
        }
        // The scan gets a snapshot of the list; folders added later are handed over through
        // setBackupFile.
        mScanThread = new ScanningFileThread(new ArrayList<>(mBackupList), mScanListener, true);
        mScanThread.start();
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                uploadLoop();
            }
        }, TAG);
        mWorker.start();
    }

    public synchronized void stopBackup() {
        isRunning = false;
        if (mScanThread != null) {
            mScanThread.stopScanThread();
        }
        for (RecursiveFileObserver observer : mObservers) {
            observer.stopWatching();
        }
        mObservers.clear();
        // Queued files are dropped, so a worker still running finds nothing more to take.
        mQueue.clear();
        UploadFileThread current = mCurrent;
        if (current != null) {
            current.stopUpload();
        }
        if (mWorker != null) {
            // Interrupting wakes the worker from take or the Wi-Fi sleep, which ends uploadLoop
            // through InterruptedException.
            mWorker.interrupt();
        }
        for (BackupFile backupFile : mBackupList) {
            notifyStop(backupFile);
        }
        mBackupList.clear();
    }

    public synchronized void addBackupFile(BackupFile backupFile) {
        // Ignored before startBackup or after stopBackup, and for a folder whose path is already
        // listed.
        if (!isRunning || find(backupFile.getPath()) != null) {
            return;
        }
        mBackupList.add(backupFile);
        watch(backupFile);
        mScanThread.setBackupFile(backupFile.getPath());
    }

    public synchronized void deleteBackupFile(BackupFile backupFile) {
        BackupFile backup = find(backupFile.getPath());
        if (backup == null) {
            return;
        }
        mBackupList.remove(backup);
        for (RecursiveFileObserver observer : mObservers) {
            if (observer.getmPath().equals(backup.getPath())) {
                observer.stopWatching();
                mObservers.remove(observer);
            }
        }
        // The separator keeps sibling folders apart: with /a/b removed, /a/b/x.jpg matches but
        // /a/bc/x.jpg does not.
        String prefix = backup.getPath() + File.separator;
        // The queue's iterator tolerates removal during the loop, so matching elements can be
        // taken out here.
        for (UploadElement element : mQueue) {
            if (element.getSrcPath().startsWith(prefix)) {
                mQueue.remove(element);
            }
        }
        UploadFileThread current = mCurrent;
        // Stops only an upload from the removed folder; uploads from other folders carry on.
        if (current != null && current.getElement().getSrcPath().startsWith(prefix)) {
            current.stopUpload();
        }
        notifyStop(backup);
    }

    /** Files of the backup folders already backed up (those not newer than their folder's time). */
    public int getBackupFileCount() {
        int count = 0;
        for (BackupFile backupFile : mBackupList) {
            File dir = new File(backupFile.getPath());
            // Both lists hold only direct children, since the filter rejects directories. Example:
            // 10 pictures of which 7 are newer than the folder's time give 3.
            File[] all = dir.listFiles(new BackupFileFilter(TYPE, 0));
            File[] newer = dir.listFiles(new BackupFileFilter(TYPE, backupFile.getTime()));
            // A missing or unreadable folder gives null and counts nothing.
            if (all != null && newer != null) {
                count += all.length - newer.length;
            }
        }
        return count;
    }

    public void addOnBackupFileListener(OnBackupFileListener listener) {
        // Null and repeated listeners are ignored.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnBackupFileListener(OnBackupFileListener listener) {
        mListeners.remove(listener);
    }

    private void watch(BackupFile backupFile) {
        RecursiveFileObserver observer = new RecursiveFileObserver(backupFile, backupFile.getPath(),
                FileObserver.CREATE | FileObserver.MOVED_TO, mObserverCallback);
        mObservers.add(observer);
        observer.startWatching();
    }

    private BackupFile find(String path) {
        for (BackupFile backupFile : mBackupList) {
            if (backupFile.getPath().equals(path)) {
                return backupFile;
            }
        }
        return null;
    }

    /** The backup folder holding the file (directly or in a sub-folder). */
    private BackupFile owner(File file) {
        for (BackupFile backupFile : mBackupList) {
            if (file.getPath().startsWith(backupFile.getPath() + File.separator)) {
                return backupFile;
            }
        }
        // A file under no listed folder gives null, which makes the worker skip it.
        return null;
    }

    private void uploadLoop() {
        try {
            while (isRunning) {
                // Blocks until an element arrives; uploads run strictly one after another on this
                // thread.
                UploadElement element = mQueue.take();
                // The setting is read again after each wait, so turning it off lets a waiting
                // upload go; a null value counts as not limited to Wi-Fi.
                Boolean onlyWifi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                while (Boolean.TRUE.equals(onlyWifi) && !Utils.isWifiAvailable(mContext)) {
                    Thread.sleep(WIFI_RECHECK_MS);
                    onlyWifi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                }
                BackupFile backup = owner(element.getFile());
                // Skips elements whose folder was removed while they waited, and everything once
                // backup has stopped.
                if (!isRunning || backup == null) {
                    continue;
                }
                UploadFileThread thread = new UploadFileThread(element, mLoginSession, mProgressListener);
                mCurrent = thread;
                // run, not start: the upload executes on this worker thread and the loop waits for
                // it.
                thread.run();
                mCurrent = null;
                if (element.getState() == TransferState.COMPLETE) {
                    onUploaded(backup, element.getFile());
                } else {
                    Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Backup failed: " + element.getSrcPath());
                }
            }
        } catch (InterruptedException e) {
            Logger.p(LogLevel.DEBUG, TransferManager.IS_LOG, TAG, "Backup stopped");
        }
    }

    /**
     * Example: folder time 1000 and a completed file directly in it modified at 1500 move the time
     * to 1500 and store it; a file in a sub-folder or one modified at 900 leaves the time alone,
     * as uploads can finish out of date order. Listeners hear onBackup either way.
     */
    private void onUploaded(BackupFile backup, File file) {
        // the folder's time covers its own files, the ones its scan looks at
        if (file.getParent().equals(backup.getPath()) && file.lastModified() > backup.getTime()) {
            backup.setTime(file.lastModified());
            // A failed store is only logged; the new time stays in memory for this run.
            if (!BackupFileDao.update(backup)) {
                Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Update Database Last Backup Time Failed");
            }
        }
        for (OnBackupFileListener listener : mListeners) {
            listener.onBackup(backup, file);
        }
    }

    private void notifyStop(BackupFile backupFile) {
        for (OnBackupFileListener listener : mListeners) {
            listener.onStop(backupFile);
        }
    }

    public interface OnBackupFileListener {
        void onBackup(BackupFile backupFile, File file);

        void onProgress(String localPath, UploadElement element);

        void onStop(BackupFile backupFile);
    }
}
