/*
 * Tests the two ways of finding a NAS without the full app flow: ScanDeviceManager's LAN scan
 * against NAS servers started from the shared Settings, and CaptureActivity's routing of a decoded
 * QR by its caller. Both run on a bare Robolectric setup with a plain Application. So the tests
 * poll: they sleep and idle the main looper until a callback has fired or the capture screen has
 * finished, and give up after a bounded number of rounds.
 */
package com.telvelia.yunpan.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvelia.yunpan.model.oneos.scan.OnScanDeviceListener;
import com.telvelia.yunpan.model.oneos.scan.ScanDeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Settings;
import standin.cloud.CloudState;
import standin.nas.NasServer;

/** Finding a NAS to bind: the LAN scan (Wi-Fi subnet from DhcpInfo) and the QR scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceDiscoveryTest {

    @Test
    public void lanScanFindsTheNasDevicesOfTheWifiSubnet() throws Exception {
        Settings settings = Settings.load();
        // Every configured NAS server is started so the scan can reach it, and the finally block
        // stops them even when an assertion fails.
        List<NasServer> nas = NasServer.startAll(settings, new CloudState(settings));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            DhcpInfo dhcp = new DhcpInfo();
            // The third octet of NAS1's LAN address picks the subnet, so the scanned /24 is the
            // one the servers listen on.
            int range = Integer.parseInt(settings.get("device.NAS1.lan_ip").split("\\.")[2]);
            dhcp.ipAddress = 9 << 24 | range << 16 | 127; // 127.0.<range>.9, first octet in the low byte
            // In the same low-byte-first order, 0x00ffffff reads as 255.255.255.0.
            dhcp.netmask = 0x00ffffff;
            shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
            // onScanOver adds its two maps in order, so index 0 holds MAC to IP and index 1 holds
            // MAC to serial. A non-empty list tells await that the scan is over.
            final List<Map<String, String>> over = new ArrayList<>();
            new ScanDeviceManager(activity, new OnScanDeviceListener() {
                public void onScanStart() {
                }

                public void onScanning(String ip, String mac) {
                }

                public void onScanOver(Map<String, String> ips, Map<String, String> sns, boolean done, boolean found) {
                    over.add(ips);
                    over.add(sns);
                }
            }).start();
            await(over);

            // The expected maps are built from every configured device and keyed by MAC, so the
            // scan must find all of them and nothing else.
            Map<String, String> ips = new HashMap<>(), sns = new HashMap<>();
            for (String d : settings.list("devices")) {
                ips.put(settings.get("device." + d + ".mac"), settings.get("device." + d + ".lan_ip"));
                sns.put(settings.get("device." + d + ".mac"), settings.get("device." + d + ".sn"));
            }
            assertEquals(ips, over.get(0));
            assertEquals(sns, over.get(1));
        } finally {
            for (NasServer n : nas) n.stop();
        }
    }

    @Test
    public void scannedQrGoesToTheScreenThatAskedForIt() throws Exception {
        // The caller decides the result: from AddDeviceActivity the text comes back as extra sn,
        // and from DeviceManageActivity as extra code.
        assertEquals("TV21A0000002", scan(AddDeviceActivity.class, "TV21A0000002").getResultIntent().getStringExtra("sn"));
        assertEquals("812345", scan(DeviceManageActivity.class, "812345").getResultIntent().getStringExtra("code"));

        // Without a caller, invite text starts ScanBindDeviceActivity with the text after
        // telvelia_ as inviteCode and isBindDevice set to false. The default of true makes a
        // missing extra fail the check.
        Intent join = scan(null, "Scan to join: telvelia_ABC123").getNextStartedActivity();
        assertEquals(ScanBindDeviceActivity.class.getName(), join.getComponent().getClassName());
        assertFalse(join.getBooleanExtra("isBindDevice", true));
        assertEquals("ABC123", join.getStringExtra("inviteCode"));
    }

    /** Shows CaptureActivity (started by caller, if any) a camera frame holding a QR of text. */
    private static org.robolectric.shadows.ShadowActivity scan(Class<?> caller, String text) throws Exception {
        // A fresh CaptureActivity is built for each call, so results from one scan cannot leak
        // into the next.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        if (caller != null) {
            shadowOf(capture).setCallingActivity(new ComponentName(capture, caller));
        }
        int size = 240;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // 240*240*3/2 = 86400 bytes, of which only the first 57600 are written.
        byte[] frame = new byte[size * size * 3 / 2]; // NV21: luminance first
        for (int i = 0; i < size * size; i++) {
            // Byte i is pixel (i % size, i / size), row by row, with luminance 0 for a dark module
            // and 255 for a light one.
            frame[i] = (byte) (qr.get(i % size, i / size) ? 0 : 255);
        }
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        capture.onPreviewFrame(frame, camera);
        // At most 100 rounds of 50 ms, about 5 s. The shadow is returned even if the screen never
        // finished, and the caller's assertions then fail.
        for (int i = 0; i < 100 && !capture.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(capture);
    }

    private static void await(List<?> done) throws InterruptedException {
        // Waits at most 200 rounds of 50 ms, about 10 s, idling the main looper so posted
        // callbacks run. On timeout it just returns and the assertions fail.
        for (int i = 0; i < 200 && done.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
