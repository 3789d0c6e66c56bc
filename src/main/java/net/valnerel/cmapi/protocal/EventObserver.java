package net.valnerel.cmapi.protocal;

import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.RealtimeInfo;

/**
 * Core events, delivered on the main thread. Every callback is optional: the defaults ignore it.
 */
public abstract class EventObserver {
    public void onDeviceChanged() {
    }

    public void onDeviceStatusChange(Device device) {
    }

    public void onNetworkChanged() {
    }

    public void onRealTimeInfoChanged(RealtimeInfo info) {
    }

    public void onTunnelRevoke(boolean revoked) {
    }

    public void onEMUINetChange() {
    }
}
