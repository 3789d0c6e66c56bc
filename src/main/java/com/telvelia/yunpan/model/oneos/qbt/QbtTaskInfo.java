/*
 * Holds one torrent's hash, name, state, progress and download speed as read from qBittorrent's
 * torrents/info answer; the class has only getters.
 */
package com.telvelia.yunpan.model.oneos.qbt;

/**
 * A torrent of qBittorrent's torrents/info answer.
 */
public class QbtTaskInfo {
    /**
     * The info hash identifies the torrent in qBittorrent, whereas the name need not be unique.
     */
    private String hash;
    private String name;
    /** qBittorrent state, see QbtContants.getQbtTaskStatus */
    private String state;
    /** 0..1 */
    private float progress;
    /** bytes/s */
    private long dlspeed;

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public float getProgress() {
        return progress;
    }

    public long getDlspeed() {
        return dlspeed;
    }
}
