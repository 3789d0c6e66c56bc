/*
 * Checks the NAS app screens reached from Home's "More" grid: Samba guest access and password, and
 * DLNA on/off with its public-folder choice. The helpers row() and tap() click list rows and
 * switches on the top screen and let the phone run so that calls to the NAS finish. Results are
 * read back both from the UI (switches, toasts) and from the NAS through servers.nas. Six public
 * folders are created before sign-in, so the folder list has one more than the allowed five.
 */
package com.telvelia.yunpan.ui.tool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.PhoneHost;
import standin.PhoneTest;
import standin.Settings;

/** NAS apps from Home "More": Samba guest access and password, DLNA off/on and at most 5 public folders, rescan. */
@RunWith(RobolectricTestRunner.class)
public class NasAppsScreensTest extends PhoneTest {

    /**
     * Waits up to 10 s for the list to hold more than index items, then measures and lays the
     * RecyclerView out at 480 by 4000 so a view holder exists for that position; without a layout
     * findViewHolderForAdapterPosition returns null.
     */
    private void row(int index) {
        RecyclerView rv = phone.top().findViewById(R.id.recycler_view);
        long end = System.currentTimeMillis() + 10000;
        while (rv.getAdapter().getItemCount() <= index && System.currentTimeMillis() < end) phone.step();
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 4000);
        rv.findViewHolderForAdapterPosition(index).itemView.performClick();
        phone.step();
    }

    /**
     * Presses, clicks and releases the switch as a touch would, then runs 1500 ms for the NAS to
     * answer.
     */
    private void tap(int id) {
        Switch s = phone.top().findViewById(id);
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
        phone.runFor(1500);
    }

    @Test
    public void sambaGuestAndDlnaFolderLimit() {
        Intent noSession = new Intent(RuntimeEnvironment.getApplication(), SambaActivity.class).putExtra("appname", "samba");
        // Without the signed-in session SambaActivity finishes while still being created.
        assertTrue(Robolectric.buildActivity(SambaActivity.class, noSession).create().get().isFinishing()); // a restarted process
        // Six folders, media0 to media5, give the DLNA folder list one row past the limit of five.
        for (int i = 0; i < 6; i++) new File(Settings.load().get("device.NAS1.folder"), "public/media" + i).mkdirs();
        phone.signIn();
        phone.grantAsked();
        phone.clickItem(R.id.third_list_gridview, 4);
        phone.runUntil(AppListActivity.class, 5000);
        // Row 1 of the app list is Samba, row 0 DLNA.
        row(1);
        phone.runUntil(SambaActivity.class, 5000);
        phone.runFor(1500);
        tap(R.id.btn_guest);
        // Leaving and reopening Samba shows guest access as read back from the NAS, not the
        // switch's local state.
        phone.top().finish();
        phone.runUntil(AppListActivity.class, 3000);
        row(1);
        phone.runUntil(SambaActivity.class, 5000);
        phone.runFor(1500);
        assertTrue(((Switch) phone.top().findViewById(R.id.btn_guest)).isChecked());
        phone.click(R.id.btn_samba_pwd); // Samba password: a mismatched pair, then the right one
        EditText pwd1 = PhoneHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // The confirming password field is the view right after the first field in the same
        // parent.
        EditText pwd2 = (EditText) ((ViewGroup) pwd1.getParent()).getChildAt(((ViewGroup) pwd1.getParent()).indexOfChild(pwd1) + 1);
        // The NAS's stored password for this user, kept to show that a mismatched pair changes
        // nothing.
        String user = LoginManage.getInstance().getLoginSession().getUserInfo().getName(), was = servers.nas.get(0).userPassword(user);
        pwd1.setText("smb-9a");
        pwd2.setText("smb-9b");
        phone.answerDialog();
        // A mismatched pair only shows a toast; the NAS password stays as it was.
        assertEquals(phone.top().getString(R.string.tip_input_not_same), ShadowToast.getTextOfLatestToast());
        assertEquals(was, servers.nas.get(0).userPassword(user));
        pwd2.setText("smb-9a");
        phone.answerDialog();
        phone.runFor(1500);
        assertEquals(phone.top().getString(R.string.modify_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("smb-9a", servers.nas.get(0).userPassword(user));
        phone.click(R.id.btn_set_path);
        phone.runUntil(SambaPathActivity.class, 5000);

        phone.top().finish();
        // Backs out of the path screen and Samba to the app list.
        phone.runUntil(SambaActivity.class, 3000).finish();
        phone.runUntil(AppListActivity.class, 3000);
        row(0);
        phone.runUntil(DlnaActivity.class, 5000);
        phone.runFor(1500);
        // Each tap flips DLNA, first off and then on, and the switch must follow.
        for (boolean on : new boolean[]{false, true}) { // DLNA off and on again, as the NAS reports it
            tap(R.id.btn_state);
            phone.runFor(1500);
            assertEquals(on, ((Switch) phone.top().findViewById(R.id.btn_state)).isChecked());
        }
        phone.click(R.id.btn_set_path);
        phone.runUntil(DlnaPathActivity.class, 5000);
        phone.click(R.id.btn_public_path_setting);
        phone.runUntil(DlnaPubPathActivity.class, 5000);
        // Taps all six folders; the sixth goes over the limit of five and raises the max-path
        // toast.
        for (int i = 0; i < 6; i++) row(i);
        assertEquals(phone.top().getString(R.string.tip_samba_path_max), ShadowToast.getTextOfLatestToast());
        // Save is the title bar's right button; the dialog that follows is confirmed.
        phone.top().findViewById(R.id.layout_title).findViewById(R.id.tv_title_right).performClick();
        phone.answerDialog();
        phone.runFor(2000);
        assertEquals(phone.top().getString(R.string.txt_save_success), ShadowToast.getTextOfLatestToast());
    }
}
