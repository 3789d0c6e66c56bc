package com.telvelia.yunpan.ui.tool.baidu;

import static com.telvelia.yunpan.ui.tool.baidu.BaiduGateTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.RecyclerViewAdapter.BaiduFileListAdapter;
import com.telvelia.yunpan.model.RecyclerViewAdapter.OnsOSFileListAdapter;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import standin.PhoneHost;
import standin.PhoneTest;
import standin.Settings;
import standin.baidu.BaiduPan;

/** The older Baidu screens (the bind opens them): browse, copy both ways, tasks, account. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPanTest extends PhoneTest {

    /**
     * Runs before each test, so every test starts signed in and bound, on BaiduPanActivity.
     */
    @Before
    public void start() throws Exception {
        phone.signIn();
        BaiduGateTest.bind(phone);
    }

    /**
     * Joins the filenames of all adapter items, laid out or not, with single spaces; three folders
     * give "Documents Pictures Torrents", and an empty list gives "".
     */
    private String names() {
        BaiduFileListAdapter a = (BaiduFileListAdapter) ((RecyclerView) phone.top().findViewById(R.id.recycler_view)).getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getItemCount(); i++) b.append(a.getItem(i).getFilename()).append(' ');
        return b.toString().trim();
    }

    private String name() {
        return ((TextView) phone.top().findViewById(R.id.user_name)).getText().toString();
    }

    /**
     * The holder is null for a position not laid out yet, so callers first wait for names() to
     * match.
     */
    private View row(int i) {
        return ((RecyclerView) phone.top().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Browse, copy files to the NAS by cloud tasks (big.bin slow, gone.txt's file removed), manage the tasks. */
    @Test
    public void browseCopyToNasAndManageTasks() throws Exception {
        File docs = new File(Settings.load().get("baidu.account.BD1.folder"), "Documents"), gone = new File(docs, "gone.txt");
        try (RandomAccessFile f = new RandomAccessFile(new File(docs, "big.bin"), "rw")) {
            // 200 << 20 is 200 × 1,048,576 = 209,715,200 bytes, set by length alone without
            // writing data, so the copy of big.bin is slow.
            f.setLength(200 << 20);
        }
        // A one-byte file whose Baidu copy is removed once its task exists.
        Files.write(gone.toPath(), new byte[1]);
        phone.until(() -> names().equals("Documents Pictures Torrents"));
        assertEquals("lin_pan", name());
        // Row 0 is Documents, which then lists big.bin, gone.txt and welcome.txt.
        row(0).performClick();
        phone.until(() -> names().equals("big.bin gone.txt welcome.txt"));
        // The long-press selects big.bin; the next two clicks add the other two files to the
        // selection.
        row(0).performLongClick();
        row(1).performClick();
        row(2).performClick();
        phone.click(R.id.layout_upload);
        // The bottom bar opens a popup; its first list entry is the NAS folder to paste into.
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ListView) pop.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        phone.until(() -> pop.findViewById(R.id.btn_paste).isEnabled()); // the folder's listing has arrived
        pop.findViewById(R.id.btn_paste).performClick();
        // Waits until the NAS lists one cloud task per file, in this order, each followed by its
        // status.
        phone.until(() -> servers.nas.get(0).baiduTasks(2, true).equals("big.bin:1 gone.txt:0 welcome.txt:0"));
        // Removed only after its task exists, so that task fails and gives manageTasks a failed
        // one to retry.
        assertTrue(gone.delete());

        phone.click(R.id.ibtn_title_right);
        assertNotNull(phone.runUntil(BaiduTransferActivity.class, 20000));
        // welcome.txt is the task manageTasks expects to complete and then clears.
        BaiduGateTest.manageTasks(phone, servers.nas.get(0), true, "welcome.txt");
        // counted again if a cleared task's partial file goes while the folder is walked
        phone.until(() -> copies(new File(Settings.load().get("device.NAS1.folder"), "home"), "welcome.txt") == 1);
    }

    /** FAB "upload to Baidu" sends a NAS file; task tabs 2, 3; the account page shows the account, unbinds. */
    @Test
    public void uploadToBaiduThenUnbind() throws Exception {
        phone.click(R.id.fab_upload);
        // The first item of the FAB type grid opens the screen that uploads NAS files to Baidu.
        PhoneHost.find(phone.top().findViewById(R.id.type_view), GridView.class).performItemClick(null, 0, 0);
        assertNotNull(phone.runUntil(UploadToBaiduActivity.class, 20000));
        RecyclerView list = phone.top().findViewById(R.id.recycler_view);
        phone.until(() -> list.getAdapter().getItemCount() > 0);
        OnsOSFileListAdapter a = (OnsOSFileListAdapter) list.getAdapter();
        int i = 0;
        while (a.getItem(i).isDirectory()) i++;
        row(i).performLongClick();
        phone.click(R.id.btn_upload);
        // Uploads land under apps/yunpan in the Baidu account's folder.
        File sent = new File(Settings.load().get("baidu.account.BD1.folder"), "apps/yunpan/" + a.getItem(i).getName());
        phone.until(sent::exists);

        assertNotNull(phone.runUntil(BaiduPanActivity.class, 20000));
        BaiduPan pan = servers.cloudState.baidu();
        BaiduPan.Account bd = pan.account(LoginManage.getInstance().getBaiduInfo().getAccessToken());
        pan.addOffline(bd, 4, "magnet:?xt=urn:btih:1", "film.mkv", "/");
        phone.click(R.id.ibtn_title_right);
        assertNotNull(phone.runUntil(BaiduTransferActivity.class, 20000));
        phone.click(R.id.nav_upload_baidu);
        phone.until(() -> tap(phone, "Completed", R.id.tv_header_right));
        phone.until(() -> servers.nas.get(0).baiduTasks(1, true).isEmpty());
        phone.click(R.id.nav_offline_download);
        phone.until(() -> tap(phone, "film.mkv", R.id.progress));
        // Waits for the server to report status 4, then taps the group's "Resume"; the next wait
        // expects status 2.
        phone.until(() -> pan.offlineTasks(bd).get(0).get("status").equals(4) && tap(phone, "Resume", R.id.tv_header_right));
        phone.until(() -> pan.offlineTasks(bd).get(0).get("status").equals(2));
        // Closing the transfer screen returns to BaiduPanActivity, whose user button opens the
        // account page.
        phone.top().finish();
        phone.click(R.id.baidu_user_nav);
        assertNotNull(phone.runUntil(BaiduPanSettingActivity.class, 20000));
        phone.until(() -> name().equals("lin_pan"));
        phone.click(R.id.btn_unbind);
        phone.answerDialog();
        assertNotNull(phone.runUntil(MainActivity.class, 20000));
        phone.clickItem(R.id.third_list_gridview, 2);
        assertNotNull(phone.runUntil(BaiduLoginActivity.class, 20000));
    }


    /**
     * Counts files named exactly name anywhere under dir; an exception while walking, such as a
     * missing dir, gives 0.
     */
    public static long copies(File dir, String name) {
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            return s.filter(p -> p.getFileName().toString().equals(name)).count();
        } catch (Exception e) {
            return 0;
        }
    }
}
