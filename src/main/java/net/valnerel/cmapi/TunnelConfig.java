package net.valnerel.cmapi;

import java.util.ArrayList;
import java.util.List;

/** What ConnectionService needs to build the tunnel, made by CMAPI.buildTunnelConfig. */
public class TunnelConfig {
    private String vip;
    private int prefixLength;
    private int mtu;
    private List<Route> routes = new ArrayList<>();
    private List<Integer> protectSockets = new ArrayList<>();
    private String gatewayVip;
    private boolean addDns;
    private String appName;

    public String getVip() { return vip; }
    public void setVip(String vip) { this.vip = vip; }
    public int getPrefixLength() { return prefixLength; }
    public void setPrefixLength(int prefixLength) { this.prefixLength = prefixLength; }
    public int getMtu() { return mtu; }
    public void setMtu(int mtu) { this.mtu = mtu; }
    public List<Route> getRoutes() { return routes; }
    public void setRoutes(List<Route> routes) { this.routes = routes; }
    public List<Integer> getProtectSockets() { return protectSockets; }
    public void setProtectSockets(List<Integer> protectSockets) { this.protectSockets = protectSockets; }
    public String getGatewayVip() { return gatewayVip; }
    public void setGatewayVip(String gatewayVip) { this.gatewayVip = gatewayVip; }
    public boolean isAddDns() { return addDns; }
    public void setAddDns(boolean addDns) { this.addDns = addDns; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    @Override
    public String toString() {
        return "TunnelConfig{vip=" + vip + "/" + prefixLength + ", mtu=" + mtu + ", routes=" + routes
                + ", protect=" + protectSockets + ", gateway=" + gatewayVip + ", addDns=" + addDns + "}";
    }
}
