package net.valnerel.cmapi;

import java.util.List;

/**
 * A member of the virtual network: device (type 1), smart node (50) or gateway (100). Two
 * devices are equal when their ids are.
 */
public class Device {
    private int deviceType;
    private String id;
    private String status;
    private String userId;
    private String owner;
    private String domain;
    private String name;
    private int devClass;
    private String vip;
    private String pubIp;
    private String priIp;
    private String appVersion;
    private String dns;
    private int feature;
    private boolean selectable;
    private Dlt dlt;
    public List<SubNet> subNets;

    /** Direct link to the device, when the core has one. */
    public static class Dlt {
        public int clazz;
        public String peer_ip;
        public int peer_port;
        public int algo_level;
        public boolean dlt_status;
    }

    /** A LAN behind the device. */
    public static class SubNet {
        public String net;
        public String mask;
    }

    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getDevClass() { return devClass; }
    public void setDevClass(int devClass) { this.devClass = devClass; }
    public String getVip() { return vip; }
    public void setVip(String vip) { this.vip = vip; }
    public String getPubIp() { return pubIp; }
    public void setPubIp(String pubIp) { this.pubIp = pubIp; }
    public String getPriIp() { return priIp; }
    public void setPriIp(String priIp) { this.priIp = priIp; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getDns() { return dns; }
    public void setDns(String dns) { this.dns = dns; }
    public int getFeature() { return feature; }
    public void setFeature(int feature) { this.feature = feature; }
    public boolean getSelectable() { return selectable; }
    public void setSelectable(boolean selectable) { this.selectable = selectable; }
    public Dlt getDlt() { return dlt; }
    public void setDlt(Dlt dlt) { this.dlt = dlt; }

    /** Takes over what a status event reported about this device; absent values stay as they are. */
    public void refreshData(Device d) {
        if (d.deviceType != 0) deviceType = d.deviceType;
        if (d.status != null) status = d.status;
        if (d.userId != null) userId = d.userId;
        if (d.owner != null) owner = d.owner;
        if (d.domain != null) domain = d.domain;
        if (d.name != null) name = d.name;
        if (d.devClass != 0) devClass = d.devClass;
        if (d.vip != null) vip = d.vip;
        if (d.pubIp != null) pubIp = d.pubIp;
        if (d.priIp != null) priIp = d.priIp;
        if (d.appVersion != null) appVersion = d.appVersion;
        if (d.dns != null) dns = d.dns;
        if (d.feature != 0) {
            feature = d.feature;
            selectable = d.selectable;
        }
        if (d.dlt != null) dlt = d.dlt;
        if (d.subNets != null) subNets = d.subNets;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && id != null && id.equals(((Device) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Device{type=" + deviceType + ", id=" + id + ", name=" + name + ", domain=" + domain
                + ", vip=" + vip + ", privip=" + priIp + ", status=" + status + "}";
    }
}
