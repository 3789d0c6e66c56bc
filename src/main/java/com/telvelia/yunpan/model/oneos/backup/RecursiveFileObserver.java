/*
 * Puts a SingleFileObserver on the root folder and each non-hidden sub-folder and routes their
 * create and move-in events to onFileEvent. Moved-in files are reported at once; created ones wait
 * in mCreated until a daemon timer, ticking each second, finds their size settled. A new folder
 * gets its own observer and its existing files queued the same way. Each report passes
 * BackupFileFilter before the callback; startWatching and stopWatching drive only the per-folder
 * observers and the timer.
 */
package com.telvelia.yunpan.model.oneos.backup;

import android.os.FileObserver;

import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.model.oneos.backup.file.BackupFileFilter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches a backup folder and all its sub-folders (new ones included) and reports each new file
 * of the folder's type: a moved-in file at once, a created file once its size has stopped growing
 * for a second (so a file still being written is not taken half done).
 */
public class RecursiveFileObserver extends FileObserver {
    private static final long SETTLE_MS = 1000;

    private final BackupFile mBackupFile;
    private final String mPath;
    private final int mMask;
    private final OnObserverCallback mCallback;
    /**
     * One observer per watched folder path; the key also keeps a folder from being watched twice.
     */
    private final Map<String, SingleFileObserver> mObservers = new HashMap<>();
    /** created files not yet reported: path → size at the last check */
    private final Map<File, Long> mCreated = new HashMap<>();
    private Timer mTimer;

    public RecursiveFileObserver(BackupFile backupFile, String path, int mask, OnObserverCallback callback) {
        super(path, mask);
        mBackupFile = backupFile;
        mPath = path;
        mMask = mask;
        mCallback = callback;
    }

    public String getmPath() {
        return mPath;
    }

    @Override
    public synchronized void startWatching() {
        // A running timer means watching has already started, so a second call does nothing.
        if (mTimer != null) {
            return;
        }
        mTimer = new Timer("RecursiveFileObserver", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkCreated();
            }
        }, SETTLE_MS, SETTLE_MS);
        watch(new File(mPath));
    }

    @Override
    public synchronized void stopWatching() {
        for (SingleFileObserver observer : mObservers.values()) {
            observer.stopWatching();
        }
        mObservers.clear();
        // Created files still waiting are dropped, so they are not reported after stopping.
        mCreated.clear();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onEvent(int event, String path) {
        // the events come to the observers of each folder
    }

    private void watch(File dir) {
        if (!dir.isDirectory() || mObservers.containsKey(dir.getPath())) {
            return;
        }
        SingleFileObserver observer = new SingleFileObserver(dir);
        mObservers.put(dir.getPath(), observer);
        observer.startWatching();
        File[] subDirs = dir.listFiles();
        if (subDirs != null) {
            for (File sub : subDirs) {
                if (sub.isDirectory() && !sub.isHidden()) {
                    watch(sub);
                }
            }
        }
    }

    private synchronized void onFileEvent(int event, File file) {
        // A null timer means stopWatching has run, so events that arrive late are ignored.
        if (mTimer == null || file.isHidden()) {
            return;
        }
        if (file.isDirectory()) {
            boolean known = mObservers.containsKey(file.getPath());
            watch(file);
            // Only for a folder not seen before: files already inside it when it appeared raise no
            // events here, so they are queued through addExisting.
            if (!known) {
                addExisting(file);
            }
        } else if ((event & FileObserver.MOVED_TO) != 0) {
            report(file);
        } else {
            // -1 is never a real size, so the first check only records the size and cannot report.
            mCreated.put(file, -1L);
        }
    }

    private void addExisting(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isHidden()) {
                continue;
            }
            if (f.isDirectory()) {
                addExisting(f);
            } else {
                mCreated.put(f, -1L);
            }
        }
    }

    private void checkCreated() {
        Map<File, Long> settled = new HashMap<>();
        synchronized (this) {
            Iterator<Map.Entry<File, Long>> it = mCreated.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<File, Long> entry = it.next();
                long size = entry.getKey().length();
                // Example: a file created at 4096 bytes gets 4096 stored on the first tick and is
                // reported on the next tick if still 4096; a file that stays at 0 bytes waits
                // until it grows or is deleted, and a deleted one is then turned away by the
                // filter.
                if (!entry.getKey().exists() || size > 0 && size == entry.getValue()) {
                    it.remove();
                    settled.put(entry.getKey(), size);
                } else {
                    entry.setValue(size);
                }
            }
        }
        // Reports happen outside the lock, so the callback does not hold up event handling.
        for (File file : settled.keySet()) {
            report(file);
        }
    }

    private void report(File file) {
        // Time 0 means only type, hiddenness, size and being a file are checked, not the last
        // backup time.
        if (new BackupFileFilter(mBackupFile.getType(), 0).accept(file)) {
            mCallback.onAdd(mBackupFile, file);
        }
    }

    private class SingleFileObserver extends FileObserver {
        private final File dir;

        SingleFileObserver(File dir) {
            super(dir.getPath(), mMask);
            this.dir = dir;
        }

        @Override
        public void onEvent(int event, String path) {
            // Other event kinds and null names are dropped; the name is relative to this folder.
            if (path != null && (event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0) {
                onFileEvent(event, new File(dir, path));
            }
        }
    }

    public interface OnObserverCallback {
        void onAdd(BackupFile backup, File file);
    }
}
