/*
 * Exercises DeviceManageActivity, reached from the Mine tab, as the owner and as a member: rename,
 * LED, power off, database check and rebuild, unbind or leave, authorising another client's login
 * by QR, device info and standby. open signs in and waits until the free space is shown. The
 * helpers read views of the top screen and fill in or answer the latest dialog. A member's blocked
 * actions are recognised by the tips dialog shown instead. Outcomes are checked both on screen and
 * in servers.cloudState.
 */
package com.telvelia.yunpan.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.hardware.Camera;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneserver.OneServerAuthCodeAPI;
import com.telvelia.yunpan.ui.LoginActivity;
import com.telvelia.yunpan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import standin.PhoneHost;
import standin.PhoneTest;
import standin.Settings;

/** DeviceManageActivity and its screens, admin and member. Unbinding is undone by the next start's fresh CloudState. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManageTest extends PhoneTest {
    /**
     * The serial whose ownership and membership the unbind tests check in the cloud state.
     */
    private static final String SN = "TV21A0000001";

    /** Signs in (null = the owner) and opens Mine -> device manage; waits for the space shown. */
    private Activity open(String xiaomiAccount) {
        // With no account the default sign-in is used; otherwise the given Xiaomi account signs
        // in.
        if (xiaomiAccount == null) phone.signIn(); else phone.signIn(xiaomiAccount);
        phone.click(R.id.layout_mine);
        // Item 1 of the tools list is the entry that opens DeviceManageActivity.
        phone.clickItem(R.id.listview_tools, 1);
        Activity a = phone.runUntil(DeviceManageActivity.class, 30000);
        assertNotNull(a);
        // Waiting for the free-space prefix means the device data has loaded before a test reads
        // it or changes anything.
        phone.until(() -> text(R.id.space_size).startsWith(a.getString(R.string.txt_sata_free)));
        return a;
    }


    private String text(int id) {
        // Reads from the top screen, so the result follows whichever activity is in front at that
        // moment.
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    private String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so phone.until keeps polling.
        // Otherwise it returns the first TextView found in the dialog, which is taken as its
        // title.
        return d == null || !d.isShowing() ? "" : PhoneHost.find(d.getWindow().getDecorView(), TextView.class).getText().toString();
    }

    private void input(String value) {
        // Types into the first EditText of the latest dialog, then confirms that dialog.
        PhoneHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(value);
        phone.answerDialog();
    }

    private void toggle(int id) {
        CompoundButton b = phone.top().findViewById(id);
        // The button is marked pressed before the click, as a finger would leave it, and one step
        // lets the resulting work run.
        b.setPressed(true);
        b.performClick();
        phone.step();
    }

    /** Name, free space, DB state; admin renames (cloud), switches the LED off, powers off. */
    @Test
    public void adminRenamesSwitchesLedAndPowersOff() {
        Activity a = open(null);
        assertEquals("Home NAS", text(R.id.device_name));
        phone.until(() -> text(R.id.sql_info).equals(a.getString(R.string.txt_device_sql_normal)));
        phone.click(R.id.modify_device_name);
        input("Den NAS");
        // The rename goes through the cloud, so the new name is polled for rather than asserted at
        // once.
        phone.until(() -> text(R.id.device_name).equals("Den NAS"));
        CompoundButton led = a.findViewById(R.id.btn_light_state);
        // The LED state arrives after loading; it must read as on before it is switched off.
        phone.until(led::isChecked);
        toggle(R.id.btn_light_state);
        // Switching the LED off asks for confirmation. After the answer, 1.5 s of running lets the
        // change apply before it is checked.
        phone.answerDialog();
        phone.runFor(1500);
        assertFalse(led.isChecked());
        phone.top().onBackPressed();
        phone.runUntil(MainActivity.class, 20000);
        // MainActivity must show the new name as well, not just the manage screen.
        phone.until(() -> text(R.id.tv_device_name).equals("Den NAS"));
        phone.clickItem(R.id.listview_tools, 1);
        phone.runUntil(DeviceManageActivity.class, 20000);
        phone.click(R.id.btn_device_power);
        // Power off needs confirmation; once it is answered, the app leaves the device and lands
        // on the device list.
        phone.answerDialog();
        assertNotNull(phone.runUntil(DeviceActivity.class, 30000));
    }

    /** A file put on the disk outside the API: the check offers a rebuild, then a reboot. */
    @Test
    public void databaseCheckAndRebuild() throws Exception {
        Activity a = open(null);
        // nanoTime keeps the name unique. The file is written directly into NAS1's user folder,
        // beside what the API has recorded.
        File outside = new File(Settings.load().get("device.NAS1.folder"), "home/10001/outside-" + System.nanoTime() + ".txt");
        Files.write(outside.toPath(), new byte[]{1});
        try {
            // The check notices the stray file and offers a rebuild, and confirming that offer
            // leads to the success dialog. The finally block deletes the file whatever the
            // outcome.
            phone.click(R.id.btn_sql_status);
            phone.until(() -> dialogTitle().equals(a.getString(R.string.tip_sql_error_info)));
            phone.answerDialog();
            phone.until(() -> dialogTitle().equals(a.getString(R.string.tip_sql_rebuild_success)));
        } finally {
            Files.delete(outside.toPath());
        }
    }

    /** The admin: typed confirmation -> NAS cleared, cloud unbound -> device list. */
    @Test
    public void adminUnbinds() {
        Activity a = open(null);
        phone.click(R.id.layout_unbind);
        // The typed confirmation is exactly the txt_i_want_to_unbind string.
        input(a.getString(R.string.txt_i_want_to_unbind));
        assertNotNull(phone.runUntil(DeviceActivity.class, 30000));
        assertFalse(servers.cloudState.isOwner(SN, 10001));
    }

    /** A member, and the admin-only rule: a member gets no reboot, rename or LED; leaving -> sign-in. */
    @Test
    public void memberHasNoAdminActionsAndLeaves() {
        Activity a = open("880002");
        // Each owner-only action gives the member the tips dialog instead, which is dismissed
        // before the next action is tried.
        phone.click(R.id.device_reboot);
        assertEquals(a.getString(R.string.tips), dialogTitle());
        phone.answerDialog();
        phone.click(R.id.modify_device_name);
        assertEquals(a.getString(R.string.tips), dialogTitle());
        phone.answerDialog();
        toggle(R.id.btn_light_state);
        assertEquals(a.getString(R.string.tips), dialogTitle());
        phone.answerDialog();
        // None of the blocked actions changed anything, so the name is still the original one.
        assertEquals("Home NAS", text(R.id.device_name));
        phone.click(R.id.layout_unbind);
        // For a member the same unbind flow means leaving: the app returns to sign-in, the
        // membership is gone and the owner keeps the NAS.
        input(a.getString(R.string.txt_i_want_to_unbind));
        assertNotNull(phone.runUntil(LoginActivity.class, 30000));
        assertFalse(servers.cloudState.isMember(SN, 10002));
        assertTrue(servers.cloudState.isOwner(SN, 10001));
    }

    /** Another client's QR code is scanned and, confirmed, its login permitted. */
    @Test
    public void authorizesAnotherLogin() throws Exception {
        Activity manage = open(null);
        // The code is set from the listener's callback, so an AtomicReference carries it out of
        // the anonymous class for phone.until to poll.
        AtomicReference<String> code = new AtomicReference<>();
        // Plays the other client, asking the cloud for a login code under a device name that this
        // phone then scans.
        OneServerAuthCodeAPI gen = new OneServerAuthCodeAPI("Living-room TV");
        gen.setGenCodeListener(new OneServerAuthCodeAPI.OnGenCodeListener() {
            public void onSuccess(String url, String c) { code.set(c); }
            public void onFailure(String url, int errCode, String msg) { }
            public void onStart(String url) { }
        });
        gen.genCode();
        phone.until(() -> code.get() != null);
        phone.click(R.id.btn_auth_permit);
        Activity capture = phone.runUntil(CaptureActivity.class, 20000);
        // With DeviceManageActivity as the caller, the scanner returns the code as a result
        // instead of starting a screen.
        shadowOf(capture).setCallingActivity(new ComponentName(manage, DeviceManageActivity.class));
        BitMatrix qr = new QRCodeWriter().encode(code.get(), BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240 * 3 / 2];
        // Fills the luminance plane of a 240 by 240 NV21 frame, indexed y*240+x. The chroma bytes
        // after the first 57600 stay 0.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) frame[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(240, 240);
        camera.setParameters(p);
        ((CaptureActivity) capture).onPreviewFrame(frame, camera);
        phone.until(capture::isFinishing);
        // The finished capture's result is handed back to the manage screen by hand, and the
        // screen then asks for confirmation in a tips dialog.
        phone.returnResult(manage, capture);
        phone.until(() -> dialogTitle().equals(manage.getString(R.string.tips)));
        phone.answerDialog();
        phone.until(() -> manage.getString(R.string.tip_auth_login_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Device info masks the SN, shows MAC and LAN IP, copy gives the SN whole; standby, wake -> Main. */
    @Test
    public void standbyAndDeviceInfo() {
        open(null);
        phone.click(R.id.device_info);
        Activity info = phone.runUntil(DeviceInfoActivity.class, 20000);
        // The first six characters of the serial are shown and the remaining six are masked.
        assertEquals("TV21A0******", text(R.id.tv_sn_info));
        assertEquals("02:00:00:00:00:01", text(R.id.tv_mac_info));
        // The LAN IP loads later than the other fields, so it is polled for.
        phone.until(() -> text(R.id.tv_ip_info).equals(Settings.load().get("device.NAS1.lan_ip")));
        phone.click(R.id.copy_sn);
        ClipboardManager clip = (ClipboardManager) info.getSystemService(Activity.CLIPBOARD_SERVICE);
        // The clipboard gets the whole serial, not the masked text.
        assertEquals(SN, clip.getPrimaryClip().getItemAt(0).getText().toString());
        info.onBackPressed();
        phone.runUntil(DeviceManageActivity.class, 20000);
        toggle(R.id.btn_standby_state);
        // Turning standby on opens StandbyActivity; tapping standby there wakes the device and
        // returns to MainActivity.
        assertNotNull(phone.runUntil(StandbyActivity.class, 30000));
        phone.click(R.id.standby);
        assertNotNull(phone.runUntil(MainActivity.class, 30000));
    }
}
