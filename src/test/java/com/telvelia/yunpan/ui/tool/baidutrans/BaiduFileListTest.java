package com.telvelia.yunpan.ui.tool.baidutrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.ui.tool.baidu.BaiduGateTest;
import com.telvelia.yunpan.ui.tool.baidu.DownloadToDeviceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import standin.PhoneHost;
import standin.Settings;
import standin.StandinServers;

/** The newer Baidu screens (firmware 5010601 on): Baidu to NAS as a NAS task, seen in the NAS task list. */
@RunWith(RobolectricTestRunner.class)
public class BaiduFileListTest {
    private StandinServers servers;

    @After
    public void stop() {
        servers.stop();
    }

    /** J51, J53, J56: FAB "to NAS" copies a Baidu folder by a NAS task; the task list shows it done. */
    @Test
    public void folderToNasByDeviceTask() throws Exception {
        servers = StandinServers.start();
        PhoneHost phone = new PhoneHost(null);
        phone.signIn();
        BaiduGateTest.bind(phone);
        phone.top().finish();
        assertNotNull(phone.runUntil(MainActivity.class, 5000));
        phone.clickItem(R.id.third_list_gridview, 2);
        assertNotNull(phone.runUntil(BaiduFileListActivity.class, 10000));
        phone.click(R.id.fab_upload);
        PhoneHost.find(phone.top().findViewById(R.id.type_view), GridView.class).performItemClick(null, 1, 1);
        assertNotNull(phone.runUntil(DownloadToDeviceActivity.class, 5000));
        phone.runFor(2000);
        ((RecyclerView) phone.top().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        phone.click(R.id.btn_upload);
        File nas = new File(Settings.load().get("device.NAS1.folder"), "home");
        long end = System.currentTimeMillis() + 10000;
        while (copies(nas) == 0 && System.currentTimeMillis() < end) phone.step();
        assertEquals(1, copies(nas));

        phone.runUntil(BaiduFileListActivity.class, 5000);
        phone.click(R.id.ibtn_title_right);
        assertNotNull(phone.runUntil(BDTransByDeviceActivity.class, 5000));
        phone.runFor(4000);
        assertEquals(2, ((RecyclerView) phone.top().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    private static long copies(File dir) throws Exception {
        try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            return s.filter(p -> p.getFileName().toString().equals("welcome.txt")).count();
        }
    }
}
