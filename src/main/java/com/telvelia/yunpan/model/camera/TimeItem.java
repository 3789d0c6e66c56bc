package com.telvelia.yunpan.model.camera;

/** A recorded range of the time line, in ms; color 0 = the time line's own color. */
public class TimeItem {
    public long startTime;
    public long endTime;
    public int color;

    public TimeItem(long startTime, long length, int color) {
        this.startTime = startTime;
        this.endTime = startTime + length;
        this.color = color;
    }
}
