package net.valnerel.cmapi;

/** Status of a LAN device, from CMAPI.getLocalDeviceStatus. Traffic values as the core sends them. */
public class LocalDeviceStatus {
    private String duration;
    private boolean remoteMaint;
    private String rxBytes;
    private String rxSpeed;
    private String txBytes;
    private String txSpeed;
    private String dltRxBytes;
    private String dltRxSpeed;
    private String dltTxBytes;
    private String dltTxSpeed;
    private String latency;
    private String new_version;
    private int status;

    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public boolean isRemoteMaint() { return remoteMaint; }
    public void setRemoteMaint(boolean remoteMaint) { this.remoteMaint = remoteMaint; }
    public String getRxBytes() { return rxBytes; }
    public void setRxBytes(String rxBytes) { this.rxBytes = rxBytes; }
    public String getRxSpeed() { return rxSpeed; }
    public void setRxSpeed(String rxSpeed) { this.rxSpeed = rxSpeed; }
    public String getTxBytes() { return txBytes; }
    public void setTxBytes(String txBytes) { this.txBytes = txBytes; }
    public String getTxSpeed() { return txSpeed; }
    public void setTxSpeed(String txSpeed) { this.txSpeed = txSpeed; }
    public String getDltRxBytes() { return dltRxBytes; }
    public void setDltRxBytes(String dltRxBytes) { this.dltRxBytes = dltRxBytes; }
    public String getDltRxSpeed() { return dltRxSpeed; }
    public void setDltRxSpeed(String dltRxSpeed) { this.dltRxSpeed = dltRxSpeed; }
    public String getDltTxBytes() { return dltTxBytes; }
    public void setDltTxBytes(String dltTxBytes) { this.dltTxBytes = dltTxBytes; }
    public String getDltTxSpeed() { return dltTxSpeed; }
    public void setDltTxSpeed(String dltTxSpeed) { this.dltTxSpeed = dltTxSpeed; }
    public String getLatency() { return latency; }
    public void setLatency(String latency) { this.latency = latency; }
    public String getNew_version() { return new_version; }
    public void setNew_version(String new_version) { this.new_version = new_version; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
}
