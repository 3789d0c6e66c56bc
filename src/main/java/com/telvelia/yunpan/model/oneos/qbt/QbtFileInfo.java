package com.telvelia.yunpan.model.oneos.qbt;

/**
 * A file of a torrent (qBittorrent's torrents/files answer); its id is its position in the list.
 */
public class QbtFileInfo {
    private String name;
    private long size;
    /** 0..1 */
    private float progress;
    /** 0 = not downloaded, 1 = normal (6, 7 higher) */
    private int priority;

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public float getProgress() {
        return progress;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
