/*
 * Follows the admin through the update screens against a server that restartWith configures with a
 * firmware offer. After sign-in, the firmware offer dialog is dismissed; the update assistant then
 * reports the app as current and the device as having a new version. The device screen is opened
 * twice, the first time with a login more than a day old, and then the install is confirmed. It
 * ends on the device screen with an upgrade entry in the cloud's operation logs and the user
 * signed out. text reads a TextView; shows steps the phone until that text matches.
 */
package com.telvelia.yunpan.ui.tool.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.device.DeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PhoneHost;
import standin.PhoneTest;

/** Update assistant, app version on the offline Bugly Beta, firmware install by the admin. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest extends PhoneTest {
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the app run until the view shows the text (or 30 s pass), then checks it. */
    private void shows(PhoneHost phone, Activity a, int id, String want) {
        // Polls with phone.step against the wall clock for up to 30 s, then asserts, so a mismatch
        // fails with both texts shown.
        for (long end = System.currentTimeMillis() + 30000; !want.equals(text(a, id)) && System.currentTimeMillis() < end; ) phone.step();
        assertEquals(want, text(a, id));
    }

    /** The firmware offer that MainActivity shows the admin after the start. */
    private static Dialog offer() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a left button counts; otherwise null, so the caller keeps
        // stepping.
        return d != null && d.isShowing() && d.findViewById(R.id.btn_dialog_left) != null ? d : null;
    }

    @Test
    public void assistantAppVersionAndFirmwareInstall() {
        restartWith("firmware.verno=5020001\nfirmware.url=https://api.vendor.example/firmware/fw.bin"
                + "\nfirmware.size=2048\nfirmware.time=2026-12-01\nfirmware.log=Faster");
        phone.signIn();
        for (long end = System.currentTimeMillis() + 20000; offer() == null && System.currentTimeMillis() < end; ) phone.step();
        // The left button closes the offer so that the taps on the Mine tab below reach the
        // screen.
        offer().findViewById(R.id.btn_dialog_left).performClick();
        phone.click(R.id.layout_mine);
        // Item 3 of the tools list opens the update assistant.
        phone.clickItem(R.id.listview_tools, 3);
        Activity assistant = phone.runUntil(UpdateAssistantActivity.class, 20000);
        shows(phone, assistant, R.id.device_version_info, assistant.getString(R.string.txt_app_ver_have_new));
        assertEquals(assistant.getString(R.string.txt_app_ver_is_new), text(assistant, R.id.app_ver));

        phone.click(R.id.layout_app_ver);
        Activity app = phone.runUntil(AppUpdateActivity.class, 30000);
        assertEquals(app.getString(R.string.txt_new_version), text(app, R.id.version_info));
        app.finish();
        phone.runUntil(UpdateAssistantActivity.class, 30000);

        // a day after sign-in: the screen renews the token first, then reads the session
        LoginManage.getInstance().getOneServerUserInfo().setLoginAt(System.currentTimeMillis() / 1000 - 24 * 60 * 60 - 1);
        phone.click(R.id.layout_device_version);
        // Even after renewing the token, the device screen shows the device's current version.
        shows(phone, phone.runUntil(SysUpdateActivity.class, 30000), R.id.tv_now_verion, "V5.1.6");
        phone.top().finish();
        phone.runUntil(UpdateAssistantActivity.class, 30000);

        phone.click(R.id.layout_device_version);
        Activity sys = phone.runUntil(SysUpdateActivity.class, 30000);
        shows(phone, sys, R.id.tv_now_verion, "V5.1.6");
        shows(phone, sys, R.id.tv_new_version, sys.getString(R.string.txt_app_ver_have_new) + ", " + sys.getString(R.string.txt_app_go_upgrade));
        phone.click(R.id.tv_new_version);
        // Confirms the install; the screen then reports success, and the second dialog is answered
        // too.
        phone.answerDialog();
        shows(phone, sys, R.id.tv_new_version, sys.getString(R.string.tip_update_succ));
        phone.answerDialog();
        assertNotNull(phone.runUntil(DeviceActivity.class, 60000));
        // The logs are the assertion's message, so a failure shows every entry.
        assertTrue(servers.cloudState.operationLogs().toString(), servers.cloudState.operationLogs().toString().contains("upgrade_device"));
        assertFalse(LoginManage.getInstance().isLogin());
    }
}
