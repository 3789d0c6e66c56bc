package com.telvelia.yunpan.model.oneos.backup.file;

import com.telvelia.yunpan.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * Files of a backup folder still to back up: non-hidden, non-empty files of the folder's type
 * (BackupFile type 1 any file, 2 pictures, 3 videos) modified after the last backed-up file.
 */
public class BackupFileFilter implements FileFilter {
    private final int type;
    private final long lastBackupTime;

    public BackupFileFilter(int type, long lastBackupTime) {
        this.type = type;
        this.lastBackupTime = lastBackupTime;
    }

    @Override
    public boolean accept(File file) {
        if (!file.isFile() || file.isHidden() || file.length() <= 0 || file.lastModified() <= lastBackupTime) {
            return false;
        }
        if (type == 2) {
            return FileUtils.isPictureFile(file.getName());
        } else if (type == 3) {
            return FileUtils.isVideoFile(file.getName());
        }
        return true;
    }
}
