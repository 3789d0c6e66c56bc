package com.telvelia.yunpan.model.camera;

/** A recording of a camera bound to the NAS (Gson): id, NAS path ("/sata/..."), start in ms. */
public class VideoInfo {
    private int id;
    private String path;
    private long start_time;

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getStartTime() {
        return start_time;
    }
}
