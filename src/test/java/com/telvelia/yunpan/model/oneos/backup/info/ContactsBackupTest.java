/*
 * Backs up a four-row phonebook served by the Phonebook provider to the NAS, then restores it
 * twice: once from the backup file and once from the backup record. BackupInfoManager reports each
 * run through a proxy listener that puts onComplete's arguments into done, and awaitRun() consumes
 * them while pumping the main looper. The provider's rows are cleared between backup and restore,
 * so every row present afterwards comes from a restore. The NAS backup folder is emptied first, so
 * the backup leaves exactly one file there.
 */
package com.telvelia.yunpan.model.oneos.backup.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import com.telvelia.yunpan.model.oneos.api.NasApiTestBase;
import com.telvelia.yunpan.model.oneos.api.contacts.OneOSContactsRecordsAPI;
import com.telvelia.yunpan.model.oneos.backup.info.contact.CommonContacts.BackupRecordsItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.PhoneProcess;

/**
 * Contacts backup and restore through the NAS stand-in: the phone's contacts come
 * back after they were lost, from the backup record and from the backup file, without duplicates.
 */
@Config(application = PhoneProcess.class)
public class ContactsBackupTest extends NasApiTestBase {
    /** The phone's contacts data rows: raw contact id, mime type, value. */
    public static class Phonebook extends ContentProvider {
        /**
         * Static so that the test and the provider instance Robolectric creates share the same
         * rows; the test clears it before use.
         */
        static final List<Object[]> rows = new ArrayList<>();
        /**
         * Source of the ids returned by insert, raised on every insert whatever the URI, so each
         * id is new.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and order are ignored, so every row is returned. Each row
            // supplies three values, so the projection must name exactly three columns or
            // MatrixCursor.addRow throws IllegalArgumentException.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : rows) {
                c.addRow(new Object[]{row[0], row[1], row[2]});
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // Only inserts on a /data path add a row; any other insert just receives the next id.
            if (uri.getPath().startsWith("/data")) {
                rows.add(new Object[]{v.getAsLong(Data.RAW_CONTACT_ID), v.getAsString(Data.MIMETYPE), v.getAsString(Data.DATA1)});
            }
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Deletes and updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Mime types of the two rows each contact has, name and phone.
     */
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    /**
     * Arguments of the last onComplete, consumed by awaitRun.
     */
    private final AtomicReference<Object[]> done = new AtomicReference<>();

    @Test
    public void contactsComeBackFromTheRecordAndTheFileWithoutDuplicates() throws Exception {
        // Registers Phonebook under the contacts authority, so contact queries and inserts on that
        // authority reach it.
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        Phonebook.rows.clear();
        Phonebook.rows.add(new Object[]{1L, NAME, "Lin"});
        Phonebook.rows.add(new Object[]{1L, PHONE, "555-0101"});
        Phonebook.rows.add(new Object[]{2L, NAME, "Chen"});
        Phonebook.rows.add(new Object[]{2L, PHONE, "555-0102"});
        // A snapshot of the original rows, compared in order with the restored ones.
        List<Object[]> phonebook = new ArrayList<>(Phonebook.rows);
        BackupInfoManager manager = BackupInfoManager.getInstance();
        // Only onComplete is handled, by storing its arguments; every other listener method
        // returns null.
        manager.setOnBackupInfoListener((OnBackupInfoListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnBackupInfoListener.class}, (p, m, a) -> m.getName().equals("onComplete") ? done.getAndSet(a) : null));
        File nasDir = new File(settings.get("device.NAS1.folder"), "home/10001" + BackupInfoManager.BACKUP_DIR);
        // Clears earlier backups, so the single file listed after this backup is the one just
        // made.
        for (File f : nasDir.exists() ? nasDir.listFiles() : new File[0]) {
            f.delete();
        }

        manager.startBackupContacts();
        // Element 1 is the run's exception, so null means the backup ended without one.
        assertNull(awaitRun()[1]);
        AtomicReference<Object[]> r = new AtomicReference<>();
        OneOSContactsRecordsAPI records = new OneOSContactsRecordsAPI(session);
        records.setOnRequestListener(listener(OneOSContactsRecordsAPI.OnRequestListener.class, r));
        // Asks for records 0 to 200; the first must count 2 contacts.
        records.records(0, 200, null);
        @SuppressWarnings("unchecked")
        BackupRecordsItem record = ((List<BackupRecordsItem>) await(r)[0]).get(0);
        assertEquals(Integer.valueOf(2), record.getCount());
        String[] files = nasDir.list();
        assertEquals(1, files.length);

        Phonebook.rows.clear();
        // The first restore reads the backup file by its NAS path and the second the backup record
        // by id; both must end without an exception.
        manager.startRecoverContacts(BackupInfoManager.BACKUP_DIR + files[0]);
        assertNull(awaitRun()[1]);
        manager.startRecoverContacts(record.getId());
        assertNull(awaitRun()[1]);
        // Two restores of the same two contacts still leave four data rows, so the second adds
        // nothing, and the rows keep the original mime types and values in order.
        assertEquals(4, Phonebook.rows.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(phonebook.get(i)[1], Phonebook.rows.get(i)[1]);
            assertEquals(phonebook.get(i)[2], Phonebook.rows.get(i)[2]);
        }
        // The two restored contacts must carry different raw contact ids.
        assertTrue((Long) Phonebook.rows.get(0)[0] != (Long) Phonebook.rows.get(2)[0]);
    }

    /** Waits for the run's onComplete: {type, exception}. */
    private Object[] awaitRun() throws InterruptedException {
        // Polls for up to 15 s, running main-looper tasks and sleeping 5 ms between checks;
        // getAndSet(null) consumes the result, so the next call waits for a new run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object[] a = done.getAndSet(null);
            if (a != null) {
                return a;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        throw new AssertionError("run did not end");
    }
}
