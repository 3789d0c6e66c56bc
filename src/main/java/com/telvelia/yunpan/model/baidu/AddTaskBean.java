package com.telvelia.yunpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * One Baidu pan file or folder for the NAS "download" task (Baidu to NAS); Gson writes it into the
 * request's "files" list.
 */
public class AddTaskBean {
    @SerializedName("fs_id")
    private String fsId;
    private String path;
    private long size;
    @SerializedName("isdir")
    private int isDir;

    public AddTaskBean(String fsId, String path, long size, int isDir) {
        this.fsId = fsId;
        this.path = path;
        this.size = size;
        this.isDir = isDir;
    }

    @Override
    public String toString() {
        return "AddTaskBean{fs_id=" + fsId + ", path=" + path + ", size=" + size + ", isdir=" + isDir + '}';
    }
}
