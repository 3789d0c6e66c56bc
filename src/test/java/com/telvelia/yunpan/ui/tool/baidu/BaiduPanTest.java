package com.telvelia.yunpan.ui.tool.baidu;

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
import com.telvelia.yunpan.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import standin.PhoneHost;
import standin.Settings;
import standin.StandinServers;

/** The older Baidu screens (firmware before 5010601): browse, copy to the NAS, task list. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPanTest {
    private StandinServers servers;
    private PhoneHost phone;

    @Before
    public void start() throws Exception {
        servers = StandinServers.start();
        phone = new PhoneHost(null);
        phone.signIn();
        BaiduGateTest.bind(phone);
        phone.runFor(2000);
    }

    @After
    public void stop() {
        servers.stop();
    }

    private String names() {
        BaiduFileListAdapter a = (BaiduFileListAdapter) ((RecyclerView) phone.top().findViewById(R.id.recycler_view)).getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getItemCount(); i++) b.append(a.getItem(i).getFilename()).append(' ');
        return b.toString().trim();
    }

    private View row(int i) {
        return ((RecyclerView) phone.top().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** J49, J50, J55: browse the pan, copy a file to the NAS through the cloud, see the task done. */
    @Test
    public void browseCopyToNasAndSeeTask() throws Exception {
        assertEquals("Documents Pictures Torrents", names());
        assertEquals("lin_pan", ((TextView) phone.top().findViewById(R.id.user_name)).getText().toString());
        row(0).performClick();
        phone.runFor(1500);
        assertEquals("welcome.txt", names());
        row(0).performLongClick();
        phone.click(R.id.layout_upload);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ListView) pop.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        phone.runFor(1500);
        pop.findViewById(R.id.btn_paste).performClick();
        File nas = new File(Settings.load().get("device.NAS1.folder"), "home");
        long end = System.currentTimeMillis() + 10000;
        while (copies(nas) == 0 && System.currentTimeMillis() < end) phone.step();
        assertEquals(1, copies(nas));

        phone.click(R.id.ibtn_title_right);
        assertNotNull(phone.runUntil(BaiduTransferActivity.class, 5000));
        phone.runFor(3000);
        RecyclerView tasks = phone.top().findViewById(R.id.recycler_view);
        assertEquals(2, tasks.getAdapter().getItemCount());
        row(1).performLongClick();
        phone.answerDialog();
        phone.runFor(3000);
        assertEquals(0, tasks.getAdapter().getItemCount());
    }

    /** J51, J52, J54: FAB "upload to Baidu" sends a NAS file; the account page unbinds the pan. */
    @Test
    public void uploadToBaiduThenUnbind() throws Exception {
        phone.click(R.id.fab_upload);
        PhoneHost.find(phone.top().findViewById(R.id.type_view), GridView.class).performItemClick(null, 0, 0);
        assertNotNull(phone.runUntil(UploadToBaiduActivity.class, 5000));
        phone.runFor(2000);
        OnsOSFileListAdapter a = (OnsOSFileListAdapter) ((RecyclerView) phone.top().findViewById(R.id.recycler_view)).getAdapter();
        int i = 0;
        while (a.getItem(i).isDirectory()) i++;
        row(i).performLongClick();
        phone.click(R.id.btn_upload);
        File sent = new File(Settings.load().get("baidu.account.BD1.folder"), "apps/yunpan/" + a.getItem(i).getName());
        long end = System.currentTimeMillis() + 10000;
        while (!sent.exists() && System.currentTimeMillis() < end) phone.step();
        assertTrue(sent.exists());
        sent.delete();

        assertNotNull(phone.runUntil(BaiduPanActivity.class, 5000));
        phone.click(R.id.baidu_user_nav);
        assertNotNull(phone.runUntil(BaiduPanSettingActivity.class, 5000));
        phone.click(R.id.btn_unbind);
        phone.answerDialog();
        assertNotNull(phone.runUntil(MainActivity.class, 5000));
        phone.clickItem(R.id.third_list_gridview, 2);
        assertNotNull(phone.runUntil(BaiduLoginActivity.class, 5000));
    }

    private static long copies(File dir) throws Exception {
        try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            return s.filter(p -> p.getFileName().toString().equals("welcome.txt")).count();
        }
    }
}
