package com.telvelia.yunpan.model.upgrade;

import java.util.ArrayList;

/**
 * A firmware the device can install, as the device's new-version check reports it (Gson):
 * {"ver", "url" (where the device fetches it), "size" (bytes), "time" (release date), "log": [..]}.
 */
public class DeviceVersionInfo {
    private String ver;
    private String url;
    private long size;
    private String time;
    private ArrayList<String> log;

    public String getVer() {
        return ver;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public String getTime() {
        return time;
    }

    public ArrayList<String> getLog() {
        return log == null ? new ArrayList<String>() : log;
    }
}
