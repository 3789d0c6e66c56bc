/*
 * Robolectric tests for the hub screen reached after sign-in. Each test starts from the activity
 * returned by phone.signIn(), clicks tabs, grid tiles, list rows and title buttons, then checks
 * which activity comes on top and which intent extras it got. The reach and back helpers pair up:
 * reach asserts that the expected screen arrived, and back presses back on whatever is on top and
 * waits for MainActivity. That pairing is what lets the click, reach, back loops start every click
 * from the hub again. The fragment helper finds the Home and Mine fragments so their visibility
 * can be checked and their title buttons clicked.
 */
package com.telvelia.yunpan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.ui.cloud.CloudActivity;
import com.telvelia.yunpan.ui.cloud.HomeFragment;
import com.telvelia.yunpan.ui.tansfer.TransferActivity;
import com.telvelia.yunpan.ui.tansfer.offlineDownload.AddAriaTaskActivity;
import com.telvelia.yunpan.ui.tansfer.upload.UploadActivity;
import com.telvelia.yunpan.ui.tool.ToolsFragment;
import com.telvelia.yunpan.ui.cloud.SearchActivity;
import com.telvelia.yunpan.ui.device.DeviceActivity;
import com.telvelia.yunpan.ui.device.DeviceManageActivity;
import com.telvelia.yunpan.ui.download.DownloadActivity;
import com.telvelia.yunpan.ui.tool.WebViewActivity;
import com.telvelia.yunpan.ui.tool.app.AppListActivity;
import com.telvelia.yunpan.ui.tool.backup.BackupActivity;
import com.telvelia.yunpan.ui.tool.baidu.BaiduLoginActivity;
import com.telvelia.yunpan.ui.tool.camera.CameraListActivity;
import com.telvelia.yunpan.ui.tool.setting.SettingsActivity;
import com.telvelia.yunpan.ui.tool.update.UpdateAssistantActivity;
import com.telvelia.yunpan.ui.tool.user.UserManageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.PhoneHost;
import standin.PhoneTest;
import standin.Settings;

/** MainActivity: tabs and transfer icon, the "+" panel, the Home tiles and tools, the Mine rows. */
@RunWith(RobolectricTestRunner.class)
public class MainHubTest extends PhoneTest {
    /**
     * Set before every test from signIn; the fragment lookups, the back-key checks and the toast
     * text all go through it, while opened screens are reached through phone.top().
     */
    private Activity main;

    @Before
    public void start() {
        main = phone.signIn();
    }

    /**
     * Returns the first attached fragment of the given class, or null if there is none; callers
     * dereference the result at once, so a missing fragment fails with a NullPointerException, not
     * an assertion message.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Opens the screen and returns it once on top; the back key then returns to MainActivity. */
    private Activity reach(Class<? extends Activity> cls) {
        // The failure message names both the expected class and what phone.top() shows instead, so
        // a run that stops on the wrong screen says where it is.
        Activity a = phone.runUntil(cls, 10000);
        assertNotNull(cls.getSimpleName() + " not reached, at " + phone.top(), a);
        return a;
    }

    private void back() {
        // Back goes to the top screen, not to main, so it closes whatever reach opened; waiting
        // for MainActivity makes the next click in a loop land on the hub.
        phone.top().onBackPressed();
        phone.runUntil(MainActivity.class, 5000);
    }

    /** Home / Mine tabs, the transfer icon of the Mine tab, double back moves the app away. */
    @Test
    public void tabsAndTransferIcon() {
        // Switching tabs hides one fragment and shows the other; both stay attached, which is why
        // fragment() can find the hidden one too.
        phone.click(R.id.layout_mine);
        assertTrue(fragment(ToolsFragment.class).isVisible() && fragment(HomeFragment.class).isHidden());
        fragment(ToolsFragment.class).getView().findViewById(R.id.ibtn_title_right).performClick();
        reach(TransferActivity.class);
        back();
        phone.click(R.id.layout_home);
        assertTrue(fragment(HomeFragment.class).isVisible() && fragment(ToolsFragment.class).isHidden());
        // The first back press only shows the press-again toast and keeps the task in front; the
        // assertFalse between the two presses checks that first press on its own.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(org.robolectric.Shadows.shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(org.robolectric.Shadows.shadowOf(main).isTaskMovedToBack());
    }

    /** The "+" panel shows the free space; upload types, new folder in "/", offline download. */
    @Test
    public void addPanel() {
        // The pause lets the panel fill in the free-space text before it is read.
        phone.click(R.id.ib_add);
        phone.runFor(1000);
        TextView space = main.findViewById(R.id.tv_user_space);
        assertTrue(space.getText().toString(), space.getText().toString().startsWith(main.getString(R.string.upload_user_space)));
        // Grid position 0 of the panel is the picture upload, passed to UploadActivity as
        // LocalFileType.PICTURE in the "fileType" extra.
        phone.clickItem(R.id.gridview, 0);
        assertEquals(LocalFileType.PICTURE, reach(UploadActivity.class).getIntent().getSerializableExtra("fileType"));
        back();
        // The panel is opened again before each grid click, because the previous click left the
        // hub for another screen.
        phone.click(R.id.ib_add);
        phone.clickItem(R.id.gridview, 5);
        reach(AddAriaTaskActivity.class);
        back();
        phone.click(R.id.ib_add);
        // Position 4 opens the new-folder dialog, whose first EditText takes the name before the
        // dialog is answered.
        phone.clickItem(R.id.gridview, 4);
        Dialog d = ShadowDialog.getLatestDialog();
        // The nanoTime suffix keeps the name unique, so the directory check cannot pass on a
        // folder left by an earlier run.
        String name = "folder-" + System.nanoTime();
        PhoneHost.find(d.getWindow().getDecorView(), EditText.class).setText(name);
        phone.answerDialog();
        phone.runFor(1500);
        // The new folder is looked for under home/10001 in the NAS folder given by the
        // device.NAS1.folder setting.
        assertTrue(new File(Settings.load().get("device.NAS1.folder"), "home/10001/" + name).isDirectory());
    }

    /** The Home tiles open their lists (My download: the phone's download folder). */
    @Test
    public void homeTiles() {
        // Each row holds a grid id, a position and the OneOSFileType expected in the "type" extra;
        // second-grid position 5 is left out because it opens DownloadActivity instead.
        Object[][] tiles = {{R.id.first_list_gridview, 0, OneOSFileType.PRIVATE}, {R.id.first_list_gridview, 1, OneOSFileType.PUBLIC},
                {R.id.second_list_gridview, 0, OneOSFileType.PICTURE}, {R.id.second_list_gridview, 1, OneOSFileType.VIDEO},
                {R.id.second_list_gridview, 2, OneOSFileType.AUDIO}, {R.id.second_list_gridview, 3, OneOSFileType.DOC},
                {R.id.second_list_gridview, 4, OneOSFileType.ARIADOWNLOAD}, {R.id.second_list_gridview, 6, OneOSFileType.RECYCLE},
                {R.id.second_list_gridview, 7, OneOSFileType.RECENT}, {R.id.third_list_gridview, 3, OneOSFileType.USB}};
        for (Object[] t : tiles) {
            phone.clickItem((Integer) t[0], (Integer) t[1]);
            assertEquals(t[2], reach(CloudActivity.class).getIntent().getSerializableExtra("type"));
            back();
        }
        // My download is checked last and without back, since the test ends on that screen.
        phone.clickItem(R.id.second_list_gridview, 5);
        reach(DownloadActivity.class);
    }

    /** The storage permission asked on (re)start, denied: the dialog leads to the app's settings. */
    @Test
    public void storageDeniedLeadsToAppSettings() {
        phone.grantAsked(); // the ask of the first start (or of an earlier test) ends
        // Permissions are denied on the application's shadow, so the ask made when the hub comes
        // back from SearchActivity is the one that denyAsked answers.
        org.robolectric.Shadows.shadowOf(main.getApplication()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        phone.click(R.id.search_edit);
        reach(SearchActivity.class);
        back();
        phone.denyAsked();
        // The dialog's confirming answer must open the app-details settings action.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.answerDialogOpening().getAction());
    }

    /** The Home tools: backup, cameras, Baidu (admin; not bound yet: Baidu sign-in), more apps. */
    @Test
    public void homeTools() {
        // Each pair gives a third-grid position and the screen it opens; position 3 (USB) opens
        // CloudActivity and is covered in homeTiles.
        Object[][] tools = {{0, BackupActivity.class}, {1, CameraListActivity.class}, {2, BaiduLoginActivity.class}, {4, AppListActivity.class}};
        for (Object[] t : tools) {
            phone.clickItem(R.id.third_list_gridview, (Integer) t[0]);
            // The class comes out of an Object array, so an unchecked cast is needed; the
            // suppression is limited to this one variable.
            @SuppressWarnings("unchecked") Class<? extends Activity> cls = (Class<? extends Activity>) t[1];
            reach(cls);
            back();
        }
    }

    /** Search box, "change device" (device list in change mode), the Home transfer icon. */
    @Test
    public void homeSearchChangeDeviceTransfers() {
        phone.click(R.id.search_edit);
        reach(SearchActivity.class);
        back();
        // On the Home fragment the title's right button opens transfers, and the txt_title_back
        // view opens the device list.
        fragment(HomeFragment.class).getView().findViewById(R.id.ibtn_title_right).performClick();
        reach(TransferActivity.class);
        back();
        fragment(HomeFragment.class).getView().findViewById(R.id.txt_title_back).performClick();
        // The extra defaults to false, so the assertion also fails if the extra is missing.
        assertTrue(reach(DeviceActivity.class).getIntent().getBooleanExtra("isChangeDevice", false));
    }

    /** The Mine tab shows nickname, device name and storage; its rows open their screens. */
    @Test
    public void mineTab() {
        phone.click(R.id.layout_mine);
        // The pause lets the Mine tab load nickname, device name and storage before they are read.
        phone.runFor(2000);
        View tools = fragment(ToolsFragment.class).getView();
        assertEquals("Lin", ((TextView) tools.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Home NAS", ((TextView) tools.findViewById(R.id.tv_device_name)).getText().toString());
        // Only the " / " separator of the used / total text is checked, not the figures.
        assertTrue(((TextView) tools.findViewById(R.id.space_text)).getText().toString().contains(" / "));
        // The order matches listview_tools positions 0 to 4.
        Class<?>[] rows = {UserManageActivity.class, DeviceManageActivity.class, SettingsActivity.class,
                UpdateAssistantActivity.class, WebViewActivity.class};
        for (int i = 0; i < rows.length; i++) {
            phone.clickItem(R.id.listview_tools, i);
            @SuppressWarnings("unchecked") Class<? extends Activity> cls = (Class<? extends Activity>) rows[i];
            reach(cls);
            back();
        }
    }
}
