package com.telvelia.yunpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * A transfer task that the cloud runs for the bound Baidu account. Status: 1 waiting, 2 offline
 * downloading, 3 running, 4 paused, 5 done, 6 failed.
 */
public class BaiduTaskInfo {
    @SerializedName("task_id")
    private long taskId;
    private int status;
    private String name;
    @SerializedName("cur_size")
    private long curSize;
    private long size;
    /** bytes per second */
    private long speed;

    public long getTaskId() {
        return taskId;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public long getCurSize() {
        return curSize;
    }

    public long getSize() {
        return size;
    }

    public long getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        return "BaiduTaskInfo{task_id=" + taskId + ", status=" + status + ", name=" + name + ", " + curSize + "/" + size + '}';
    }
}
