package net.valnerel.cmapi;

import java.util.ArrayList;
import java.util.List;

/** Live state of the link: core state (200 = tunnel up), latency in ms, online seconds. */
public class RealtimeInfo {
    public int currentStatus;
    public int netLatency;
    public long onlineTime;
    public Network currentNetwork;
    public List<Device> currentSmartNode = new ArrayList<>();

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentSmartNode(List<Device> nodes) {
        currentSmartNode = nodes;
    }
}
