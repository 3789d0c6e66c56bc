package net.valnerel.cmapi;

/** A device found on the LAN by CMAPI.SearchLocalDevice. */
public class LocalDevice {
    private String deviceId;
    private String deviceSn;
    private String appId;
    private int deviceCode;
    private String deviceIp;
    private String name;
    private String ver;
    private String vip;
    private int status;
    private int disconnectReason;
    private int preAuthStep;
    private int preAuthCode;
    private int preDisconnectReason;
    private String partnerId;
    private String discoToken;

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceSn() { return deviceSn; }
    public void setDeviceSn(String deviceSn) { this.deviceSn = deviceSn; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public int getDeviceCode() { return deviceCode; }
    public void setDeviceCode(int deviceCode) { this.deviceCode = deviceCode; }
    public String getDeviceIp() { return deviceIp; }
    public void setDeviceIp(String deviceIp) { this.deviceIp = deviceIp; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getVer() { return ver; }
    public void setVer(String ver) { this.ver = ver; }
    public String getVip() { return vip; }
    public void setVip(String vip) { this.vip = vip; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getDisconnectReason() { return disconnectReason; }
    public void setDisconnectReason(int disconnectReason) { this.disconnectReason = disconnectReason; }
    public int getPreAuthStep() { return preAuthStep; }
    public void setPreAuthStep(int preAuthStep) { this.preAuthStep = preAuthStep; }
    public int getPreAuthCode() { return preAuthCode; }
    public void setPreAuthCode(int preAuthCode) { this.preAuthCode = preAuthCode; }
    public int getPreDisconnectReason() { return preDisconnectReason; }
    public void setPreDisconnectReason(int preDisconnectReason) { this.preDisconnectReason = preDisconnectReason; }
    public String getPartnerId() { return partnerId; }
    public void setPartnerId(String partnerId) { this.partnerId = partnerId; }
    public String getDiscoToken() { return discoToken; }
    public void setDiscoToken(String discoToken) { this.discoToken = discoToken; }
}
