package com.telvelia.yunpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * A Baidu transfer task run by the NAS ("list" of /oneapi/apps/netdisk/baidu). Status: 0 waiting,
 * 1 running, 3 pending, 4 paused, 5 done, 6 failed.
 */
public class DeviceBDTaskInfo {
    private int id;
    private int status;
    private String name;
    /** bytes done */
    private long length;
    private long size;
    /** bytes per second */
    private long speed;
    /** 1 = folder */
    private int ftype;
    /** files of a folder done / in all */
    private int count;
    private int total;
    @SerializedName("to_dir")
    private String toDir;

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    public long getSize() {
        return size;
    }

    public long getSpeed() {
        return speed;
    }

    public int getFtype() {
        return ftype;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public String getToDir() {
        return toDir;
    }

    @Override
    public String toString() {
        return "DeviceBDTaskInfo{id=" + id + ", status=" + status + ", name=" + name + ", " + length + "/" + size + '}';
    }
}
