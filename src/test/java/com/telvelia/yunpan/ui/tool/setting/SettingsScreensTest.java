/*
 * Exercises the app's settings, the safe settings with fingerprint and gesture lock, and the lock
 * shown when the app starts. start restarts the app against a NAS version that shows the
 * hidden-files switch, then makes the system report fingerprint hardware, one enrolled finger and
 * a secure lock screen. The tests reach Settings through settings(), flip switches with press()
 * and draw patterns with draw(). They check the results in the session's UserSettings, in the
 * SharedPreferencesHelper keys "gesture" and "isFingerprintLogin", and in toasts and dialogs. The
 * gesture tests depend on order: a failed stroke is followed by a pause before the next one is
 * drawn.
 */
package com.telvelia.yunpan.ui.tool.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.LauncherActivity;
import com.telvelia.yunpan.ui.LoginActivity;
import com.telvelia.yunpan.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.PhoneTest;

/** App settings, safe settings with fingerprint and gesture, the lock at start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends PhoneTest {

    @Before
    public void start() {
        // A NAS new enough to show the hidden-files switch.
        restartWith("device.NAS1.verno=5010901");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        finger().setIsHardwareDetected(true);
        finger().setDefaultFingerprints(1);
    }

    /**
     * The shadow of the app's FingerprintManager; authenticationSucceeds on it reports success to
     * whichever callback the app has registered.
     */
    private static ShadowFingerprintManager finger() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /**
     * Signs in as the admin, opens the Mine tab and then item 2 of its tools list, the settings
     * screen.
     */
    private Activity settings() {
        phone.signIn();
        phone.click(R.id.layout_mine);
        phone.clickItem(R.id.listview_tools, 2);
        return phone.runUntil(SettingsActivity.class, 30000);
    }

    /**
     * The switch stays pressed only while it clicks, then is released, as a finger would do; one
     * second follows for the app to react.
     */
    private void press(int id) {
        Switch s = phone.top().findViewById(id);
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
        phone.runFor(1000);
    }

    /** Draws the gesture through these nodes (0-8, row by row) with one finger stroke. */
    private void draw(String nodes) {
        View v = phone.top().findViewById(R.id.view_gestureLockView);
        // The pattern is taken as a 3 × 3 grid of square cells, sized by the view's shorter side
        // and centred in the view.
        float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
        for (int i = 0; i < nodes.length(); i++) {
            int n = nodes.charAt(i) - '0';
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Node n lies in column n % 3 and row n / 3, at that cell's centre. Example: in a 300
            // × 400 view the cell is 100, the x offset 0 and the y offset 50, so node 5 (column 2,
            // row 1) gives x = 250 and y = 50 + 150 = 200.
            float x = (v.getWidth() - 3 * cell) / 2 + (n % 3 + 0.5f) * cell, y = (v.getHeight() - 3 * cell) / 2 + (n / 3 + 0.5f) * cell;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            // The stroke ends with ACTION_UP at the last node; a single node gets DOWN and then
            // UP.
            if (i == nodes.length() - 1) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Lets the view's verdict reach the screen before the caller checks it.
        phone.step();
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    @Test
    public void appSettingsThenLogout() throws Exception {
        // A 4096-byte file in Glide's photo cache makes the cache size non-zero, so clean_cache
        // has something to clear.
        File cached = new File(Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication()), "x.0");
        Files.write(cached.toPath(), new byte[4096]);
        // The folder that the download path picker is expected to list and choose.
        File films = new File(Environment.getExternalStorageDirectory(), "Films");
        films.mkdirs();
        Activity screen = settings();
        UserSettings us = LoginManage.getInstance().getLoginSession().getUserSettings();
        press(R.id.switch_download);
        // The stored preference is the opposite of the switch's checked state after the press.
        assertEquals(!((Switch) screen.findViewById(R.id.switch_download)).isChecked(), us.getIsTipTransferNotWifi());
        press(R.id.switch_show_hidden);
        assertTrue(us.getShowHiddenFiles());
        phone.click(R.id.file_upload_type);
        phone.clickDialogText(screen.getString(R.string.txt_upload_overwrite));
        // Choosing overwrite in the dialog stores upload type 1.
        assertEquals(1, (int) us.getUploadType());
        press(R.id.switch_onoff_user_experience); // agreed to at sign-in: now refused
        phone.answerDialog();
        phone.runFor(1500);
        assertEquals(screen.getString(R.string.camera_success_off), ShadowToast.getTextOfLatestToast());
        // The seeded cache file keeps the size above 0 MB until the cache is cleaned.
        assertNotEquals("0 MB", text(R.id.cache_size));
        phone.click(R.id.clean_cache);
        phone.answerDialog();
        phone.runFor(1500);
        assertEquals("0 MB", text(R.id.cache_size));
        phone.click(R.id.layout_set_download_path);
        // The picker opens inside some folder: its parent entry is tapped up to five times,
        // stopping as soon as a showing dialog lists "Films".
        for (int i = 0; i < 5 && !dialogShows("Films"); i++) phone.clickDialogText(screen.getString(R.string.local_parent_dir));
        phone.clickDialogText("Films");
        phone.answerDialog();
        // The screen then shows the full path of the chosen folder.
        assertEquals(films.getPath(), text(R.id.download_save_path));
        phone.click(R.id.layout_logout);
        phone.answerDialog();
        assertNotNull(phone.runUntil(LoginActivity.class, 30000));
    }

    /**
     * Only the latest dialog counts, and only while it still shows; its whole view tree is
     * searched.
     */
    private static boolean dialogShows(String s) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && withText(d.getWindow().getDecorView(), s);
    }

    private static boolean withText(View v, String s) {
        // The text must equal s exactly; contentEquals also compares styled CharSequence text.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (withText(((android.view.ViewGroup) v).getChildAt(i), s)) return true;
        }
        return false;
    }

    @Test
    public void fingerprintThenGestureCreateChangeAndForgot() {
        settings();
        phone.click(R.id.safe_setting);
        phone.runUntil(SafeSettingActivity.class, 30000);
        // Turning fingerprint login on asks for a finger; the shadow's success stores
        // isFingerprintLogin as true.
        press(R.id.switch_fingerprint);
        finger().authenticationSucceeds();
        phone.runFor(600);
        assertTrue(SharedPreferencesHelper.get("isFingerprintLogin", false));

        press(R.id.switch_gesture);
        phone.answerDialog();
        Activity create = phone.runUntil(GestureActivity.class, 30000);
        // The default is true, so only a stored false passes: turning the gesture on turned
        // fingerprint login off.
        assertFalse(SharedPreferencesHelper.get("isFingerprintLogin", true));
        // A four-node stroke is refused as too short; five nodes, drawn twice to confirm, are then
        // saved.
        draw("0125");
        assertEquals(create.getString(R.string.tip_gesture_point_less), text(R.id.tip_error_info));
        // Pauses before the next stroke, after the error tip has shown.
        phone.runFor(2000);
        draw("01258");
        draw("01258");
        phone.runUntil(SafeSettingActivity.class, 30000);
        assertEquals("01258", SharedPreferencesHelper.get("gesture", ""));

        phone.click(R.id.create_update_gesture);
        phone.runUntil(GestureActivity.class, 30000);
        // Changing the pattern first asks for the current one: a wrong stroke is refused, then the
        // old pattern and the new one twice save the change.
        draw("03678");
        assertEquals(create.getString(R.string.tip_input_gesture_error), text(R.id.tip_error_info));
        phone.runFor(2000);
        draw("01258");
        draw("03678");
        draw("03678");
        phone.runUntil(SafeSettingActivity.class, 30000);
        assertEquals("03678", SharedPreferencesHelper.get("gesture", ""));

        phone.click(R.id.create_update_gesture);
        phone.runUntil(GestureActivity.class, 30000);
        phone.click(R.id.tv_forget_gesture);
        phone.answerDialog();
        assertNotNull(phone.runUntil(LoginActivity.class, 30000));
        // The default "x" makes the check prove that an empty string is stored, not just that the
        // key is missing.
        assertEquals("", SharedPreferencesHelper.get("gesture", "x"));
    }

    @Test
    public void lockAtStartByGestureOrFingerprintFourTries() {
        phone.signIn();
        // A stored pattern makes the launcher show the gesture lock before Main.
        SharedPreferencesHelper.put("gesture", "01258");
        phone.launch(LauncherActivity.class, null);
        Activity lock = phone.runUntil(GestureLoginActivity.class, 30000);
        for (int i = 0; i < 4; i++) { // the fifth try, the last, is still checked
            draw("03678");
            assertEquals(lock.getString(R.string.tip_input_gesture_error), text(R.id.tip_error_info));
            phone.runFor(2000);
        }
        // The right pattern on the fifth try, the last one, still opens Main.
        draw("01258");
        assertNotNull(phone.runUntil(MainActivity.class, 30000));

        // Without a pattern but with fingerprint login on, the same lock screen asks for a finger;
        // 600 ms let it register before the shadow reports success.
        SharedPreferencesHelper.put("gesture", "");
        SharedPreferencesHelper.put("isFingerprintLogin", true);
        phone.launch(LauncherActivity.class, null);
        phone.runUntil(GestureLoginActivity.class, 30000);
        phone.runFor(600);
        finger().authenticationSucceeds();
        assertNotNull(phone.runUntil(MainActivity.class, 30000));

        SharedPreferencesHelper.put("isFingerprintLogin", false);
        SharedPreferencesHelper.put("gesture", "01258");
        phone.launch(LauncherActivity.class, null);
        phone.runUntil(GestureLoginActivity.class, 30000);
        // Five wrong strokes use up every try: a dialog with the five-errors text shows, and
        // confirming it leads to sign-in with the pattern cleared.
        for (int i = 0; i < 5; i++) {
            draw("03678");
            phone.runFor(1600);
        }
        assertTrue(dialogShows(lock.getString(R.string.tip_input_password_error_five)));
        phone.answerDialog();
        assertNotNull(phone.runUntil(LoginActivity.class, 30000));
        assertEquals("", SharedPreferencesHelper.get("gesture", "x"));
    }
}
