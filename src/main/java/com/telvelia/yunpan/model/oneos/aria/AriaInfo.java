package com.telvelia.yunpan.model.oneos.aria;

import java.util.List;

/**
 * An aria2 task as tellActive/tellWaiting/tellStopped/tellStatus give it (numbers as strings).
 */
public class AriaInfo {
    private String gid;
    /** active, waiting, paused, error, complete or removed */
    private String status;
    private String totalLength;
    private String completedLength;
    private String downloadSpeed;
    private List<AriaFile> files;
    /** only for BitTorrent tasks */
    private BitTorrent bittorrent;

    public String getGid() {
        return gid;
    }

    public String getStatus() {
        return status;
    }

    public String getTotalLength() {
        return totalLength;
    }

    public String getCompletedLength() {
        return completedLength;
    }

    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    public List<AriaFile> getFiles() {
        return files;
    }

    public BitTorrent getBittorrent() {
        return bittorrent;
    }
}
