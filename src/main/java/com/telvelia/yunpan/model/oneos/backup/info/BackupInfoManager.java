/*
 * Backs up the phone's contacts and SMS to the NAS and restores them, allowing one run at a time
 * through the isRunning flag. Each public start method first calls begin(), which claims the run,
 * fires onStart and returns the login session, then moves the work to a new worker thread through
 * runWorker or an API callback. Every run is ended by complete(), which frees the flag and passes
 * the error, or null on success, to the listener. Contacts backup reads the phone, registers a
 * backup with the NAS service, pushes pages of contacts and then uploads a JSON file, while SMS
 * backup only uploads the file. Restores download the items and insert only those whose key the
 * phone does not already hold.
 */
package com.telvelia.yunpan.model.oneos.backup.info;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.db.bean.BackupInfo;
import com.telvelia.yunpan.db.dao.BackupInfoDao;
import com.telvelia.yunpan.model.log.LogLevel;
import com.telvelia.yunpan.model.log.Logger;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.api.OneOSListDirAPI;
import com.telvelia.yunpan.model.oneos.api.contacts.OneOSContactsListAPI;
import com.telvelia.yunpan.model.oneos.api.contacts.OneOSStartContactAPI;
import com.telvelia.yunpan.model.oneos.api.contacts.OneOSUploadContactAPI;
import com.telvelia.yunpan.model.oneos.backup.info.contact.CommonContacts.ContactsBean;
import com.telvelia.yunpan.model.oneos.transfer.TransferManager;
import com.telvelia.yunpan.model.oneos.transfer.TransferState;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.model.oneos.transfer.UploadFileThread;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.GsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backs up and restores the phone's contacts and SMS through the NAS, one run at a time:
 * contacts go to the NAS contacts backup service (/oneapi/backup) and, as a file, to
 * {@link #BACKUP_DIR}; SMS go there as a file only. Files are named "&lt;epoch ms&gt;-contacts.json"
 * and "&lt;epoch ms&gt;-sms.json". Restoring skips items the phone already has.
 */
public class BackupInfoManager {
    /**
     * Used as the log tag and as the name of every worker thread.
     */
    private static final String TAG = "BackupInfoManager";
    /**
     * Both kinds of backup file go into this one NAS folder: uploadFile writes there and
     * startRecoverSMS lists it.
     */
    public static final String BACKUP_DIR = "/.contactsfromandroid/";
    /**
     * The part before the first '-' of a file name is an epoch-millisecond number that fileTime
     * parses, so "123-contacts.json" gives 123.
     */
    private static final String CONTACTS_FILE = "-contacts.json";
    private static final String SMS_FILE = "-sms.json";
    /**
     * Contacts sent per pushSync call: 450 contacts go out as pushes of 200, 200 and 50.
     */
    private static final int PAGE_SIZE = 200;

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static BackupInfoManager sInstance;
    /**
     * Set from any thread and read from workers and API callbacks. Each use copies it to a local
     * first, so a concurrent setOnBackupInfoListener(null) cannot land between the null check and
     * the call.
     */
    private volatile OnBackupInfoListener mListener;
    /**
     * Guarded by this; set in begin and cleared in complete. While it is true, a new start call
     * returns without any callback.
     */
    private boolean isRunning = false;

    /** One message as it is backed up and restored. */
    static class SmsBean {
        String address;
        String body;
        /**
         * The provider's DATE value; together with address and body it forms the key that restores
         * use to skip messages the phone already has.
         */
        long date;
        /**
         * type and read are copied raw from the provider and written back unchanged on restore.
         */
        int type;
        int read;
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized BackupInfoManager getInstance() {
        if (sInstance == null) {
            sInstance = new BackupInfoManager();
        }
        return sInstance;
    }

    /**
     * A null listener is allowed; callbacks are then skipped.
     */
    public void setOnBackupInfoListener(OnBackupInfoListener listener) {
        mListener = listener;
    }

    public void startBackupContacts() {
        final BackupInfoType type = BackupInfoType.BACKUP_CONTACTS;
        final LoginSession session = begin(type);
        if (session == null) {
            return;
        }
        runWorker(new Runnable() {
            @Override
            public void run() {
                // Final so the onSuccess callback below can hand the same list to pushContacts.
                final List<ContactsBean> contacts;
                try {
                    // A null cursor makes readContacts throw IllegalStateException, and a missing
                    // permission raises a SecurityException; both are RuntimeExceptions, so both
                    // end as ERROR_EXPORT.
                    contacts = new ArrayList<>(readContacts(resolver()).values());
                } catch (RuntimeException e) {
                    Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Export contacts failed", e);
                    complete(type, BackupInfoException.ERROR_EXPORT);
                    return;
                }
                if (contacts.isEmpty()) {
                    complete(type, BackupInfoException.NO_BACKUP);
                    return;
                }
                // Reading happens in one pass, so the export step is reported as already complete
                // (done equals total).
                progress(type, BackupInfoStep.EXPORT, contacts.size(), contacts.size());
                // Registers a new backup with the NAS contacts service; the id handed to onSuccess
                // tags every page that pushContacts sends.
                OneOSStartContactAPI api = new OneOSStartContactAPI(session);
                api.setOnRequestListener(new OneOSStartContactAPI.OnRequestListener() {
                    @Override
                    public void onStart(String url) {
                    }

                    @Override
                    public void onSuccess(String url, final int id) {
                        // pushContacts makes blocking pushSync calls and a blocking upload, so it
                        // gets its own worker instead of running on the thread that delivers
                        // onSuccess.
                        runWorker(new Runnable() {
                            @Override
                            public void run() {
                                pushContacts(session, id, contacts);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String url, int errorNo, String strMsg) {
                        Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Request backup failed: " + errorNo + " " + strMsg);
                        complete(type, BackupInfoException.UPLOAD_ERROR);
                    }
                });
                api.request();
            }
        });
    }

    public void startBackupSMS() {
        final BackupInfoType type = BackupInfoType.BACKUP_SMS;
        final LoginSession session = begin(type);
        if (session == null) {
            return;
        }
        runWorker(new Runnable() {
            @Override
            public void run() {
                List<SmsBean> messages;
                try {
                    messages = new ArrayList<>(readSms(resolver()).values());
                } catch (RuntimeException e) {
                    Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Export SMS failed", e);
                    complete(type, BackupInfoException.ERROR_EXPORT);
                    return;
                }
                if (messages.isEmpty()) {
                    complete(type, BackupInfoException.NO_BACKUP);
                    return;
                }
                progress(type, BackupInfoStep.EXPORT, messages.size(), messages.size());
                // One timestamp names the file and dates the local record, so the two match.
                long time = System.currentTimeMillis();
                if (!uploadFile(session, type, time + SMS_FILE, messages)) {
                    complete(type, BackupInfoException.UPLOAD_ERROR);
                    return;
                }
                // Stores a local history entry holding the user id, type, message count and time,
                // written only after the upload succeeded.
                BackupInfoDao.insert(new BackupInfo(session.getUserInfo().getId(), type, messages.size(), time));
                complete(type, null);
            }
        });
    }

    /** Restores the contacts of a backup of the NAS contacts backup service. */
    public void startRecoverContacts(final int id) {
        final BackupInfoType type = BackupInfoType.RECOVERY_CONTACTS;
        final LoginSession session = begin(type);
        if (session == null) {
            return;
        }
        runWorker(new Runnable() {
            @Override
            public void run() {
                final List<ContactsBean> contacts = new ArrayList<>();
                // pages[0] holds the page count and pages[1] the total; an array lets the
                // anonymous listener write them. Both start at 0.
                final int[] pages = {0, 0};
                OneOSContactsListAPI api = new OneOSContactsListAPI(session);
                api.setOnRequestListener(new OneOSContactsListAPI.OnRequestListener() {
                    @Override
                    public void onStart(String url) {
                    }

                    @Override
                    public void onSuccess(String url, int total, int pageCount, int page, ArrayList<ContactsBean> data) {
                        pages[0] = pageCount;
                        pages[1] = total;
                        contacts.addAll(data);
                    }

                    @Override
                    public void onFailure(String url, int errorNo, String strMsg) {
                        Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "List backup failed: " + errorNo + " " + strMsg);
                    }
                });
                // The loop reads pages and contacts right after list returns, so it depends on
                // onSuccess having run by then. With 450 contacts in 3 pages it fetches pages 0, 1
                // and 2 and reports 200, 400 and 450 of 450. If pageCount stays 0, only page 0 is
                // fetched.
                int page = 0;
                do {
                    if (!api.list(page, id)) {
                        complete(type, BackupInfoException.DOWNLOAD_ERROR);
                        return;
                    }
                    progress(type, BackupInfoStep.DOWNLOAD, pages[1], contacts.size());
                } while (++page < pages[0]);
                // An empty result ends the run with NO_RECOVERY inside importContacts.
                importContacts(type, contacts);
            }
        });
    }

    /** Restores the contacts of a backup file of {@link #BACKUP_DIR}. */
    public void startRecoverContacts(final String nasFilePath) {
        final BackupInfoType type = BackupInfoType.RECOVERY_CONTACTS;
        final LoginSession session = begin(type);
        if (session == null) {
            return;
        }
        runWorker(new Runnable() {
            @Override
            public void run() {
                // On failure downloadFile has already completed the run and returns null, so
                // nothing more is done here.
                List<ContactsBean> contacts = downloadFile(session, type, nasFilePath,
                        new TypeToken<List<ContactsBean>>() {
                        });
                if (contacts != null) {
                    importContacts(type, contacts);
                }
            }
        });
    }

    /** Restores the messages of the newest SMS backup file of {@link #BACKUP_DIR}. */
    public void startRecoverSMS() {
        final BackupInfoType type = BackupInfoType.RECOVERY_SMS;
        final LoginSession session = begin(type);
        if (session == null) {
            return;
        }
        // The listing runs before any worker exists; only its callbacks decide how the run ends.
        OneOSListDirAPI api = new OneOSListDirAPI(session, BACKUP_DIR);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, String path, ArrayList<OneOSFile> files) {
                // Picks the SMS file with the largest name prefix, ignoring contacts files. For
                // "5-sms.json", "x-sms.json", "9-sms.json" and "9-contacts.json" it chooses
                // "9-sms.json"; "x-sms.json" counts as 0.
                OneOSFile newest = null;
                for (OneOSFile file : files) {
                    if (file.getName().endsWith(SMS_FILE)
                            && (newest == null || fileTime(file) > fileTime(newest))) {
                        newest = file;
                    }
                }
                if (newest == null) {
                    complete(type, BackupInfoException.NO_RECOVERY);
                    return;
                }
                final String nasPath = newest.getPath();
                // Download and insert are blocking, so they run on a worker.
                runWorker(new Runnable() {
                    @Override
                    public void run() {
                        List<SmsBean> messages = downloadFile(session, type, nasPath,
                                new TypeToken<List<SmsBean>>() {
                                });
                        if (messages != null) {
                            importSms(type, messages);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                // Error -40004 is reported as NO_RECOVERY and any other error as DOWNLOAD_ERROR.
                complete(type, errorNo == -40004 ? BackupInfoException.NO_RECOVERY
                        : BackupInfoException.DOWNLOAD_ERROR);
            }
        });
        api.list();
    }

    // ---- runs

    /** Starts a run: the session, or null when another run is going on or nobody is logged in. */
    private LoginSession begin(BackupInfoType type) {
        // Checking and setting under one lock means two concurrent start calls cannot both get
        // through.
        synchronized (this) {
            if (isRunning) {
                return null;
            }
            isRunning = true;
        }
        // onStart fires before the login check, so a missing session gives onStart followed by
        // onComplete with an error.
        OnBackupInfoListener listener = mListener;
        if (listener != null) {
            listener.onStart(type);
        }
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            // Backup types report UPLOAD_ERROR and restore types DOWNLOAD_ERROR; null is still
            // returned, so the caller stops.
            complete(type, type == BackupInfoType.BACKUP_CONTACTS || type == BackupInfoType.BACKUP_SMS
                    ? BackupInfoException.UPLOAD_ERROR : BackupInfoException.DOWNLOAD_ERROR);
        }
        return session;
    }

    private void complete(BackupInfoType type, BackupInfoException e) {
        // The flag is cleared before the listener is told, so onComplete can start the next run
        // right away.
        synchronized (this) {
            isRunning = false;
        }
        OnBackupInfoListener listener = mListener;
        if (listener != null) {
            listener.onComplete(type, e);
        }
    }

    private void progress(BackupInfoType type, BackupInfoStep step, long total, long done) {
        OnBackupInfoListener listener = mListener;
        if (listener != null) {
            // onBackup gets a percentage and onTransferring the raw counts; 50 done of 200 gives
            // 25. The product uses long arithmetic, and a total of 0 or less reports 100, which
            // avoids dividing by zero.
            listener.onBackup(type, step, total <= 0 ? 100 : (int) (done * 100 / total));
            listener.onTransferring(type, step, total, done);
        }
    }

    /**
     * Each call starts a new thread; nothing limits how many run at once.
     */
    private static void runWorker(Runnable runnable) {
        new Thread(runnable, TAG).start();
    }

    private static ContentResolver resolver() {
        return MyApplication.getAppContext().getContentResolver();
    }

    private void pushContacts(LoginSession session, int id, List<ContactsBean> contacts) {
        BackupInfoType type = BackupInfoType.BACKUP_CONTACTS;
        OneOSUploadContactAPI api = new OneOSUploadContactAPI(session);
        long createAt = 0;
        // 450 contacts give the sublists [0,200), [200,400) and [400,450), with progress 200, 400
        // and 450 of 450. A createAt of 0 or less from any page ends the run with UPLOAD_ERROR and
        // nothing further is sent.
        for (int from = 0; from < contacts.size(); from += PAGE_SIZE) {
            int to = Math.min(from + PAGE_SIZE, contacts.size());
            createAt = api.pushSync(id, new ArrayList<>(contacts.subList(from, to)));
            if (createAt <= 0) {
                complete(type, BackupInfoException.UPLOAD_ERROR);
                return;
            }
            progress(type, BackupInfoStep.UPLOAD, contacts.size(), to);
        }
        // The createAt of the last page, times 1000, names the file and dates the local record, so
        // both follow the value the NAS service returned.
        if (!uploadFile(session, type, createAt * 1000 + CONTACTS_FILE, contacts)) {
            complete(type, BackupInfoException.UPLOAD_ERROR);
            return;
        }
        BackupInfoDao.insert(new BackupInfo(session.getUserInfo().getId(), type, contacts.size(), createAt * 1000));
        complete(type, null);
    }

    // ---- NAS files

    private boolean uploadFile(LoginSession session, BackupInfoType type, String name, Object items) {
        // A temporary file in the app cache holding the items as UTF-8 JSON; its name becomes the
        // NAS file name under BACKUP_DIR.
        File file = new File(MyApplication.getAppContext().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(GsonUtils.encodeJSON(items).getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Write backup file failed", e);
            return false;
        }
        UploadElement element = new UploadElement(file, BACKUP_DIR, true);
        // run() is called directly rather than start(), so the upload finishes on this worker
        // before its state is read. The cache file is then deleted whatever the outcome.
        new UploadFileThread(element, session, null).run();
        file.delete();
        progress(type, BackupInfoStep.UPLOAD, 1, 1);
        // Only a COMPLETE state counts as success.
        return element.getState() == TransferState.COMPLETE;
    }

    /** The items of a backup file, or null after completing the run with the error. */
    private <T> List<T> downloadFile(LoginSession session, BackupInfoType type, String nasPath, TypeToken<List<T>> token) {
        String json;
        try {
            // genOpenUrl turns the NAS path into a URL for the session; the connect timeout is 10
            // s and the read timeout 30 s.
            HttpURLConnection conn = (HttpURLConnection) new URL(OneOSAPIs.genOpenUrl(session, nasPath)).openConnection();
            try {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                // A non-200 answer is turned into an IOException so it takes the same
                // DOWNLOAD_ERROR path as a network failure.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("http " + conn.getResponseCode());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[8192];
                // The whole body is held in memory before it is decoded.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                json = out.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Download " + nasPath + " failed", e);
            complete(type, BackupInfoException.DOWNLOAD_ERROR);
            return null;
        }
        progress(type, BackupInfoStep.DOWNLOAD, 1, 1);
        try {
            // A null result or a parse exception both end the run with NO_RECOVERY.
            List<T> items = GsonUtils.decodeJSON(json, token.getType());
            if (items != null) {
                return items;
            }
        } catch (RuntimeException e) {
            Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Bad backup file " + nasPath, e);
        }
        complete(type, BackupInfoException.NO_RECOVERY);
        return null;
    }

    private static long fileTime(OneOSFile file) {
        try {
            // Returns the number before the first '-', or 0 when that part is not a number.
            return Long.parseLong(file.getName().split("-")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- phone contacts

    /** The phone's contacts by contact id. */
    private static Map<Long, ContactsBean> readContacts(ContentResolver resolver) {
        // A LinkedHashMap keeps the cursor order, which is sorted by contact id. A contact is
        // created on its first row with a non-empty value, and rows with empty values are skipped.
        // A contact without a name row keeps the name given at construction, and a later name row
        // overwrites an earlier one.
        Map<Long, ContactsBean> contacts = new LinkedHashMap<>();
        Cursor cursor = resolver.query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1},
                Data.MIMETYPE + " IN (?,?,?)",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE},
                Data.CONTACT_ID);
        if (cursor == null) {
            throw new IllegalStateException("No contacts provider");
        }
        try {
            while (cursor.moveToNext()) {
                String value = cursor.getString(2);
                if (EmptyUtils.isEmpty(value)) {
                    continue;
                }
                ContactsBean contact = contacts.get(cursor.getLong(0));
                if (contact == null) {
                    contact = new ContactsBean(null);
                    contacts.put(cursor.getLong(0), contact);
                }
                String mimeType = cursor.getString(1);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.setName(value);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getPhones().add(value);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getEmails().add(value);
                }
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    private static String key(ContactsBean contact) {
        // Built from the name and the lists' toString forms, so the same numbers in a different
        // order give a different key.
        return contact.getName() + "|" + contact.getPhones() + "|" + contact.getEmails();
    }

    private void importContacts(BackupInfoType type, List<ContactsBean> contacts) {
        if (contacts.isEmpty()) {
            complete(type, BackupInfoException.NO_RECOVERY);
            return;
        }
        try {
            ContentResolver resolver = resolver();
            // Holds the phone's own keys. add returns false for a contact already on the phone or
            // already seen earlier in the backup, so each is inserted at most once.
            Set<String> existing = new HashSet<>();
            for (ContactsBean contact : readContacts(resolver).values()) {
                existing.add(key(contact));
            }
            int done = 0;
            for (ContactsBean contact : contacts) {
                // Null entries are skipped but still counted, so progress still reaches the list
                // size.
                if (contact != null && existing.add(key(contact))) {
                    insertContact(resolver, contact);
                }
                progress(type, BackupInfoStep.IMPORT, contacts.size(), ++done);
            }
        } catch (RuntimeException e) {
            // Contacts inserted before the failure stay on the phone.
            Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Import contacts failed", e);
            complete(type, BackupInfoException.ERROR_IMPORT);
            return;
        }
        complete(type, null);
    }

    private static void insertContact(ContentResolver resolver, ContactsBean contact) {
        ContentValues values = new ContentValues();
        // Null account type and name make the raw contact a local, device-only one.
        values.putNull(RawContacts.ACCOUNT_TYPE);
        values.putNull(RawContacts.ACCOUNT_NAME);
        // The new raw contact's id links every data row inserted below. A failed insert throws,
        // which importContacts turns into ERROR_IMPORT.
        Uri raw = resolver.insert(RawContacts.CONTENT_URI, values);
        if (raw == null) {
            throw new IllegalStateException("Contact not inserted");
        }
        long rawId = ContentUris.parseId(raw);
        if (!EmptyUtils.isEmpty(contact.getName())) {
            insertData(resolver, rawId, StructuredName.CONTENT_ITEM_TYPE, contact.getName(), null);
        }
        for (String phone : contact.getPhones()) {
            insertData(resolver, rawId, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
        }
        for (String email : contact.getEmails()) {
            insertData(resolver, rawId, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_OTHER);
        }
    }

    private static void insertData(ContentResolver resolver, long rawId, String mimeType, String value, Integer kind) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, value);
        // DATA2 holds the phone or email kind; name rows pass null and set none.
        if (kind != null) {
            values.put(Data.DATA2, kind);
        }
        if (resolver.insert(Data.CONTENT_URI, values) == null) {
            throw new IllegalStateException("Contact data not inserted");
        }
    }

    // ---- phone messages

    /** The phone's messages by date, address and text. */
    private static Map<String, SmsBean> readSms(ContentResolver resolver) {
        // Keyed by key(SmsBean), so rows sharing date, address and body collapse into one, with
        // the later row kept.
        Map<String, SmsBean> messages = new LinkedHashMap<>();
        Cursor cursor = resolver.query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ}, null, null, Telephony.Sms.DATE);
        if (cursor == null) {
            throw new IllegalStateException("No SMS provider");
        }
        try {
            while (cursor.moveToNext()) {
                SmsBean sms = new SmsBean();
                sms.address = cursor.getString(0);
                sms.body = cursor.getString(1);
                sms.date = cursor.getLong(2);
                sms.type = cursor.getInt(3);
                sms.read = cursor.getInt(4);
                messages.put(key(sms), sms);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    private static String key(SmsBean sms) {
        return sms.date + "|" + sms.address + "|" + sms.body;
    }

    private void importSms(BackupInfoType type, List<SmsBean> messages) {
        if (messages.isEmpty()) {
            complete(type, BackupInfoException.NO_RECOVERY);
            return;
        }
        try {
            ContentResolver resolver = resolver();
            // Seeded with the phone's keys; add also skips repeats inside the backup itself.
            Set<String> existing = new HashSet<>(readSms(resolver).keySet());
            int done = 0;
            for (SmsBean sms : messages) {
                if (existing.add(key(sms))) {
                    ContentValues values = new ContentValues();
                    values.put(Telephony.Sms.ADDRESS, sms.address);
                    values.put(Telephony.Sms.BODY, sms.body);
                    values.put(Telephony.Sms.DATE, sms.date);
                    values.put(Telephony.Sms.TYPE, sms.type);
                    values.put(Telephony.Sms.READ, sms.read);
                    // A null insert throws, ending the run with ERROR_IMPORT; messages inserted
                    // before it stay on the phone.
                    if (resolver.insert(Telephony.Sms.CONTENT_URI, values) == null) {
                        throw new IllegalStateException("Message not inserted (not the default SMS app?)");
                    }
                }
                progress(type, BackupInfoStep.IMPORT, messages.size(), ++done);
            }
        } catch (RuntimeException e) {
            Logger.p(LogLevel.ERROR, TransferManager.IS_LOG, TAG, "Import SMS failed", e);
            complete(type, BackupInfoException.ERROR_IMPORT);
            return;
        }
        complete(type, null);
    }
}
