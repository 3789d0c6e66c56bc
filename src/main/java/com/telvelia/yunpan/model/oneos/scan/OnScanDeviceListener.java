package com.telvelia.yunpan.model.oneos.scan;

import java.util.Map;

/**
 * Scan callbacks: onScanStart at the start, onScanning for each IP found, then onScanOver with the
 * results.
 */
public interface OnScanDeviceListener {
    /**
     * 扫描开始
     */
    void onScanStart();

    /**
     * 扫描过程中每找到一个IP就回调一下该方法.
     *
     * @param ip ip地址
     * @param value 对应的值
     */
    void onScanning(String ip, String value);

    /**
     * 扫描结束.
     *
     * @param onLineDevices 查找到的在线设备
     * @param unknownPingDevices 查找到的未确认设备
     * @param isScanOver 是否扫描完毕
     * @param flag 附加标志
     */
    void onScanOver(Map<String, String> onLineDevices,
                    Map<String, String> unknownPingDevices,
                    boolean isScanOver, boolean flag);
}
