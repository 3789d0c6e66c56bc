package com.telvelia.yunpan.model.oneos.backup.file;

import android.os.Build;

import com.telvelia.yunpan.constant.Constants;
import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.dao.BackupFileDao;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Scans backup folders (their own files, not sub-folders) for pictures or videos newer than the
 * folder's last backed-up file, and reports them oldest first as backup upload elements.
 * Folders added with {@link #setBackupFile(String)} are scanned too, also after the first scan ended.
 */
public class ScanningFileThread extends Thread {
    private final LinkedList<BackupFile> mPending = new LinkedList<>();
    private final OnScanFileListener mListener;
    private final boolean isPicture;
    private volatile boolean isStop = false;
    private boolean isScanning = false;

    public ScanningFileThread(List<BackupFile> backupFiles, OnScanFileListener listener, boolean isPicture) {
        mPending.addAll(backupFiles);
        mListener = listener;
        this.isPicture = isPicture;
    }

    @Override
    public synchronized void start() {
        isScanning = true;
        super.start();
    }

    @Override
    public void run() {
        scan();
    }

    /** Adds a folder (already stored as a backup folder) to the scan. */
    public void setBackupFile(String path) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (isStop || session == null) {
            return;
        }
        BackupFile backupFile = BackupFileDao.getBackupInfo(session.getUserInfo().getUid(),
                session.getDeviceInfo().getSn(), path, isPicture ? 2 : 3);
        if (backupFile == null) {
            return;
        }
        synchronized (this) {
            mPending.add(backupFile);
            if (isScanning) {
                return;
            }
            isScanning = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }, "ScanningFileThread").start();
    }

    public void stopScanThread() {
        isStop = true;
        interrupt();
    }

    private synchronized BackupFile next() {
        BackupFile backupFile = mPending.poll();
        if (backupFile == null) {
            isScanning = false;
        }
        return backupFile;
    }

    private void scan() {
        ArrayList<UploadElement> elements = new ArrayList<>();
        BackupFile backupFile;
        while ((backupFile = next()) != null) {
            File[] files = new File(backupFile.getPath()).listFiles(
                    new BackupFileFilter(isPicture ? 2 : 3, backupFile.getTime()));
            if (files != null) {
                for (File file : files) {
                    elements.add(new UploadElement(file, remoteDir(file, isPicture), true));
                }
            }
        }
        if (isStop) {
            return;
        }
        Collections.sort(elements, new Comparator<UploadElement>() {
            @Override
            public int compare(UploadElement e1, UploadElement e2) {
                return Long.compare(e1.getFile().lastModified(), e2.getFile().lastModified());
            }
        });
        mListener.onComplete(elements);
    }

    /**
     * NAS folder of a backed-up file: pictures by their folder's name under the photo backup
     * folder, videos by their date under the video backup folder.
     */
    static String remoteDir(File file, boolean isPicture) {
        if (isPicture) {
            return Constants.PRE_BANCKUP_PICTURE_BY_FOLDER + file.getParentFile().getName() + File.separator;
        }
        return "/来自" + Build.MODEL + "的视频备份/" + FileUtils.getVideoDate(file) + File.separator;
    }

    public interface OnScanFileListener {
        void onComplete(ArrayList<UploadElement> elementList);
    }
}
