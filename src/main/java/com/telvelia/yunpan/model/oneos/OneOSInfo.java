package com.telvelia.yunpan.model.oneos;

/**
 * Firmware of the NAS: its version text (e.g. "5.1.6") and version number (e.g. 5010602), which
 * the app compares to enable features.
 */
public class OneOSInfo {
    private String version;
    private int verno;

    public OneOSInfo() {
    }

    public OneOSInfo(String version, int verno) {
        this.version = version;
        this.verno = verno;
    }

    public String getVersion() {
        return version;
    }

    public int getVerno() {
        return verno;
    }

    @Override
    public String toString() {
        return "OneOSInfo{version='" + version + "', verno=" + verno + '}';
    }
}
