package com.telvelia.yunpan.model.camera;

/** A recording of an indirect camera (Gson): its start "yyyyMMddHHmm" and NAS path ("/sata/..."). */
public class OneOSCameraVideo {
    private String time;
    private String path;

    public String getTime() {
        return time;
    }

    public String getVideoPath() {
        return path;
    }
}
