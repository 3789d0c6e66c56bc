/*
 * Robolectric tests for the Home category lists (documents, photos, recent), a photo grid screen
 * and search. The open helper clicks a second-grid tile, waits for CloudActivity and returns the
 * list fragment, after waiting up to 8 seconds for its mFileList to fill. Tests then read
 * mFileList and mSelectedList directly, and they check either the intent the app started or what
 * its views draw. Fixture files go under home/10001 of the device.NAS1.folder setting before a
 * screen loads.
 */
package com.telvelia.yunpan.ui.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.adapter.OneOSStickyGridPhotoAdapter;
import com.telvelia.yunpan.widget.FileManagePanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import standin.PhoneHost;
import standin.PhoneTest;

/** Category, photo, recent lists and search from the Home screen. */
@RunWith(RobolectricTestRunner.class)
public class CloudListsTest extends PhoneTest {

    @Before
    public void start() {
        phone.signIn();
    }

    /** Opens a Home tile of the second grid and waits for its list to fill. */
    private BaseCloudFragment open(int tile) {
        phone.clickItem(R.id.second_list_gridview, tile);
        FragmentActivity a = (FragmentActivity) phone.runUntil(CloudActivity.class, 10000);
        // The list fragment is the first child of the activity's first fragment.
        BaseCloudFragment f = (BaseCloudFragment) a.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        // If the list stays empty for 8 seconds, the fragment is still returned and the caller's
        // checks fail.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end && f.mFileList.isEmpty(); ) phone.step();
        return f;
    }

    private static String names(List<OneOSFile> files) {
        StringBuilder b = new StringBuilder();
        // Each name is followed by one space, e.g. "a.pdf b.pdf ", which the pattern at 578 relies
        // on.
        for (OneOSFile f : files) b.append(f.getName()).append(' ');
        return b.toString();
    }

    @Test
    public void docsTabsFilterByType() throws Exception {
        // The nanoTime name keeps this pdf apart from any pdf left by an earlier run.
        Files.write(new File(standin.Settings.load().get("device.NAS1.folder") + "/home/10001/doc-" + System.nanoTime() + ".pdf").toPath(), new byte[2]);
        BaseCloudFragment docs = open(3);
        assertTrue(names(docs.mFileList).contains("notes.txt"));
        phone.click(R.id.tab_file_pdf);
        phone.runFor(1500);
        // The whole joined string must be one or more doc-digits.pdf entries, so notes.txt has to
        // be filtered out and at least one pdf kept.
        assertTrue(names(docs.mFileList).matches("(doc-\\d+\\.pdf )+"));
    }

    @Test
    public void photosTickADay() {
        BaseCloudFragment photos = open(0);
        assertTrue(names(photos.mFileList).contains("sunrise.png"));
        AdapterView<?> grid = PhoneHost.find(phone.top().findViewById(R.id.gridview_timeline), AdapterView.class);
        OneOSFile first = photos.mFileList.get(0);
        View header = ((OneOSStickyGridPhotoAdapter) photos.getFileAdapter()).getHeaderView(0, null, grid);
        // Ticking the header's check box for section 0 should select that whole day.
        header.findViewById(R.id.cb_header).performClick();
        phone.step();
        // Each file must be selected exactly when it shares the first file's section, so no other
        // day is touched.
        for (OneOSFile f : photos.mFileList) assertEquals(f.getSection() == first.getSection(), photos.mSelectedList.contains(f));
    }

    /** PhotoListActivity, started as the app would with its extras (nothing in the code starts it): its grid draws each photo, also again. */
    @Test
    public void photoListGridDrawsItsPhotos() throws Exception {
        File home = new File(standin.Settings.load().get("device.NAS1.folder"), "home/10001");
        // Two copies of the fixture photo give the grid two cells that should draw a picture.
        for (String n : new String[]{"photo-1.png", "photo-2.png"}) Files.copy(new File(home, "Photos/sunrise.png").toPath(), new File(home, n).toPath());
        // The activity gets the timeline flag, a title and today's date as yyyyMMdd digits in
        // titleInt.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoListActivity.class).putExtra("isTimeline", true)
                .putExtra("titleTxt", "Today").putExtra("titleInt", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        PhotoListActivity screen = phone.launch(PhotoListActivity.class, start);
        AdapterView<?> grid = PhoneHost.find(screen.findViewById(R.id.gridview_timeline), AdapterView.class);
        phone.until(() -> photos(grid) == 2);
        screen.getFileAdapter().notifyDataSetChanged(); // the grid draws its cells again
        phone.step();
        // Counting again after the redraw checks that rebound cells still show their pictures.
        phone.until(() -> photos(grid) == 2);
    }

    /** The grid's cells that show a loaded picture, not the type icon (a resource). */
    private static int photos(ViewGroup grid) {
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View icon = grid.getChildAt(i).findViewById(R.id.iv_icon);
            Drawable d = icon == null ? null : ((ImageView) icon).getDrawable();
            // A shadow drawable not made from a resource reports -1, which tells a loaded bitmap
            // apart from the type icon.
            if (d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1) n++;
        }
        return n;
    }

    @Test
    public void recentOffersDeleteOnly() {
        BaseCloudFragment recent = open(7);
        assertTrue(names(recent.mFileList).contains("notes.txt"));
        AdapterView<?> list = PhoneHost.find(phone.top().findViewById(R.id.listview_timeline), AdapterView.class);
        // A long press at position 1 of the recent list starts selection.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        phone.step();
        FileManagePanel panel = PhoneHost.find(phone.top().getWindow().getDecorView(), FileManagePanel.class);
        // The panel must hold exactly one entry, and that entry must read as delete.
        assertEquals(1, panel.getChildCount());
        assertEquals(phone.top().getString(R.string.delete_file), ((TextView) panel.getChildAt(0)).getText().toString());
    }

    @Test
    public void searchFindsAndOpens() {
        phone.click(R.id.search_edit);
        assertNotNull(phone.runUntil(SearchActivity.class, 5000));
        EditText edit = phone.top().findViewById(R.id.search_edit);
        edit.setText("notes");
        // An Enter key-down event runs the search.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TextView count = phone.top().findViewById(R.id.tv_search_count);
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end && count.getVisibility() != View.VISIBLE; ) phone.step();
        // The count text must hold a positive whole number with no leading zero between
        // non-digits, so 0 results fail.
        assertTrue(count.getText().toString().matches("\\D*[1-9]\\d*\\D*"));
        AdapterView<?> list = PhoneHost.find(phone.top().findViewById(R.id.listview_filelist), AdapterView.class);
        int pos = 0;
        while (!(list.getAdapter().getItem(pos) instanceof OneOSFile) || !((OneOSFile) list.getAdapter().getItem(pos)).getName().equals("notes.txt")) pos++;
        // The row view is taken relative to the first visible position.
        list.getOnItemClickListener().onItemClick(list, list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
        Intent viewer = shadowOf(phone.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getDataString().contains("notes.txt"));
    }
}
