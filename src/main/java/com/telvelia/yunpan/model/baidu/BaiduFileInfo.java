package com.telvelia.yunpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * A file or folder of the Baidu pan file list (xpan file list, category list).
 */
public class BaiduFileInfo {
    @SerializedName("fs_id")
    private long fileId;
    private String path;
    @SerializedName("server_filename")
    private String filename;
    private long size;
    /** 1 = folder */
    @SerializedName("isdir")
    private int isDir;
    /** seconds */
    @SerializedName("server_ctime")
    private long sFileCreateTime;
    /** Only pictures and videos have thumbnails. */
    private Thumbs thumbs;

    public static class Thumbs {
        private String url3;

        public String getUrl3() {
            return url3;
        }
    }

    public long getFileId() {
        return fileId;
    }

    public String getPath() {
        return path;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public int getIsDir() {
        return isDir;
    }

    public long getsFileCreateTime() {
        return sFileCreateTime;
    }

    public Thumbs getThumbs() {
        return thumbs;
    }
}
