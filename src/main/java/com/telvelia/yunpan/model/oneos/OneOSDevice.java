/*
 * Holds one device's name, serial, LAN and WAN addresses, domain, version, status text, admin flag
 * and list selection as plain fields with accessors. Being Serializable, it can be passed whole as
 * a serialized value.
 */
package com.telvelia.yunpan.model.oneos;

import java.io.Serializable;

/**
 * A NAS as listed to the user: from the cloud account's device list or a LAN scan.
 */
public class OneOSDevice implements Serializable {
    /**
     * A fixed version id, so serialized devices are not rejected over a computed-id mismatch.
     */
    private static final long serialVersionUID = 1L;

    public String deviceName;
    public String deviceSN;
    public String deviceLanIP;
    public String deviceVer;
    /** status text shown in the list, e.g. offline */
    public String deviceStatus;
    /**
     * Public, and also exposed by isDeviceSelected and setDeviceSelected; both routes reach the
     * same flag.
     */
    public boolean deviceSelected;
    /**
     * Unlike the public fields above, the WAN address, domain and admin flag are private and
     * reached only through their accessors.
     */
    private String deviceWanIP;
    private String deviceDomain;
    /** 1 = the signed-in account administers the device */
    private int isAdmin;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public String getDeviceLanIP() {
        return deviceLanIP;
    }

    public void setDeviceLanIP(String deviceLanIP) {
        this.deviceLanIP = deviceLanIP;
    }

    public String getDeviceWanIP() {
        return deviceWanIP;
    }

    public void setDeviceWanIP(String deviceWanIP) {
        this.deviceWanIP = deviceWanIP;
    }

    public String getDeviceDomain() {
        return deviceDomain;
    }

    public void setDeviceDomain(String deviceDomain) {
        this.deviceDomain = deviceDomain;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    public boolean isDeviceSelected() {
        return deviceSelected;
    }

    public void setDeviceSelected(boolean deviceSelected) {
        this.deviceSelected = deviceSelected;
    }
}
