/*
 * Robolectric test for the newer Baidu file-list screen, whose copies to the NAS run as tasks on
 * the NAS itself. The test binds, revokes the tokens so that reopening must re-authorize, then
 * copies a folder through the bottom bar and a file through the FAB's download screen. It then
 * creates a Baidu folder holding a slow and a doomed file, copies both and manages their tasks
 * with the shared BaiduGateTest.manageTasks. The helpers act on whatever activity is on top, so
 * each must be called while the expected screen is showing.
 */
package com.telvelia.yunpan.ui.tool.baidutrans;

import static com.telvelia.yunpan.ui.tool.baidu.BaiduPanTest.copies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.RecyclerViewAdapter.BaiduFileListAdapter;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.ui.tool.baidu.BaiduGateTest;
import com.telvelia.yunpan.ui.tool.baidu.DownloadToDeviceActivity;
import com.telvelia.yunpan.ui.tool.baidu.OauthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import standin.PhoneHost;
import standin.PhoneTest;
import standin.Settings;

/** The newer Baidu screens (firmware 5010601 on): copies to the NAS run as NAS tasks. */
@RunWith(RobolectricTestRunner.class)
public class BaiduFileListTest extends PhoneTest {
    private RecyclerView list() {
        return phone.top().findViewById(R.id.recycler_view);
    }

    /**
     * Opens the FAB and clicks the type-grid item at that index; below, 1 opens the
     * download-to-NAS screen and 2 the new-folder dialog.
     */
    private void fab(int item) {
        phone.click(R.id.fab_upload);
        PhoneHost.find(phone.top().findViewById(R.id.type_view), GridView.class).performItemClick(null, item, item);
    }

    /** Copies the selection into the NAS's first folder (bottom bar). */
    private void paste() {
        // The bottom bar opens a popup whose first list entry is the NAS's first folder.
        phone.click(R.id.layout_upload);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ListView) pop.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        phone.until(() -> pop.findViewById(R.id.btn_paste).isEnabled()); // the folder's listing has arrived
        pop.findViewById(R.id.btn_paste).performClick();
    }

    /** Re-authorize an ended token; browse; a folder to the NAS (bottom bar), FAB to NAS and new folder; NAS tasks, tabs. */
    @Test
    public void copyToNasByDeviceTasks() throws Exception {
        phone.signIn();
        BaiduGateTest.bind(phone);
        phone.top().finish();
        assertNotNull(phone.runUntil(MainActivity.class, 20000));
        // Ends the tokens on the server, so the next visit to the file list hits an ended token.
        servers.cloudState.baidu().revokeTokens();
        phone.clickItem(R.id.third_list_gridview, 2);
        Activity files = phone.runUntil(BaiduFileListActivity.class, 20000);
        // Each pass is true only once OauthActivity is on top; otherwise it answers any open
        // dialog, and the && false keeps the wait going, confirming the re-authorize prompt.
        phone.until(() -> phone.top() instanceof OauthActivity || phone.answerDialog() && false);
        Activity oauth = phone.top();
        WebView web = oauth.findViewById(R.id.web_view);
        // Fetches the OAuth page without following redirects and hands its Location header to the
        // web view client, the same steps bind uses.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        // Delivers the OAuth screen's result to the file list, which then loads the three
        // top-level entries.
        phone.returnResult(files, oauth);
        phone.until(() -> list().getAdapter().getItemCount() == 3);
        assertEquals("Pictures", ((BaiduFileListAdapter) list().getAdapter()).getItem(1).getFilename());
        assertEquals("lin_pan", ((TextView) phone.top().findViewById(R.id.user_name)).getText().toString());

        // Selects Pictures and pastes it; the wait ends once sky.png appears exactly once under
        // the NAS home.
        list().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        paste();
        File nas = new File(Settings.load().get("device.NAS1.folder"), "home");
        phone.until(() -> copies(nas, "sky.png") == 1);

        fab(1);
        assertNotNull(phone.runUntil(DownloadToDeviceActivity.class, 20000));
        phone.until(() -> list().getAdapter().getItemCount() > 0);
        // In the download screen the first entry is selected and sent; welcome.txt then appears
        // once on the NAS.
        list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        phone.click(R.id.btn_upload);
        phone.until(() -> copies(nas, "welcome.txt") == 1);

        assertNotNull(phone.runUntil(BaiduFileListActivity.class, 20000));
        fab(2);
        // Names the new Baidu folder "Films" in the dialog's text field.
        PhoneHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Films");
        phone.answerDialog();
        File films = new File(Settings.load().get("baidu.account.BD1.folder"), "Films");
        phone.until(films::isDirectory);
        // Same sparse 200 MiB file as the older-screen test, so its task is still running when
        // tasks are managed.
        try (RandomAccessFile f = new RandomAccessFile(new File(films, "big.bin"), "rw")) {
            f.setLength(200 << 20);
        }
        File gone = new File(films, "gone.txt");
        Files.write(gone.toPath(), new byte[1]);
        phone.until(() -> list().getAdapter().getItemCount() == 4);
        // Position 1 opens a folder whose listing then holds two entries, big.bin and gone.txt.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        phone.until(() -> list().getAdapter().getItemCount() == 2);
        list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        paste();
        // endsWith, because the earlier copy's tasks stay ahead in the list; false selects the
        // NAS's own tasks instead of cloud ones.
        phone.until(() -> servers.nas.get(0).baiduTasks(2, false).endsWith("big.bin:1 gone.txt:0"));
        assertTrue(gone.delete());

        phone.click(R.id.ibtn_title_right);
        assertNotNull(phone.runUntil(BDTransByDeviceActivity.class, 20000));
        // Pictures is the task manageTasks expects to complete and then clears.
        BaiduGateTest.manageTasks(phone, servers.nas.get(0), false, "Pictures");
        phone.click(R.id.nav_upload_baidu);
        phone.click(R.id.nav_offline_download);
        phone.runFor(3000);
        // Tapping the other two tabs must leave BDTransByDeviceActivity on top.
        assertEquals(BDTransByDeviceActivity.class, phone.top().getClass());
    }
}
