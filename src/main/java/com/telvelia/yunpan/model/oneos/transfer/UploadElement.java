package com.telvelia.yunpan.model.oneos.transfer;

import java.io.File;

/**
 * 上传任务：本地文件 file 上传到 NAS 目录 toPath
 */
public class UploadElement extends TransferElement {
    private File file;

    /**
     * @param targetDir NAS 目标目录
     * @param isBackup  来自自动备份
     */
    public UploadElement(File file, String targetDir, boolean isBackup) {
        this.file = file;
        this.srcPath = file.getPath();
        this.srcName = file.getName();
        this.toPath = targetDir;
        this.size = file.length();
        this.isBackup = isBackup;
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean isDownload() {
        return false;
    }
}
