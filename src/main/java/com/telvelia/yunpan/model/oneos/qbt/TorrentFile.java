package com.telvelia.yunpan.model.oneos.qbt;

import com.telvelia.yunpan.utils.FileUtils;

import java.io.File;

/**
 * A .torrent file on the phone, with its size and time as shown in the list.
 */
public class TorrentFile {
    private String fileName;
    private String filePath;
    private String size;
    private String time;

    public TorrentFile(File file) {
        fileName = file.getName();
        filePath = file.getAbsolutePath();
        size = FileUtils.fmtFileSize(file.length());
        time = FileUtils.formatTime(file.lastModified());
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSize() {
        return size;
    }

    public String getTime() {
        return time;
    }
}
