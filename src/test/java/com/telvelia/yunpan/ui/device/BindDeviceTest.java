/*
 * Drives the app under Robolectric through each way a NAS gets bound to an account: the LAN list
 * after "start use", the nothing-found screen and its QR scan, an invite QR, and the admin's
 * add-by-QR from the device list. Every test except the admin one starts with
 * startUseWithoutDevices, which changes the cloud state and swaps the yunpan.standin settings for
 * another Xiaomi account. stop finishes the screens and restores that property. Scans are
 * simulated by showQr, which draws a QR code into a camera preview frame. Results are checked on
 * screen through deviceNames and in servers.cloudState.
 */
package com.telvelia.yunpan.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.OneServerBindAPI;
import com.telvelia.yunpan.model.oneserver.OneServerUnbindAPI;
import com.telvelia.yunpan.ui.LauncherActivity;
import com.telvelia.yunpan.ui.LoginActivity;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;

import net.valnerel.cmapi.CMAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PhoneHost;
import standin.PhoneTest;

/** An account starts use, finds or scans a NAS and binds it or joins by invite; the admin adds one by its QR. */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest extends PhoneTest {
    /**
     * Two device serials: SN1 is the NAS the invite test joins, and SN2 is the one the binding
     * tests bind and check ownership of.
     */
    private static final String SN1 = "TV21A0000001", SN2 = "TV21A0000002";
    /**
     * Read when the test instance is built, before any test changes the property, so stop can put
     * the old value back.
     */
    private final String settings = System.getProperty("yunpan.standin");
    /**
     * Runs after each test. Screens are finished first, and one step lets their teardown run while
     * the changed settings still apply. Only then is the property restored and each
     * yunpan.standin.device.* key removed, so a binding made in one test cannot carry into the
     * next.
     */
    @After
    public void stop() {
        for (Activity a : phone.screens) a.finish(); // their VPN and network listeners go
        phone.step();
        System.setProperty("yunpan.standin", settings);
        for (String k : System.getProperties().stringPropertyNames()) { // the bindings the VPN stand-in reads
            if (k.startsWith("yunpan.standin.device.")) System.clearProperty(k);
        }
    }

    /** "start use" finds the unbound NAS on the LAN (rescan too); binding it lists it. */
    @Test
    public void accountWithoutDevicesBindsTheUnboundNasFoundOnTheLan() {
        startUseWithoutDevices();
        phone.click(R.id.btn_start_use);
        // The LAN scan picks the screen: here an unbound NAS is found, so AddDeviceActivity opens,
        // and its list holds exactly one device.
        AddDeviceActivity add = (AddDeviceActivity) phone.runUntil(AddDeviceActivity.class, 30000);
        assertEquals(1, ((ListView) add.findViewById(R.id.listview_devices)).getAdapter().getCount());
        // A rescan must not add a duplicate, so the list still holds one row after it.
        phone.click(R.id.refresh);
        phone.runFor(3000);
        assertEquals(1, ((ListView) add.findViewById(R.id.listview_devices)).getAdapter().getCount());
        phone.clickItem(R.id.listview_devices, 0);
        phone.click(R.id.bind_device);
        assertNotNull(phone.runUntil(DeviceActivity.class, 30000));
        assertTrue(servers.cloudState.isOwner(SN2, 10002));
        // deviceNames joins the names with trailing spaces, so after trim this is the single bound
        // NAS.
        assertEquals("Spare NAS", deviceNames().trim());
    }

    /** Every NAS found on the LAN is bound already: the nothing-found screen, not an empty list. */
    @Test
    public void everyNasFoundBoundShowsNothingFound() {
        startUseWithoutDevices();
        // The bind goes straight through the API with the signed-in token, so SN2 is already bound
        // when start use scans, and EmptyDeviceActivity is expected rather than an empty list.
        new OneServerBindAPI(LoginManage.getInstance().getOneServerUserInfo().getAccessToken(), SN2, "Spare NAS").bind(); // from another phone
        phone.runFor(2000);
        assertTrue(servers.cloudState.isOwner(SN2, 10002));
        phone.click(R.id.btn_start_use);
        assertNotNull(phone.runUntil(EmptyDeviceActivity.class, 30000));
    }

    /** "Exit" turns the VPN off and closes. */
    @Test
    public void exitTurnsTheVpnOff() {
        Activity start = startUseWithoutDevices();
        phone.click(R.id.tv_exit);
        phone.runFor(2000);
        assertTrue(start.isFinishing());
        // An empty CMAPI device list after exit is how the test sees that the VPN is off.
        assertTrue(CMAPI.getInstance().getDeviceList().isEmpty());
    }

    /** Nothing found: why, rescan; the QR scanned there binds the NAS. */
    @Test
    public void nothingFoundShowsWhyAndTheDevicesQrBindsIt() throws Exception {
        StartUseActivity start = startUseWithoutDevices();
        // The real DHCP info is kept in lan so that the later rescan can reach the NAS again.
        WifiManager wifi = (WifiManager) start.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo lan = wifi.getDhcpInfo(), empty = new DhcpInfo(); // a Wi-Fi net where no NAS answers
        empty.ipAddress = 127 | 250 << 16 | 9 << 24;
        empty.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(empty);
        phone.click(R.id.btn_start_use);
        assertNotNull(phone.runUntil(EmptyDeviceActivity.class, 30000));
        TextView why = phone.top().findViewById(R.id.text_two); // tap on the highlighted words
        ((Spanned) why.getText()).getSpans(0, why.length(), ClickableSpan.class)[0].onClick(why);
        // The first clickable span opens FaultReasonActivity; finishing it must lead back to the
        // nothing-found screen.
        phone.runUntil(FaultReasonActivity.class, 5000).finish();
        phone.runUntil(EmptyDeviceActivity.class, 5000);
        // With the real LAN restored, a rescan reaches AddDeviceActivity. Finishing it returns to
        // EmptyDeviceActivity, from which the QR path is tried.
        shadowOf(wifi).setDhcpInfo(lan);
        phone.click(R.id.btn_restart_scan);
        phone.runUntil(AddDeviceActivity.class, 30000).finish();
        phone.runUntil(EmptyDeviceActivity.class, 5000);
        phone.click(R.id.btn_qr_scan);
        // A QR holding just the serial leads to ScanBindDeviceActivity, whose bind button binds
        // that NAS to this account.
        showQr((CaptureActivity) phone.runUntil(CaptureActivity.class, 5000), SN2);
        assertNotNull(phone.runUntil(ScanBindDeviceActivity.class, 10000));
        phone.click(R.id.btn_bind_device);
        assertNotNull(phone.runUntil(DeviceActivity.class, 30000));
        assertTrue(servers.cloudState.isOwner(SN2, 10002));
    }

    /** The invite QR of the admin (as AddUserActivity shows it) scanned by the member-to-be joins the NAS; removed, it leaves the list. */
    @Test
    public void inviteQrJoinsTheDevice() throws Exception {
        startUseWithoutDevices();
        // The invite code comes straight from the cloud state for SN1, as the admin's screen would
        // show it.
        String code = servers.cloudState.genInviteCode(10001, SN1, "");
        phone.click(R.id.btn_start_use);
        phone.runUntil(AddDeviceActivity.class, 30000);
        phone.click(R.id.layout_scan_qr);
        // The scanned text is the invite tip string, then telvelia_, then the code.
        // DeviceDiscoveryTest shows that the part after telvelia_ is taken as the invite code.
        showQr((CaptureActivity) phone.runUntil(CaptureActivity.class, 10000), phone.top().getString(R.string.txt_invite_code_tips) + "telvelia_" + code);
        assertNotNull(phone.runUntil(ScanBindDeviceActivity.class, 10000));
        phone.click(R.id.btn_bind_device);
        assertNotNull(phone.runUntil(DeviceActivity.class, 30000));
        assertTrue(servers.cloudState.isMember(SN1, 10002));
        assertTrue(deviceNames().contains("Home NAS"));
        servers.cloudState.removeMember(10001, SN1, 10002); // the admin removes the member: pulled anew, the list empties
        ((PullToRefreshListView) phone.top().findViewById(R.id.listview_devices)).setRefreshing();
        // setRefreshing starts a reload. With no rows left, deviceNames spends all 200 of its
        // steps and returns an empty string.
        phone.runFor(3000);
        assertEquals("", deviceNames().trim());
    }

    /** The admin binds a NAS by its QR; the list shows it, pulled anew after an unbind; back = logout. */
    @Test
    public void adminAddsADeviceByScanningItsQr() throws Exception {
        phone.signIn();
        phone.click(R.id.txt_title_back); // Home: "change device"
        phone.runUntil(DeviceActivity.class, 10000);
        phone.click(R.id.tv_title_right);
        Activity add = phone.runUntil(AddDeviceActivity.class, 10000);
        phone.click(R.id.layout_scan_qr);
        CaptureActivity capture = (CaptureActivity) phone.runUntil(CaptureActivity.class, 10000);
        // With AddDeviceActivity as the caller, the scanner hands the serial back as a result
        // instead of starting a screen itself.
        shadowOf(capture).setCallingActivity(add.getComponentName());
        showQr(capture, SN2);
        while (!capture.isFinishing()) phone.step();
        // The result is delivered to AddDeviceActivity by hand, using the intent the capture
        // screen set; that result drives the bind.
        shadowOf(add).receiveResult(new Intent(add, CaptureActivity.class), Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertNotNull(phone.runUntil(DeviceActivity.class, 30000));
        assertTrue(servers.cloudState.isOwner(SN2, 10001));
        // Names come in list order, each followed by a space, so both NAS must be listed with Home
        // NAS first.
        assertEquals("Home NAS Spare NAS", deviceNames().trim());
        // The unbind bypasses the UI, so the list only changes after the pull-to-refresh below.
        new OneServerUnbindAPI(LoginManage.getInstance().getOneServerUserInfo().getAccessToken(), SN2).unbind(); // elsewhere
        phone.runFor(2000);
        ((PullToRefreshListView) phone.top().findViewById(R.id.listview_devices)).setRefreshing();
        phone.runFor(3000);
        assertEquals("Home NAS", deviceNames().trim());
        // Back from this device list ends at LoginActivity, which is the logout.
        phone.top().onBackPressed();
        assertNotNull(phone.runUntil(LoginActivity.class, 30000));
    }

    /**
     * Drops SN1's membership in the cloud state and sets the yunpan.standin settings to use
     * xiaomi.account 880002. It then runs the app from the launcher through the guide banner, the
     * agreement box and Mi sign-in, and returns the StartUseActivity that follows. stop undoes the
     * property change.
     */
    private StartUseActivity startUseWithoutDevices() {
        servers.cloudState.removeMember(10001, SN1, 10002);
        System.setProperty("yunpan.standin", PhoneHost.settingsWith("xiaomi.account=880002"));
        phone.launch(LauncherActivity.class, null);
        phone.runUntil(LoginActivity.class, 30000);
        // Swipes the guide banner to page index 4, then gives it 1.5 s to settle before the
        // agreement box is tapped.
        phone.swipeTo(R.id.banner_guide_background, 4);
        phone.runFor(1500);
        phone.click(R.id.agree_check);
        phone.click(R.id.auth_mi);
        return (StartUseActivity) phone.runUntil(StartUseActivity.class, 30000);
    }

    /** The names the device list shows, once it has loaded. */
    private String deviceNames() {
        // PhoneHost.find takes the ListView inside whatever view the id names, such as the
        // pull-to-refresh wrapper.
        ListView list = PhoneHost.find(phone.top().findViewById(R.id.listview_devices), ListView.class);
        // Steps at most 200 times until a row beyond the headers appears; an empty list simply
        // uses up all the steps.
        for (int i = 0; i < 200 && list.getChildCount() <= list.getHeaderViewsCount(); i++) phone.step();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_device_name);
            // Rows without tv_device_name, such as headers, are skipped. Each name gets a trailing
            // space, so callers trim the result.
            if (name != null) names.append(name.getText()).append(' ');
        }
        return names.toString();
    }

    /** Holds the QR of text before the scanner's camera. */
    private void showQr(CaptureActivity capture, String text) throws Exception {
        int size = 240;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // An NV21 frame of size by size is size*size luminance bytes followed by half as many
        // chroma bytes. Here that is 240*240*3/2 = 86400 bytes, of which the first 57600 are
        // filled and the chroma stays 0.
        byte[] frame = new byte[size * size * 3 / 2];
        // Byte i is pixel (i % size, i / size), row by row. A dark module gets luminance 0 and a
        // light one 255.
        for (int i = 0; i < size * size; i++) frame[i] = (byte) (qr.get(i % size, i / size) ? 0 : 255);
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        // The preview size is set to match the frame so that the capture screen reads it as 240 by
        // 240.
        p.setPreviewSize(size, size);
        camera.setParameters(p);
        capture.onPreviewFrame(frame, camera);
        // Half a second of running lets the decoded text reach the screen before the caller waits
        // on the next activity.
        phone.runFor(500);
    }
}
