/*
 * Wraps a phone File with list state: two flags that mark special folders and the index of the
 * item's section in a grouped list. Name, path, size, folder test and modification time are read
 * from the File on each call, so they follow the disk rather than a snapshot.
 */
package com.telvelia.yunpan.model.phone;

import java.io.File;
import java.io.Serializable;

/**
 * 手机本地文件；section 为分组列表中的分组下标。相同路径视为同一文件
 */
public class LocalFile implements Serializable {
    private final File file;
    private boolean isBackupDir = false;
    private boolean isDownloadDir = false;
    private int section = 0;

    public LocalFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long length() {
        return file.length();
    }

    /** 修改时间，毫秒 */
    public long lastModified() {
        return file.lastModified();
    }

    public boolean isBackupDir() {
        return isBackupDir;
    }

    public void setIsBackupDir(boolean isBackupDir) {
        this.isBackupDir = isBackupDir;
    }

    public boolean isDownloadDir() {
        return isDownloadDir;
    }

    public void setIsDownloadDir(boolean isDownloadDir) {
        this.isDownloadDir = isDownloadDir;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    /**
     * Equality and hashCode both use only the path string. Flags and section are ignored, and two
     * spellings of one location count as different files.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LocalFile && ((LocalFile) o).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }
}
