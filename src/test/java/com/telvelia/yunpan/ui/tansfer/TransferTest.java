package com.telvelia.yunpan.ui.tansfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.transfer.TransferSection;
import com.telvelia.yunpan.model.oneos.transfer.TransferState;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.tool.ToolsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.PhoneHost;
import standin.Settings;
import standin.StandinServers;

/**
 * J37, J38: uploads of phone files that were missing fail; in the transfer list the user pauses and
 * continues one, removes one, retries the others from "more", and opens a finished one.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private StandinServers servers;
    private final PhoneHost phone = new PhoneHost(null);
    private RecyclerView list;

    @Before
    public void start() {
        servers = StandinServers.start();
    }

    @After
    public void stop() {
        servers.stop();
    }

    @Test
    public void pauseContinueCancelRetryAndOpen() throws Exception {
        File home = new File(Settings.load().get("device.NAS1.folder"), "home/10001");
        String n = "j8-" + System.nanoTime();
        File a = new File(Environment.getExternalStorageDirectory(), n + "a.txt");
        File b = new File(a.getParent(), n + "b.txt"), c = new File(a.getParent(), n + "c.txt");
        FragmentActivity main = (FragmentActivity) phone.signIn();
        OneSpaceService service = MyApplication.getService();
        for (File f : new File[]{a, b, c}) service.addUploadTask(new UploadElement(f, "/", false));
        phone.click(R.id.layout_mine);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ToolsFragment) f.getView().findViewById(R.id.ibtn_title_right).performClick();
        TransferActivity screen = (TransferActivity) phone.runUntil(TransferActivity.class, 5000);
        list = screen.findViewById(R.id.recycler_view);
        phone.runFor(1500);
        assertEquals(TransferState.FAILED, service.getUploadList().get(0).getState());

        Files.write(a.toPath(), "a".getBytes());
        row(a.getName()).findViewById(R.id.iv_control).performClick();
        assertEquals(TransferState.PAUSE, service.getUploadList().get(0).getState());
        phone.runFor(1500);
        row(a.getName()).findViewById(R.id.iv_control).performClick();
        waitFor(new File(home, a.getName()));

        row(b.getName()).performLongClick();
        phone.answerDialog();
        assertEquals(1, service.getUploadList().size());

        Files.write(c.toPath(), "c".getBytes());
        phone.click(R.id.ibtn_title_right);
        phone.clickDialogText("Retry failed tasks");
        waitFor(new File(home, c.getName()));
        assertTrue(service.getUploadList().isEmpty());

        phone.runFor(1500);
        row(a.getName()).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith(a.getName()));
    }

    private void waitFor(File f) {
        long end = System.currentTimeMillis() + 15000;
        while (!f.isFile() && System.currentTimeMillis() < end) phone.step();
        assertTrue(f.getName(), f.isFile());
    }

    /** The shown row of the task (or record) for this file. */
    private View row(String name) {
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            TransferSection s = (TransferSection) adapter.getItem(i);
            if (s.t != null && name.equals(s.t.getSrcName())) return list.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no row " + name);
    }
}
