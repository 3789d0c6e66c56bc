/*
 * Drives the download screen over real files. The test signs in, writes a folder and two files
 * named with a per-instance tag into the session's download path, and opens the screen from the
 * home grid. It then checks opening, browsing, moving, copying, renaming, sharing, attributes and
 * deleting. The helpers find rows by name in the adapter and call the list's click listeners
 * directly, and actions are picked by their text in the bottom panel. Each change is checked on
 * disk and in the list by polling with phone.until.
 */
package com.telvelia.yunpan.ui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.phone.LocalFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.PhoneHost;
import standin.PhoneTest;

/** "My download" lists the phone's download folder; open, browse, move, copy, rename, share, attributes, delete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends PhoneTest {
    /**
     * nanoTime in the tag keeps these names apart from files left by other runs in the shared
     * download folder.
     */
    private final String tag = "download-" + System.nanoTime();
    /**
     * Set once the screen opens; row, press and panelItem all read from it.
     */
    private DownloadActivity screen;

    @Test
    public void browseOpenAndManage() throws Exception {
        phone.signIn();
        File dl = new File(LoginManage.getInstance().getLoginSession().getDownloadPath());
        File dir = new File(dl, tag + "-d"), a = new File(dl, tag + "-a.txt"), b = new File(dl, tag + "-b.txt");
        // mkdirs must create the folder fresh; false means it already existed or could not be
        // made.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "inner.txt").toPath(), new byte[2]);
        Files.write(a.toPath(), new byte[3]);
        // 1500 bytes, which the attributes dialog later shows as 1500/1024 = 1.46 KB.
        Files.write(b.toPath(), new byte[1500]);
        // Item 5 of the home grid opens the download screen.
        phone.clickItem(R.id.second_list_gridview, 5);
        screen = (DownloadActivity) phone.runUntil(DownloadActivity.class, 30000);
        phone.until(() -> row(a.getName()) > 0);

        press(a.getName(), false);
        // Tapping a file starts an ACTION_VIEW intent for it, which the shadow records instead of
        // launching.
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getDataString(), viewer.getDataString().endsWith(a.getName()));
        // Tapping the folder browses into it, and the back button returns to the download root.
        press(dir.getName(), false);
        phone.until(() -> row("inner.txt") > 0);
        phone.click(R.id.ibtn_back);
        phone.until(() -> row(a.getName()) > 0);

        manage(a.getName(), R.string.move_file);
        // Move asks for a target in a dialog; the folder is picked by name and the choice
        // confirmed. Afterwards the file exists only inside the folder and has left the list.
        phone.clickDialogText(dir.getName());
        phone.answerDialog();
        phone.until(() -> !a.exists() && new File(dir, a.getName()).exists() && row(a.getName()) < 0);
        manage(b.getName(), R.string.copy_file);
        phone.clickDialogText(dir.getName());
        phone.answerDialog();
        // A copy leaves the source in place, and the copy must hold all 1500 bytes.
        phone.until(() -> new File(dir, b.getName()).length() == 1500 && b.exists());

        File c = new File(dl, tag + "-c.txt");
        manage(b.getName(), R.string.rename_file);
        // The new name is typed into the rename dialog's first EditText and then confirmed.
        PhoneHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(c.getName());
        phone.answerDialog();
        phone.until(() -> c.exists() && !b.exists() && row(c.getName()) > 0);

        manage(c.getName(), R.string.more);
        // Share sits under "more" and starts a chooser. The wrapped ACTION_SEND intent carries the
        // file as its stream.
        panelItem(R.string.share_file).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(c.getName()));
        // The list is waited on again before the next long press selects a file.
        phone.until(() -> row(c.getName()) > 0);
        manage(c.getName(), R.string.more);
        panelItem(R.string.attr_file).performClick();
        phone.step();
        View attr = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The attributes dialog must show the file name and the 1.46 KB size somewhere in its
        // text.
        assertTrue(withText(attr, c.getName(), false) != null && withText(attr, "1.46 KB", false) != null);
        phone.answerDialog();

        // Back in the panel leaves the "more" items and returns to the main actions, where delete
        // is.
        panelItem(R.string.title_back).performClick();
        panelItem(R.string.delete_file).performClick();
        phone.answerDialog();
        phone.until(() -> !c.exists() && row(c.getName()) < 0);
    }


    /** Adapter position of the file (header row included), or -1. */
    private int row(String name) {
        AdapterView<?> l = PhoneHost.find(screen.findViewById(R.id.listview_filelist), AdapterView.class);
        // Items that are not LocalFile are skipped, and the first name that matches wins.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            if (o instanceof LocalFile && ((LocalFile) o).getName().equals(name)) return i;
        }
        return -1;
    }

    private void press(String name, boolean longPress) {
        AdapterView<?> l = PhoneHost.find(screen.findViewById(R.id.listview_filelist), AdapterView.class);
        int pos = row(name);
        // A fresh row view is built from the adapter, only because the listeners need one to pass.
        View v = l.getAdapter().getView(pos, null, l);
        if (longPress) l.getOnItemLongClickListener().onItemLongClick(l, v, pos, 0);
        else l.getOnItemClickListener().onItemClick(l, v, pos, 0);
    }

    /** Once the list has settled (a reload drops the selection), selects the file with a long press and taps the action. */
    private void manage(String name, int action) {
        // One second of running gives that settling.
        phone.runFor(1000);
        press(name, true);
        phone.step();
        panelItem(action).performClick();
        phone.step();
    }

    private View panelItem(int text) {
        // Matches the whole label, so an item whose text merely contains the wanted words is not
        // picked.
        View v = withText(screen.findViewById(R.id.layout_operate_bottom_panel), screen.getString(text), true);
        assertNotNull(screen.getString(text), v);
        return v;
    }

    private static View withText(View v, String text, boolean whole) {
        // Depth-first search: the view itself is checked first, then each child in order. With
        // whole the full text must match; otherwise containing the text is enough.
        if (v instanceof TextView && (whole ? text.contentEquals(((TextView) v).getText()) : ((TextView) v).getText().toString().contains(text))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text, whole);
            if (f != null) return f;
        }
        return null;
    }
}
