/*
 * Uses PhoneTest's simulated phone to restart with extra settings and sign in, then checks whether
 * the firmware dialog appears and whether an old NAS version stops the sign-in.
 */
package com.telvelia.yunpan.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.device.DeviceActivity;
import com.telvelia.yunpan.ui.tool.update.SysUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PhoneTest;

/** The firmware offer and the device rules: the offer 1.5 s after start (admin only); too old a NAS refused (5002). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareOfferTest extends PhoneTest {
    private Dialog offer() {
        // Running 2500 ms passes the 1.5 s delay. Only a showing dialog that has the version view
        // counts as the offer, so other dialogs give null.
        phone.runFor(2500);
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.txt_ver) != null ? d : null;
    }

    /**
     * Settings lines joined by newlines, handed to restartWith.
     */
    private static final String FIRMWARE = "firmware.verno=5020001\nfirmware.url=https://api.vendor.example/firmware/fw.bin\nfirmware.size=2048"
            + "\nfirmware.time=2026-12-01\nfirmware.log=Faster";

    @Test
    public void adminIsOfferedTheFirmware() {
        restartWith(FIRMWARE);
        phone.signIn();
        Dialog d = offer();
        assertTrue(((TextView) d.findViewById(R.id.txt_ver)).getText().toString().contains("5.2.0"));
        // The right button must open SysUpdateActivity within 5 s.
        d.findViewById(R.id.btn_dialog_right).performClick();
        assertNotNull(phone.runUntil(SysUpdateActivity.class, 5000));
    }

    @Test
    public void memberIsNotOffered() {
        restartWith(FIRMWARE);
        phone.signIn("880002");
        // The sign-in uses another account, for whom no offer may appear.
        assertNull(offer());
    }

    @Test
    public void tooOldNasIsRefused() {
        restartWith("device.NAS1.verno=3090000");
        try {
            // signIn throws IllegalStateException when it doesn't reach its usual end; catching it
            // lets the assertions check where it stopped.
            phone.signIn();
        } catch (IllegalStateException expected) {
            // the sign-in stops on the device list
        }
        assertTrue(phone.top() instanceof DeviceActivity);
        // The toast text doubles as the assertion message, so a failure shows what was displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("5002"));
    }
}
