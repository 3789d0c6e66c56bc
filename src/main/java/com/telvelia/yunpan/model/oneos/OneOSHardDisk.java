/*
 * Holds one disk's total, used and free byte counts, set by the constructor and read through
 * getters; the no-argument constructor leaves all three at zero.
 */
package com.telvelia.yunpan.model.oneos;

/**
 * Space of one NAS disk, in bytes.
 */
public class OneOSHardDisk {
    private long total;
    private long used;
    private long free;

    public OneOSHardDisk() {
    }

    public OneOSHardDisk(long total, long used, long free) {
        this.total = total;
        this.used = used;
        this.free = free;
    }

    public long getTotal() {
        return total;
    }

    public long getUsed() {
        return used;
    }

    public long getFree() {
        return free;
    }
}
