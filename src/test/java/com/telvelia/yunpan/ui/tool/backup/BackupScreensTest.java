/*
 * Robolectric tests for the backup screens opened from the first Home tile: album auto-backup to
 * the NAS, storage and contacts permissions being denied, and contacts backup with its history,
 * restore and delete. Two in-process content providers stand in for the phone's media store and
 * contacts. Their static fields, Gallery.photo and Book.rows, are shared state that a test must
 * fill before the app queries them, and Book inherits Gallery's no-op writes. Each test signs in
 * through the inherited phone host and answers the permission prompts. It then steps the looper
 * until a screen, file or count appears, bounded by a wall-clock deadline.
 */
package com.telvelia.yunpan.ui.tool.backup;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.ContentUris;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Switch;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.Constants;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;

import standin.PhoneHost;
import standin.PhoneTest;

/** Backup screens reached from the Home "Backup" tile. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest extends PhoneTest {
    /** The phone's media store: one picture in one album. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates can read it; a test must assign it
         * before any images query, or the query throws a NullPointerException.
         */
        static File photo;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The cursor takes the caller's projection, so a URI without "images" in its path gets
            // an empty cursor with the requested columns.
            MatrixCursor c = new MatrixCursor(p);
            // MatrixCursor matches these four values to the projection's columns by position, so
            // the projection must name exactly four columns. The last value is the modification
            // time in seconds: 12345 ms becomes 12.
            if (uri.getPath().contains("images")) c.addRow(new Object[]{photo.getPath(), "7", photo.getParentFile().getName(), photo.lastModified() / 1000});
            return c;
        }
        /**
         * Writes are ignored: insert returns null and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    /** The phone's contacts: data rows {raw contact id, mime type, value}; the contacts query counts names. */
    public static class Book extends Gallery {
        /**
         * Shared by every query and insert and by the test itself, which seeds it before the app
         * reads contacts and checks its size after a restore.
         */
        static final List<Object[]> rows = new ArrayList<>();
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            // A three-column projection gets every row. Any other projection gets only
            // structured-name rows, which Arrays.copyOf cuts or pads with nulls to the
            // projection's length. With one name row and one phone row seeded, a one-column count
            // query returns one row.
            for (Object[] r : rows) if (p.length == 3 || NAME.equals(r[1])) c.addRow(Arrays.copyOf(r, p.length));
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Only inserts whose path starts with "/data" are recorded, as raw contact id, mime
            // type and DATA1. Other inserts still get an id but leave rows unchanged.
            if (uri.getPath().startsWith("/data")) rows.add(new Object[]{v.getAsLong(Data.RAW_CONTACT_ID), v.getAsString(Data.MIMETYPE), v.getAsString(Data.DATA1)});
            // The id is the row count plus 9, so the first recorded data row comes back as .../10.
            return ContentUris.withAppendedId(uri, rows.size() + 9);
        }
    }

    /**
     * NAME is the mime type Book filters on; SETTINGS is the intent action the permission dialog
     * is expected to open.
     */
    private static final String NAME = StructuredName.CONTENT_ITEM_TYPE, SETTINGS = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

    /**
     * Keeps the switch pressed only for the click, as a finger tap would, and clears the state
     * afterwards.
     */
    private static void tap(Switch s) {
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
    }

    /**
     * Turning on album backup and choosing the only album copies its photo to the NAS; choosing it
     * off again leaves no stored backup records.
     */
    @Test
    public void chosenAlbumsPhotosGoToTheNas() throws Exception {
        // The folder name "Camera" becomes the album name Gallery reports and part of the expected
        // NAS path.
        File album = new File(Files.createTempDirectory("phone").toFile(), "Camera");
        album.mkdirs();
        Gallery.photo = new File(album, "p1.jpg");
        Files.write(Gallery.photo.toPath(), new byte[]{1, 2, 3});
        // Registered before sign-in so every media query the app makes reaches Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        phone.signIn();
        phone.grantAsked();
        phone.clickItem(R.id.third_list_gridview, 0);
        BackupActivity backup = (BackupActivity) phone.runUntil(BackupActivity.class, 5000);
        tap((Switch) backup.findViewById(R.id.btn_auto_backup_pic));
        tap((Switch) backup.findViewById(R.id.btn_wifi_backup));
        assertTrue(LoginManage.getInstance().getLoginSession().getUserSettings().getIsAutoBackupAlbum());
        assertFalse(LoginManage.getInstance().getLoginSession().getUserSettings().getIsBackupAlbumOnlyWifi());
        phone.click(R.id.select_backup_photo_dir);
        // Opening the album picker raises the storage prompt again, granted here.
        phone.grantAsked();
        phone.runUntil(SelectPhotoDirActivity.class, 5000);
        // Gives the directory list time to load before its first row is built.
        phone.runFor(1000);
        ListView dirs = phone.top().findViewById(R.id.listview_photo_dir);
        // Builds the first row through the adapter and clicks its state button, choosing the
        // album.
        dirs.getAdapter().getView(0, null, dirs).findViewById(R.id.btn_state).performClick();
        File nas = new File(standin.Settings.load().get("device.NAS1.folder"), "home/10001" + Constants.PRE_BANCKUP_PICTURE_BY_FOLDER + "Camera/p1.jpg");
        // Polls for up to 15 s of wall time, stepping the phone each pass, instead of waiting a
        // fixed time.
        long end = System.currentTimeMillis() + 15000;
        while (!nas.exists() && System.currentTimeMillis() < end) phone.step();
        assertTrue(nas.exists());
        dirs.getAdapter().getView(0, null, dirs).findViewById(R.id.btn_state).performClick(); // off again
        phone.runFor(500);
        com.telvelia.yunpan.model.oneos.user.LoginSession s = LoginManage.getInstance().getLoginSession();
        // Once the album is unchosen, the DAO lookup for this user's uid and this device's serial
        // must find nothing.
        assertTrue(com.telvelia.yunpan.db.dao.BackupFileDao.all(s.getUserInfo().getUid(), s.getDeviceInfo().getSn(), 2).isEmpty());
    }

    /** Storage / contacts permission denied: no album picker, no contacts backup; the dialog leads to the app's settings. */
    @Test
    public void deniedPermissionsLeadToAppSettings() {
        phone.signIn();
        phone.grantAsked();
        // Denied only after the prompts at sign-in were granted, so sign-in proceeds but the
        // backup screens see both permissions missing.
        org.robolectric.Shadows.shadowOf(phone.top().getApplication()).denyPermissions(READ_EXTERNAL_STORAGE, READ_CONTACTS);
        phone.clickItem(R.id.third_list_gridview, 0);
        tap((Switch) phone.runUntil(BackupActivity.class, 5000).findViewById(R.id.btn_auto_backup_pic));
        phone.click(R.id.select_backup_photo_dir);
        // With the prompt refused, no picker opens and BackupActivity stays on top.
        phone.denyAsked();
        assertTrue(phone.top() instanceof BackupActivity);
        // answerDialogOpening confirms the dialog and returns the intent it starts, which must
        // target the app details settings.
        assertEquals(SETTINGS, phone.answerDialogOpening().getAction());
        phone.click(R.id.backup_contacts_info);
        phone.runUntil(BackupContactsActivity.class, 5000);
        // The contacts screen asks for contacts on opening; this prompt and the one after starting
        // backup are both refused.
        phone.denyAsked();
        phone.click(R.id.btn_start_backup);
        phone.denyAsked();
        assertEquals(SETTINGS, phone.answerDialogOpening().getAction());
        phone.runFor(2000);
        // After the refusals the cloud count shown is still "0".
        assertEquals("0", text(phone, R.id.cloud_contacts_count));
    }

    @Test
    public void contactsBackupHistoryRestoreAndDelete() {
        // Book serves the contacts authority; its two seeded rows share raw contact id 1, making
        // one contact with a name and a phone.
        Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
        Book.rows.add(new Object[]{1L, NAME, "Lin"});
        Book.rows.add(new Object[]{1L, Phone.CONTENT_ITEM_TYPE, "555-0101"});
        phone.signIn();
        phone.grantAsked();
        phone.clickItem(R.id.third_list_gridview, 0);
        phone.runUntil(BackupActivity.class, 5000);
        phone.click(R.id.backup_contacts_info);
        phone.runUntil(BackupContactsActivity.class, 5000);
        phone.grantAsked();
        // The count query sees only the name row, so the phone count shows "1".
        assertEquals("1", text(phone, R.id.phone_contacts_count));
        phone.click(R.id.btn_start_backup);
        phone.grantAsked();
        long end = System.currentTimeMillis() + 15000;
        while (!"1".equals(text(phone, R.id.cloud_contacts_count)) && System.currentTimeMillis() < end) phone.step();
        assertEquals("1", text(phone, R.id.cloud_contacts_count));

        phone.click(R.id.contact_history);
        phone.runUntil(ContactsHistoryActivity.class, 5000);
        ListView list = ((PullToRefreshListView) phone.top().findViewById(R.id.listHistory_app)).getRefreshableView();
        end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() <= list.getHeaderViewsCount() && System.currentTimeMillis() < end) phone.step();
        // The first backup entry sits right after the headers.
        int row = list.getHeaderViewsCount();
        // Cleared so that only rows written by the restore are counted.
        Book.rows.clear();
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_recover).performClick();
        phone.answerDialog();
        phone.grantAsked();
        phone.runFor(3000);
        // Two rows means the restore inserted both the name and the phone number again.
        assertEquals(2, Book.rows.size());
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_delete).performClick();
        phone.answerDialog();
        phone.runFor(2000);
        assertEquals(phone.top().getString(R.string.delete_file_success), ShadowToast.getTextOfLatestToast());
        // After the delete only the header views remain, so the count equals the first data row's
        // position.
        assertEquals(row, list.getAdapter().getCount());
    }

    /**
     * Reads the text of a TextView on whichever activity is on top at the moment of the call.
     */
    private static String text(PhoneHost phone, int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }
}
