/*
 * Robolectric tests for file work inside CloudActivity, run against NAS folders on disk. Fixture
 * files are written under home/10001 of the device.NAS1.folder setting, the app is then driven by
 * taps, long presses and dialog answers, and results are checked both in the on-screen list and on
 * disk. Each test prefixes its file names with a per-instance tag, and stop deletes every entry
 * starting with that tag from home, its .recycle folder and the phone's download path. Waits call
 * phone.step() in loops capped at 20 seconds of wall time and then assert the awaited state, so a
 * timeout fails with the file name. The list, row and press helpers work on the list adapter
 * directly; tap finds a view by a string resource.
 */
package com.telvelia.yunpan.ui.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.FileOrderType;
import com.telvelia.yunpan.model.eventbus.EventFileMsg;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.tool.audioplayer.PlayingActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PhoneHost;
import standin.PhoneTest;

/** Browsing and managing the NAS folders from the Home tiles. */
@RunWith(RobolectricTestRunner.class)
public class CloudBrowseTest extends PhoneTest {
    /**
     * The signed-in user's folder on the NAS; tests write their fixtures here before opening My
     * files.
     */
    private final File home = new File(standin.Settings.load().get("device.NAS1.folder"), "home/10001");
    /**
     * JUnit builds a new instance for each test method, so each test gets its own tag and cleanup
     * removes only that test's files.
     */
    private final String tag = "doc-" + System.nanoTime();

    @Before
    public void start() {
        phone.signIn();
    }

    @After
    public void stop() throws Exception {
        // Servers are stopped before the leftover files are removed.
        servers.stop();
        for (File dir : new File[]{home, new File(home, ".recycle"), new File(LoginManage.getInstance().getLoginSession().getDownloadPath())}) {
            // listFiles returns null for a folder that does not exist, for example a download path
            // never created, which the next line treats as empty.
            File[] left = dir.listFiles((d, n) -> n.startsWith(tag));
            for (File f : left == null ? new File[0] : left) {
                // Sorting the walked paths in reverse puts children before their parents, so each
                // directory is already empty when it is deleted; for example tag-d/tag.txt goes
                // before tag-d.
                Files.walk(f.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
            }
        }
    }

    private AdapterView<?> list() {
        // The file list of whatever screen is on top, found as the AdapterView under
        // listview_filelist.
        return PhoneHost.find(phone.top().findViewById(R.id.listview_filelist), AdapterView.class);
    }

    /** Adapter position of the file (header row included), or -1. */
    private int row(String name) {
        AdapterView<?> l = list();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Items that are not OneOSFile, such as header rows, are skipped, but the returned
            // position still counts them, so it can go straight to the listeners.
            Object o = l.getAdapter().getItem(i);
            if (o instanceof OneOSFile && ((OneOSFile) o).getName().equals(name)) return i;
        }
        return -1;
    }

    private void waitFor(String name, boolean shown) {
        // Steps until the file's presence matches shown or 20 seconds pass; the final assert
        // carries the name.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (row(name) >= 0) != shown; ) phone.step();
        assertEquals(name, shown, row(name) >= 0);
    }

    private void press(String name, boolean longPress) {
        AdapterView<?> l = list();
        int pos = row(name);
        // A fresh row view is built with no convertView, so the listener gets a view even when the
        // row is not on screen.
        View v = l.getAdapter().getView(pos, null, l);
        if (longPress) l.getOnItemLongClickListener().onItemLongClick(l, v, pos, 0);
        else l.getOnItemClickListener().onItemClick(l, v, pos, 0);
        // Only a long press is followed by a step, so the queued work it starts has run before the
        // next tap looks for the panel.
        if (longPress) phone.step();
    }

    /** Taps the view showing this text: in the latest dialog if one shows, else on the screen. */
    private void tap(int text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // A latest dialog that is no longer showing is ignored and the screen is searched instead;
        // a missing view fails with the string as the message.
        View v = d != null && d.isShowing() ? withText(d.getWindow().getDecorView(), phone.top().getString(text)) : null;
        if (v == null) v = withText(phone.top().getWindow().getDecorView(), phone.top().getString(text));
        assertNotNull(phone.top().getString(text), v);
        v.performClick();
        phone.step();
    }

    private static View withText(View v, String text) {
        // The search is depth first over shown TextViews with the exact text. When the label has
        // no click listener, its parent is returned, for rows that put the listener on the
        // container.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v.hasOnClickListeners() || !(v.getParent() instanceof View) ? v : (View) v.getParent();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static boolean shows(View v, String part) {
        // Unlike withText, this matches a substring and ignores visibility.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), part)) return true;
        }
        return false;
    }

    private void typeAndConfirm(String text) {
        // The first EditText in the latest dialog takes the text, and answerDialog then confirms
        // it.
        PhoneHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
        phone.answerDialog();
    }

    private void runUntil(File f, boolean exists) {
        // Polls the disk, not the list, until the file exists or is gone as asked, or 20 seconds
        // pass.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && f.exists() != exists; ) phone.step();
        assertEquals(f.getPath(), exists, f.exists());
    }

    @Test
    public void myFilesBrowseSortOpenAndManage() throws Exception {
        // The sizes 5 and 3 bytes make size-descending order put tag-b.txt above tag.txt.
        Files.write(new File(home, tag + ".txt").toPath(), new byte[3]);
        Files.write(new File(home, tag + "-b.txt").toPath(), new byte[5]);
        phone.clickItem(R.id.first_list_gridview, 0);
        assertNotNull(phone.runUntil(CloudActivity.class, 10000));
        // notes.txt is a fixture already on the NAS; seeing it means the first listing has
        // arrived.
        waitFor("notes.txt", true);

        phone.click(R.id.ibtn_sort);
        tap(R.string.file_sort_size_desc);
        // The chosen order is read back from the login session's user settings.
        assertEquals(FileOrderType.SIZE_DESC, FileOrderType.getType(LoginManage.getInstance().getLoginSession().getUserSettings().getFileOrderType()));
        phone.runFor(1500);
        assertTrue(row(tag + "-b.txt") < row(tag + ".txt"));

        // The first rename asks for a name that already exists, so the original file must remain;
        // the second rename to tag-c.txt then succeeds.
        press(tag + ".txt", true);
        tap(R.string.more);
        tap(R.string.rename_file);
        typeAndConfirm(tag + "-b.txt");
        phone.runFor(1500);
        assertTrue(new File(home, tag + ".txt").exists());
        press(tag + ".txt", true);
        tap(R.string.more);
        tap(R.string.rename_file);
        typeAndConfirm(tag + "-c.txt");
        runUntil(new File(home, tag + "-c.txt"), true);
        waitFor(tag + "-c.txt", true);

        // Delete moves the file into .recycle instead of removing it, and the list must then drop
        // the row.
        press(tag + "-c.txt", true);
        tap(R.string.delete_file);
        phone.answerDialog();
        runUntil(new File(home, ".recycle/" + tag + "-c.txt"), true);
        waitFor(tag + "-c.txt", false);

        // A plain tap on a folder opens it; sunrise.png is a fixture inside Photos.
        press("Photos", false);
        waitFor("sunrise.png", true);
    }

    /** Picks the folder in the NAS folder popup (My files, then the name) and pastes there. */
    private void pasteInto(String folder) {
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView tree = pop.findViewById(R.id.listview);
        // Position 0 of the tree popup is My files, whose listing must load before the target
        // folder row can appear.
        tree.performItemClick(null, 0, 0);
        int pos = -1;
        // The loop steps after every check, and pos stays -1 until the folder's row shows.
        for (long end = System.currentTimeMillis() + 20000; pos < 0 && System.currentTimeMillis() < end; phone.step()) {
            pos = treeRow(tree, folder);
        }
        assertTrue(folder, pos >= 0);
        tree.performItemClick(null, pos, 0);
        // the paste target is the folder whose listing has arrived, not the one clicked
        for (long end = System.currentTimeMillis() + 20000; treeRow(tree, folder) >= 0 && System.currentTimeMillis() < end; ) phone.step();
        // The short run lets the popup settle on the new folder before paste is pressed.
        phone.runFor(800);
        pop.findViewById(R.id.btn_paste).performClick();
    }

    private static int treeRow(ListView tree, String folder) {
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            // Every item of the tree adapter is cast to OneOSFile.
            if (folder.equals(((OneOSFile) tree.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    /** Pictures and videos go to a viewer of their type, audio to the app's player, others by type too. */
    @Test
    public void tapOpensEachTypeWithItsApp() throws Exception {
        // One-byte files are enough, because only the extension is under test.
        for (String ext : new String[]{"jpg", "mp4", "mp3"}) Files.write(new File(home, tag + "." + ext).toPath(), new byte[1]);
        phone.clickItem(R.id.first_list_gridview, 0);
        assertNotNull(phone.runUntil(CloudActivity.class, 20000));
        waitFor(tag + ".mp3", true);
        // Each case pairs a file with a MIME prefix; the viewer must get a /oneapi/file/download
        // URL whose "path" query is the file's path, e.g. "/" plus the tagged jpg name.
        for (String[] c : new String[][]{{tag + ".jpg", "image/"}, {tag + ".mp4", "video/"}, {"notes.txt", "text/"}}) {
            press(c[0], false);
            // getNextStartedActivity takes the intent off the queue, so each press reads only its
            // own.
            Intent viewer = shadowOf(phone.top()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertTrue(viewer.getType(), viewer.getType().startsWith(c[1]));
            assertEquals("/oneapi/file/download", viewer.getData().getPath());
            assertEquals("/" + c[0], viewer.getData().getQueryParameter("path"));
        }
        press(tag + ".mp3", false);
        assertEquals(PlayingActivity.class.getName(), shadowOf(phone.top()).getNextStartedActivity().getComponent().getClassName());
        // The player's playlist arrives as a sticky EventFileMsg whose start index must point at
        // the tapped song.
        EventFileMsg songs = EventBus.getDefault().getStickyEvent(EventFileMsg.class);
        assertEquals(tag + ".mp3", songs.getOneOSFileList().get(songs.getStartIndex()).getName());
    }

    /** A long press on the first photo selects it. */
    @Test
    public void firstPhotoLongPressSelectsIt() {
        phone.clickItem(R.id.second_list_gridview, 0);
        FragmentActivity a = (FragmentActivity) phone.runUntil(CloudActivity.class, 20000);
        // The photo list is the first child fragment of the activity's first fragment.
        BaseCloudFragment photos = (BaseCloudFragment) a.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && photos.mFileList.isEmpty(); ) phone.step();
        AdapterView<?> grid = PhoneHost.find(a.findViewById(R.id.gridview_timeline), AdapterView.class);
        int entry = 0;
        while (grid.getAdapter().getItem(entry) != photos.mFileList.get(0)) entry++;
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, entry, 0);
        phone.step();
        // The selection must be exactly the first file and nothing else.
        assertEquals(photos.mFileList.subList(0, 1), photos.mSelectedList);
    }

    /** Copy (progress from events), move, attributes, acting with nothing selected, download to the phone. */
    @Test
    public void copyMoveAttributesAndDownload() throws Exception {
        // 3 << 20 is 3,145,728 bytes; the wait at 447 needs the copy to reach this length.
        Files.write(new File(home, tag + ".txt").toPath(), new byte[3 << 20]);
        Files.write(new File(home, tag + "-m.txt").toPath(), new byte[1]);
        // tag-d is the target folder for both the copy and the move.
        Files.createDirectories(new File(home, tag + "-d").toPath());
        phone.clickItem(R.id.first_list_gridview, 0);
        phone.runUntil(CloudActivity.class, 20000);
        waitFor(tag + "-m.txt", true);

        // A thread-safe list, so the listener can add while the wait loop reads it.
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        MyApplication.getService().addOnEventMsgListener(events::add);
        press(tag + ".txt", true);
        tap(R.string.copy_file);
        pasteInto(tag + "-d");
        File copied = new File(home, tag + "-d/" + tag + ".txt");
        // The bar is captured before the copy ends; its isShown turning false marks the end of
        // selection mode.
        View bar = PhoneHost.find(phone.top().getWindow().getDecorView(), com.telvelia.yunpan.widget.FileManagePanel.class);
        // After the copy the list reloads and leaves the selection mode: the bar goes.
        View progress = phone.top().findViewById(R.id.layout_progress);
        // All four must hold before the loop ends: full length on disk, at least one event, bar
        // hidden, progress view GONE.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (copied.length() < 3 << 20 || events.isEmpty() || bar.isShown() || progress.getVisibility() != View.GONE); ) phone.step();
        assertEquals(3 << 20, copied.length());
        assertEquals("copy", events.get(0).getString("action"));
        assertEquals(View.GONE, progress.getVisibility());
        phone.runFor(1000); // as a user's next tap: after the list's reload has settled

        press(tag + "-m.txt", true);
        tap(R.string.move_file);
        pasteInto(tag + "-d");
        runUntil(new File(home, tag + "-d/" + tag + "-m.txt"), true);
        waitFor(tag + "-m.txt", false);

        // Attributes are reached through More; the dialog must show the name and the size as
        // Utils.formatSize formats 3 << 20.
        press(tag + ".txt", true);
        tap(R.string.more);
        tap(R.string.attr_file);
        phone.runFor(1500);
        View attr = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(attr, tag + ".txt") && shows(attr, com.telvelia.yunpan.utils.Utils.formatSize(3 << 20)));
        phone.answerDialog();
        // Asking for attributes straight from the panel this time must end in the select-a-file
        // tip instead of a dialog.
        press(tag + ".txt", true);
        tap(R.string.attr_file);
        assertEquals(phone.top().getString(R.string.tip_select_file), ShadowToast.getTextOfLatestToast());

        press(tag + ".txt", true);
        tap(R.string.download_file);
        // The download lands in the login session's download path under the same name.
        runUntil(new File(LoginManage.getInstance().getLoginSession().getDownloadPath(), tag + ".txt"), true);
    }

    @Test
    public void recycleBinRestoresAndDeletesForGood() throws Exception {
        // Two binned files: the first is restored, the second deleted for good.
        File binned = new File(home, ".recycle/" + tag + ".txt"), gone = new File(home, ".recycle/" + tag + "-x.txt");
        Files.write(binned.toPath(), new byte[1]);
        Files.write(gone.toPath(), new byte[1]);
        // Second-grid position 6 is the recycle bin, as in the hub's tile test.
        phone.clickItem(R.id.second_list_gridview, 6);
        assertNotNull(phone.runUntil(CloudActivity.class, 10000));
        waitFor(tag + ".txt", true);
        press(tag + ".txt", true);
        tap(R.string.recover_file);
        runUntil(new File(home, tag + ".txt"), true);
        // Restoring moves the file, so the bin copy must be gone too.
        assertFalse(binned.exists());
        waitFor(tag + ".txt", false);
        press(tag + "-x.txt", true);
        tap(R.string.delete_file);
        phone.answerDialog();
        runUntil(gone, false);
        // Deleting from the bin must not put the file back in home.
        assertFalse(new File(home, tag + "-x.txt").exists());
    }

    @Test
    public void usbDiskUnmounts() {
        // Third-grid position 3 is the USB disk, on which backup.txt is expected.
        phone.clickItem(R.id.third_list_gridview, 3);
        CloudActivity usb = (CloudActivity) phone.runUntil(CloudActivity.class, 10000);
        waitFor("backup.txt", true);
        // On this screen layout_aria_task leads to the unmount dialog, which answerDialog
        // confirms.
        phone.click(R.id.layout_aria_task);
        phone.answerDialog();
        phone.runFor(2000);
        assertEquals(phone.top().getString(R.string.tip_usb_umount_success), ShadowToast.getTextOfLatestToast());
        // Either state passes, depending on how far the activity's teardown has run within the
        // 2000 ms.
        assertTrue(usb.isFinishing() || usb.isDestroyed());
    }
}
