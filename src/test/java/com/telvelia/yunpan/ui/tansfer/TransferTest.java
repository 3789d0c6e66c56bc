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
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.transfer.TransferSection;
import com.telvelia.yunpan.model.oneos.transfer.TransferState;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.tool.ToolsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.PhoneTest;
import standin.Settings;

/**
 * Uploads of phone files that were missing fail; in the transfer list the user pauses and
 * continues one, removes one, retries the others from "more", opens a finished one and sees the
 * backup row. The list refreshes on a real-time thread and uploads run on their own threads: every
 * step waits for what the user would see instead of a fixed time.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends PhoneTest {
    private RecyclerView list;

    @Test
    public void pauseContinueCancelRetryAndOpen() throws Exception {
        File home = new File(Settings.load().get("device.NAS1.folder"), "home/10001");
        String n = "upload-" + System.nanoTime();
        File a = new File(Environment.getExternalStorageDirectory(), n + "a.txt");
        File b = new File(a.getParent(), n + "b.txt"), c = new File(a.getParent(), n + "c.txt");
        FragmentActivity main = (FragmentActivity) phone.signIn();
        OneSpaceService service = MyApplication.getService();
        for (File f : new File[]{a, b, c}) service.addUploadTask(new UploadElement(f, "/", false));
        phone.click(R.id.layout_mine);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ToolsFragment) f.getView().findViewById(R.id.ibtn_title_right).performClick();
        TransferActivity screen = (TransferActivity) phone.runUntil(TransferActivity.class, 30000);
        list = screen.findViewById(R.id.recycler_view);
        phone.until(() -> service.getUploadList().stream().allMatch(u -> u.getState() == TransferState.FAILED));
        phone.until(() -> row(c.getName()) != null && rowState(c.getName()) == TransferState.FAILED);

        Files.write(a.toPath(), "a".getBytes());
        row(a.getName()).findViewById(R.id.iv_control).performClick();
        assertEquals(TransferState.PAUSE, service.getUploadList().get(0).getState());
        phone.until(() -> rowState(a.getName()) == TransferState.PAUSE);
        row(a.getName()).findViewById(R.id.iv_control).performClick();
        phone.until(() -> new File(home, a.getName()).isFile() && service.getUploadList().size() == 2);

        row(b.getName()).performLongClick();
        phone.answerDialog();
        assertEquals(1, service.getUploadList().size());

        Files.write(c.toPath(), "c".getBytes());
        phone.click(R.id.ibtn_title_right);
        phone.clickDialogText("Retry failed tasks");
        phone.until(() -> new File(home, c.getName()).isFile() && service.getUploadList().isEmpty());

        phone.until(() -> row(a.getName()) != null && rowState(a.getName()) == null);
        row(a.getName()).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith(a.getName()));

        LoginManage.getInstance().getLoginSession().getUserSettings().setIsAutoBackupAlbum(true);
        phone.until(() -> row(null) != null);
        assertEquals(screen.getString(R.string.txt_transfer_backup), ((TextView) row(null).findViewById(R.id.tv_filename)).getText().toString());
    }

    /** Position of the row for this file (task or record), or of the backup row for null; -1 if none. */
    private int position(String name) {
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            TransferSection s = (TransferSection) adapter.getItem(i);
            if (name == null ? s.isBackupRow : s.t != null && name.equals(s.t.getSrcName())) return i;
        }
        return -1;
    }

    /** The state of the shown task, or null for a finished record (or no row). */
    private TransferState rowState(String name) {
        int i = position(name);
        TransferSection s = i < 0 ? null : (TransferSection) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getItem(i);
        return s == null || s.t.isRecord() ? null : s.t.getState();
    }

    /** The laid-out row of the task (or record) for this file, or the backup row for null; null if none. */
    private View row(String name) {
        int i = position(name);
        RecyclerView.ViewHolder h = i < 0 ? null : list.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }
}
