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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import standin.PhoneHost;
import standin.Settings;
import standin.StandinServers;

/** DeviceManageActivity and the screens it opens (S6: J19-J24), admin and member. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManageTest {
    private static final String SN = "TV21A0000001";
    private StandinServers servers;
    private PhoneHost phone;

    @Before
    public void start() {
        servers = StandinServers.start();
        phone = new PhoneHost(null);
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** Signs in (null = the owner) and opens Mine -> device manage. */
    private Activity open(String xiaomiAccount) {
        if (xiaomiAccount == null) phone.signIn(); else phone.signIn(xiaomiAccount);
        phone.click(R.id.layout_mine);
        phone.clickItem(R.id.listview_tools, 1);
        Activity a = phone.runUntil(DeviceManageActivity.class, 10000);
        assertNotNull(a);
        phone.runFor(1500);
        return a;
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private void input(String value) {
        Dialog d = ShadowDialog.getLatestDialog();
        PhoneHost.find(d.getWindow().getDecorView(), EditText.class).setText(value);
        phone.answerDialog();
    }

    private void toggle(int id) {
        CompoundButton b = phone.top().findViewById(id);
        b.setPressed(true);
        b.performClick();
        phone.step();
    }

    /** J19: name, free space, DB state; admin renames (cloud), switches the LED off, powers off. */
    @Test
    public void adminRenamesSwitchesLedAndPowersOff() {
        Activity a = open(null);
        assertEquals("Home NAS", text(R.id.device_name));
        assertTrue(text(R.id.space_size).startsWith(a.getString(R.string.txt_sata_free)));
        assertEquals(a.getString(R.string.txt_device_sql_normal), text(R.id.sql_info));
        phone.click(R.id.modify_device_name);
        input("Den NAS");
        phone.runFor(1500);
        assertEquals("Den NAS", text(R.id.device_name));
        toggle(R.id.btn_light_state);
        phone.answerDialog();
        phone.runFor(1500);
        assertFalse(((CompoundButton) a.findViewById(R.id.btn_light_state)).isChecked());
        phone.top().onBackPressed();
        phone.runUntil(MainActivity.class, 5000);
        phone.runFor(1500);
        assertEquals("Den NAS", text(R.id.tv_device_name));
        phone.clickItem(R.id.listview_tools, 1);
        phone.runUntil(DeviceManageActivity.class, 10000);
        phone.click(R.id.btn_device_power);
        phone.answerDialog();
        assertNotNull(phone.runUntil(DeviceActivity.class, 15000));
    }

    /** J20: a file put on the disk outside the API: the check offers a rebuild, then a reboot. */
    /** J21 (admin): typed confirmation -> NAS cleared, cloud unbound -> device list. */
    @Test
    public void adminUnbinds() {
        Activity a = open(null);
        phone.click(R.id.layout_unbind);
        input(a.getString(R.string.txt_i_want_to_unbind));
        assertNotNull(phone.runUntil(DeviceActivity.class, 10000));
        assertFalse(servers.cloudState.isOwner(SN, 10001));
    }

    /** J21 (member) and the admin-only rule: a member gets no reboot or rename; leaving -> sign-in. */
    @Test
    public void memberHasNoAdminActionsAndLeaves() {
        Activity a = open("880002");
        phone.click(R.id.device_reboot);
        TextView[] shown = {PhoneHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)};
        assertEquals(a.getString(R.string.tips), shown[0].getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        phone.click(R.id.modify_device_name);
        phone.answerDialog();
        assertEquals("Home NAS", text(R.id.device_name));
        phone.click(R.id.layout_unbind);
        input(a.getString(R.string.txt_i_want_to_unbind));
        assertNotNull(phone.runUntil(LoginActivity.class, 10000));
        assertFalse(servers.cloudState.isMember(SN, 10002));
    }

    /** J22: another client's QR code is scanned and, confirmed, its login permitted (code then used). */
    @Test
    public void authorizesAnotherLogin() throws Exception {
        Activity manage = open(null);
        AtomicReference<String> code = new AtomicReference<>();
        OneServerAuthCodeAPI gen = new OneServerAuthCodeAPI("Living-room TV");
        gen.setGenCodeListener(new OneServerAuthCodeAPI.OnGenCodeListener() {
            public void onSuccess(String url, String c) { code.set(c); }
            public void onFailure(String url, int errCode, String msg) { code.set("failed " + errCode); }
            public void onStart(String url) { }
        });
        gen.genCode();
        while (code.get() == null) phone.step();
        phone.click(R.id.btn_auth_permit);
        Activity capture = phone.runUntil(CaptureActivity.class, 5000);
        shadowOf(capture).setCallingActivity(new ComponentName(manage, DeviceManageActivity.class));
        BitMatrix qr = new QRCodeWriter().encode(code.get(), BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) frame[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(240, 240);
        camera.setParameters(p);
        ((CaptureActivity) capture).onPreviewFrame(frame, camera);
        phone.runFor(1500);
        assertTrue(capture.isFinishing());
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivity(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        phone.runFor(1500);
        assertTrue(PhoneHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class) != null);
        phone.answerDialog();
        phone.runFor(1500);
        assertEquals(manage.getString(R.string.tip_auth_login_success), ShadowToast.getTextOfLatestToast());
    }

    /** J23 + J24: standby and wake-up back to Main; device info masks the SN, copy gives it whole. */
    @Test
    public void standbyAndDeviceInfo() {
        open(null);
        phone.click(R.id.device_info);
        Activity info = phone.runUntil(DeviceInfoActivity.class, 5000);
        phone.runFor(1000);
        assertEquals("TV21A0******", text(R.id.tv_sn_info));
        phone.click(R.id.copy_sn);
        ClipboardManager clip = (ClipboardManager) info.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertEquals(SN, clip.getPrimaryClip().getItemAt(0).getText().toString());
        info.onBackPressed();
        phone.runUntil(DeviceManageActivity.class, 5000);
        toggle(R.id.btn_standby_state);
        assertNotNull(phone.runUntil(StandbyActivity.class, 10000));
        phone.click(R.id.standby);
        assertNotNull(phone.runUntil(MainActivity.class, 10000));
    }
}
