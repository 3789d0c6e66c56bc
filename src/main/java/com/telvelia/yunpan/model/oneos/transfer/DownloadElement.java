/*
 * Describes one download with the source path, name and size taken from a NAS file, the chosen
 * local directory, and the target file name.
 */
package com.telvelia.yunpan.model.oneos.transfer;

import com.telvelia.yunpan.model.oneos.OneOSFile;

/**
 * 下载任务：NAS 文件 srcPath 下载到本地 toPath/toName
 */
public class DownloadElement extends TransferElement {
    private String toName;

    public DownloadElement(OneOSFile file, String saveDir) {
        this.srcPath = file.getPath();
        this.srcName = file.getName();
        this.toPath = saveDir;
        // The local name starts as the NAS file's name, and this class offers no setter for it.
        this.toName = file.getName();
        this.size = file.getSize();
    }

    public String getToName() {
        return toName;
    }

    @Override
    public boolean isDownload() {
        // Lets code that handles TransferElement generally tell downloads apart.
        return true;
    }
}
