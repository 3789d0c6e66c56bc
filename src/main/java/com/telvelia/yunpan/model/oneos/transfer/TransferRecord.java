/*
 * Read-only transfer element rebuilt from a stored history row, with null columns mapped to zero
 * or false.
 */
package com.telvelia.yunpan.model.oneos.transfer;

import com.telvelia.yunpan.db.bean.TransferHistory;

/**
 * 已结束传输的历史记录（trans_history 表的一行）
 */
public class TransferRecord extends TransferElement {
    /** TransferHistory.type 的取值 */
    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_UPLOAD = 2;

    private final boolean isDownload;

    public TransferRecord(TransferHistory history) {
        this.id = history.getId();
        this.srcName = history.getName();
        this.srcPath = history.getSrcPath();
        this.toPath = history.getToPath();
        this.size = history.getSize() == null ? 0 : history.getSize();
        this.length = history.getLength() == null ? 0 : history.getLength();
        this.time = history.getTime() == null ? 0 : history.getTime();
        this.isBackup = Boolean.TRUE.equals(history.getBackup());
        // A null type or any type other than 1 reads as an upload; e.g. type 2 or null gives
        // isDownload false.
        this.isDownload = history.getType() != null && history.getType() == TYPE_DOWNLOAD;
        // Records are only COMPLETE or FAILED, so a stored row never reads back as waiting or
        // paused.
        this.state = Boolean.TRUE.equals(history.getIsComplete()) ? TransferState.COMPLETE : TransferState.FAILED;
    }

    @Override
    public boolean isDownload() {
        return isDownload;
    }

    @Override
    public boolean isRecord() {
        return true;
    }
}
