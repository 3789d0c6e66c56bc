/*
 * Holds the core's base information as plain nested objects filled in through the setters, with
 * getters that return null or 0 while a section is missing. The selected smart-node ids are read
 * from Information.snid: hadSelectedSn, addAndGetNewSn and removeAndGetNewSn each split that
 * string into a fresh list, and the two that change it return the list joined again without
 * writing it back, so snid stays as the core last reported it.
 */
package net.valnerel.cmapi;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The core's base information (cmd 2): this client in the virtual network, its options, gateway
 * and tunnel. The selected smart nodes are kept in snid as a comma separated list of ids.
 */
public class BaseInfo {
    public ApiInfo mApiInfo;
    public Information mInformation;
    public Option mOption;
    public Discover mDiscover;
    public Gateway mGateway;
    public Server mServer;
    public Tunnel mTunnel;
    /**
     * Starts empty; setUserList may replace it with any list, and toString prints whatever is
     * held, null included.
     */
    private List<String> userList = new ArrayList<>();

    public static class ApiInfo {
        public String domain;
    }

    public static class Information {
        public String version;
        public String name;
        public String account;
        public String userid;
        public String domain;
        public String ad_domain;
        public String as_host;
        public String vip;
        public String vmask;
        public long timestamp;
        public String ticket;
        public String netid;
        public String snid;
        /** Core state: 1 idle, 2 connecting, 3 connected, 4 disconnected, 5 authenticated, 8 disconnecting, 9 reconnecting. */
        public int status;
        public String privip;
        public String _interface;
        public String deviceId;
        public int port;
        public int disconnect_reason;
    }

    public static class Option {
        public boolean autologin;
        public int algo_level;
        public int device_feature;
        public int partner_feature;
        public boolean snmode;
        public boolean st;
        public int vip_feature;
        public boolean dlt;

        /** Per option, 0 when the core took the new value. */
        public static class OptionResult {
            private int algo_level;
            private int dlt;
            private int autologin;

            public int getAlgo_level() { return algo_level; }
            public void setAlgo_level(int algo_level) { this.algo_level = algo_level; }
            public int getDlt() { return dlt; }
            public void setDlt(int dlt) { this.dlt = dlt; }
            public int getAutologin() { return autologin; }
            public void setAutologin(int autologin) { this.autologin = autologin; }
        }
    }

    public static class Discover {
        public String device_name;
        public String dns;
        public String authpass;
    }

    public static class Gateway {
        public String id;
        public String vip;
        public String pubip;
        public int socket;
        public int port;
        public String _interface;
    }

    public static class Server {
        public int socket;
    }

    public static class Tunnel {
        public String _interface;
        public int mtu;
    }

    public List<String> getUserList() { return userList; }
    public void setUserList(List<String> userList) { this.userList = userList; }
    public void setInformation(Information information) { mInformation = information; }
    public void setOption(Option option) { mOption = option; }
    public void setDiscover(Discover discover) { mDiscover = discover; }
    public void setGateway(Gateway gateway) { mGateway = gateway; }
    public void setServer(Server server) { mServer = server; }
    public void setTunnel(Tunnel tunnel) { mTunnel = tunnel; }

    /** The core state; 0 before the core has reported any. */
    public int getStatus() { return mInformation == null ? 0 : mInformation.status; }
    public String getASHost() { return mInformation == null ? null : mInformation.as_host; }
    public String getAccount() { return mInformation == null ? null : mInformation.account; }
    public String getSnid() { return mInformation == null ? null : mInformation.snid; }
    public String getNetid() { return mInformation == null ? null : mInformation.netid; }
    public String getVip() { return mInformation == null ? null : mInformation.vip; }
    public String getVmask() { return mInformation == null ? null : mInformation.vmask; }
    public String getTicket() { return mInformation == null ? null : mInformation.ticket; }
    public String getGatewayId() { return mGateway == null ? null : mGateway.id; }
    public int getDisconnectReason() { return mInformation == null ? 0 : mInformation.disconnect_reason; }

    public void setDisconnectReason(int reason) {
        // Creates Information when none is set yet so the reason can be kept; its other fields
        // stay at their defaults, so getStatus still returns 0 and getSnid null.
        if (mInformation == null) mInformation = new Information();
        mInformation.disconnect_reason = reason;
    }

    public boolean hadSelectedSn(String id) {
        // Exact string match against the split ids; spaces are not trimmed, so "a, b" holds " b"
        // and not "b".
        return selectedSn().contains(id);
    }

    /** The selection with id added, as the core expects it. */
    public String addAndGetNewSn(String id) {
        List<String> ids = selectedSn();
        // Duplicates are skipped: with snid "a,b", adding "b" returns "a,b" and adding "c" returns
        // "a,b,c".
        if (!ids.contains(id)) ids.add(id);
        return TextUtils.join(",", ids);
    }

    /** The selection without id. */
    public String removeAndGetNewSn(String id) {
        List<String> ids = selectedSn();
        // Removes the first match only; with snid "a,b", removing "a" gives "b", and removing an
        // absent id returns the selection unchanged.
        ids.remove(id);
        return TextUtils.join(",", ids);
    }

    private List<String> selectedSn() {
        String snid = getSnid();
        List<String> ids = new ArrayList<>();
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that add and
        // remove can change; a null or empty snid yields an empty list, and split drops trailing
        // empties, so "a,b," gives two ids.
        if (!TextUtils.isEmpty(snid)) ids.addAll(Arrays.asList(snid.split(",")));
        return ids;
    }

    @Override
    public String toString() {
        // Built from the getters so a missing section prints null or 0 instead of throwing.
        return "BaseInfo{status=" + getStatus() + ", account=" + getAccount() + ", vip=" + getVip() + "/"
                + getVmask() + ", netid=" + getNetid() + ", snid=" + getSnid() + ", gateway=" + getGatewayId()
                + ", users=" + userList + "}";
    }
}
