package com.telvelia.yunpan.model.eventbus;

import com.telvelia.yunpan.model.oneos.OneOSFile;

import java.util.List;

/**
 * Sticky event: the NAS audio files to play and the index of the one to start with.
 */
public class EventFileMsg {
    private final int startIndex;
    private final List<OneOSFile> oneOSFileList;

    public EventFileMsg(int startIndex, List<OneOSFile> oneOSFileList) {
        this.startIndex = startIndex;
        this.oneOSFileList = oneOSFileList;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public List<OneOSFile> getOneOSFileList() {
        return oneOSFileList;
    }
}
