/*
 * Holds the shared state of one transfer. Its worker thread writes it, and the queue reads and
 * changes it under the queue's lock; subclasses supply the direction and where the fields come
 * from.
 */
package com.telvelia.yunpan.model.oneos.transfer;

/**
 * 传输任务（上传、下载或历史记录）。length 为已传字节数，offset 为续传起点，speed 为字节/秒
 */
public abstract class TransferElement {
    protected Long id;
    protected String srcPath;
    protected String srcName;
    protected String toPath;
    protected long size;
    /**
     * Volatile because the worker thread updates it while other threads read it.
     */
    protected volatile long length;
    protected long offset;
    protected volatile long speed;
    protected long time;
    protected boolean isBackup;
    /**
     * Starts as WAIT, so a newly enqueued element is picked up by the queue's next scheduling
     * pass; volatile because the worker thread sets the final state.
     */
    protected volatile TransferState state = TransferState.WAIT;

    public abstract boolean isDownload();

    /**
     * Only history rows override this to return true.
     */
    public boolean isRecord() {
        return false;
    }

    /** 历史记录的数据库 id，未入库的任务为 null */
    public Long getId() {
        return id;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getSrcName() {
        return srcName;
    }

    public String getToPath() {
        return toPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isBackup() {
        return isBackup;
    }

    public TransferState getState() {
        return state;
    }

    public void setState(TransferState state) {
        this.state = state;
    }
}
