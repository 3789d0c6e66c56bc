/*
 * Shows how many contacts the phone holds, how many the latest cloud backup holds and when that
 * backup ran, and lets the user start a contacts backup through the shared BackupInfoManager.
 * onStart registers a listener with the manager and checks permissions, and onResume refreshes
 * both counts. A granted check from the button starts the backup, while the same check from
 * onStart only re-reads the local count. Manager callbacks are posted to the UI thread, where they
 * lock the button and write progress into the last-backup label until completion reloads the cloud
 * record. The cloud query is retried every two seconds while the token needs refreshing.
 */
package com.telvelia.yunpan.ui.tool.backup;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.BackupInfo;
import com.telvelia.yunpan.db.dao.BackupInfoDao;
import com.telvelia.yunpan.model.oneos.api.contacts.OneOSContactsRecordsAPI;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoException;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoManager;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoStep;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoType;
import com.telvelia.yunpan.model.oneos.backup.info.OnBackupInfoListener;
import com.telvelia.yunpan.model.oneos.backup.info.contact.CommonContacts.BackupRecordsItem;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.SystemUtil;
import com.telvelia.yunpan.utils.Utils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for contact backup; it handles clicks on the back button, the history link and the start
 * button through onClick.
 */
public class BackupContactsActivity extends BaseActivity implements View.OnClickListener {
    public final static String TAG="BackupContactsActivity";
    private Button mStartBackup;
    private TextView mPhoneContactsTv;
    private TextView mCloudContactsTv;
    private TextView mLastBackupTimeTv;

    /**
     * Both types are compared by reference in the listener, so events the shared manager raises
     * for other kinds of backup are ignored here.
     */
    private BackupInfoType mBackupContactsType = BackupInfoType.BACKUP_CONTACTS;
    private BackupInfoType mRecoveryContactsType = BackupInfoType.RECOVERY_CONTACTS;
    /**
     * Stays null until onStart runs; the permission path calls it only after that, because the
     * button check comes from user clicks on a started screen.
     */
    private BackupInfoManager mBackupInfoManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSystemBarStyle(R.color.backup_systemBar);
        setContentView(R.layout.activity_backup_contacts);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetched and given this screen's listener each time the activity starts, so progress
        // events for a backup already running reach the freshly shown views.
        mBackupInfoManager=BackupInfoManager.getInstance();
        mBackupInfoManager.setOnBackupInfoListener(mListener);
        // False means a granted check only refreshes the phone count; it never starts a backup on
        // its own.
        checkBackupPermissions(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both counts reload on every resume, so returning from the history screen or from system
        // settings shows current numbers.
        getBackupRecords();
        getPhoneContacts();
    }

    private void initViews(){
        ImageButton backIb = findViewById(R.id.ibtn_back);
        TextView history = findViewById(R.id.contact_history);
        mStartBackup = findViewById(R.id.btn_start_backup);
        backIb.setOnClickListener(this);
        history.setOnClickListener(this);
        mStartBackup.setOnClickListener(this);

        mPhoneContactsTv = findViewById(R.id.phone_contacts_count);
        mCloudContactsTv = findViewById(R.id.cloud_contacts_count);
        mLastBackupTimeTv = findViewById(R.id.last_backup_time);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.contact_history:
                Log.d(TAG, "onClick: history");
                Intent intent = new Intent(this,ContactsHistoryActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_start_backup:
                Log.d(TAG, "onClick: start backup");
                // True makes a granted check start the backup instead of just recounting contacts.
                checkBackupPermissions(true);
                break;
        }
    }

    /**
     * Requests the phone-state and contacts permissions, then either starts a backup (isOnclick
     * true) or refreshes the phone count (false); any denial shows a dialog that can open the
     * app's settings page.
     */
    private void checkBackupPermissions(final boolean isOnclick) {
        String[] permission = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CONTACTS
        };
        Log.d(TAG, "checkBackupPermissions: ========================");
        // Below API 23 permissions are granted at install time, so the code skips the runtime
        // request and acts at once.
        if(Build.VERSION.SDK_INT >= 23){
            // A second check while one is pending is dropped with no retry; for example, tapping
            // the button while onStart's request is still showing does nothing.
            if (Dexter.isRequestOngoing()) {
                return;
            }
            Dexter.checkPermissions(new MultiplePermissionsListener() {

                @Override public void onPermissionsChecked(MultiplePermissionsReport report) {

                    // If even one requested permission is refused, nothing is started or counted;
                    // the user is pointed to the settings screen instead.
                    if(!report.areAllPermissionsGranted()) {
                        new MiDialog.Builder(BackupContactsActivity.this)
                                .title(R.string.permission_denied)
                                .content(R.string.permission_denied_backup_contact)
                                .positive(R.string.settings)
                                .onPositive(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                        Utils.gotoAppDetailsSettings(BackupContactsActivity.this);
                                        dialog.dismiss();
                                    }
                                }).negative(R.string.cancel)
                                .onNegative(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                    }else{
                        if(isOnclick){
                           mBackupInfoManager.startBackupContacts();
                        }else{
                            getPhoneContacts();
                        }
                    }
                }
                // Continuing the token lets the system permission prompt appear without an extra
                // explanation step.
                @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }, permission);
        }else {
            if(isOnclick){
                mBackupInfoManager.startBackupContacts();
            }else {
                getPhoneContacts();
            }
        }
    }

    /**
     * Receives progress from the manager, which may call from a background thread, so every view
     * change is wrapped in runOnUiThread.
     */
    private OnBackupInfoListener mListener = new OnBackupInfoListener() {
        @Override
        public void onStart(BackupInfoType type) {
            // The button stays disabled for both backup and recovery of contacts, so a second
            // backup cannot be started while either runs.
            if(type==mBackupContactsType||type==mRecoveryContactsType){
                BackupContactsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartBackup.setEnabled(false);
                    }
                });
            }
        }

        @Override
        public void onBackup(BackupInfoType type,final BackupInfoStep step, int weight) {
            if(type==mBackupContactsType){
                BackupContactsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(step==BackupInfoStep.EXPORT) {
                            String exportTip = getResources().getString(R.string.exporting);
                            mLastBackupTimeTv.setText(exportTip);
                            Log.d(TAG, "run: onBackup====================================");
                        }else if(step==BackupInfoStep.UPLOAD){
                            String uploadTip = getResources().getString(R.string.tips_uploading);
                            mLastBackupTimeTv.setText(uploadTip);
                        }
                    }
                });
            }
        }

        @Override
        public void onComplete(final BackupInfoType type,final BackupInfoException e) {
            // On success the cloud record is reloaded, which replaces the status text with the new
            // count and time; on failure a dialog explains the error and the label keeps the last
            // status text.
            if(type==mBackupContactsType){
                BackupContactsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartBackup.setEnabled(true);
                        boolean isSuccess = e==null;
                        if(type==BackupInfoType.BACKUP_CONTACTS){
                            if(isSuccess){
                                mStartBackup.setEnabled(true);
                                getBackupRecords();
                                Log.d(TAG, "run: onComplete==========================");
                            }else{
                                notifyFailedInfo(type,e);
                            }
                        }
                    }
                });
            }else if(type==mRecoveryContactsType){
                BackupContactsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartBackup.setEnabled(true);
                        boolean isSuccess = e==null;

                        if(isSuccess){
                            getBackupRecords();
                        }else{
                            notifyFailedInfo(type,e);
                        }
                    }
                });
            }
        }

        @Override
        public void onTransferring(final BackupInfoType type, final BackupInfoStep step, final Long total, final Long finish) {
            if(type==mBackupContactsType){
                BackupContactsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartBackup.setEnabled(false);
                        // Only the export step shows a count for backup; other steps leave the
                        // previous tip in place.
                        if(step==BackupInfoStep.EXPORT&&type==BackupInfoType.BACKUP_CONTACTS){
                            String check = getResources().getString(R.string.is_backup);
                            mLastBackupTimeTv.setText(check + String.valueOf(finish) + "/" + String.valueOf(total));
                            Log.d(TAG, "run: onTransferring=========================");
                        }

                    }
                });
            }else if(type==mRecoveryContactsType){
                BackupContactsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartBackup.setEnabled(false);
                        // For recovery only the import step is counted, using the recovering text
                        // as prefix.
                        if(step==BackupInfoStep.IMPORT){
                            String check = getResources().getString(R.string.recovering);
                            mLastBackupTimeTv.setText(check + String.valueOf(finish) + "/" + String.valueOf(total));
                        }

                    }
                });
            }

        }
    };

    /**
     * Picks a title and message for a failed run and shows them in a one-button dialog; null type
     * or error shows nothing.
     */
    private void notifyFailedInfo(BackupInfoType type,BackupInfoException e){
        if(e !=null&&type!=null){
            // Defaults serve the recovery cases left unmatched below; for example
            // RECOVERY_CONTACTS with DOWNLOAD_ERROR keeps both defaults.
            int title =  R.string.recover_failed;
            int content =  R.string.recovery_exception_upload;
            // Backup failures always switch the title to sync failed, with the message chosen by
            // error: export error, nothing to back up, or a general sync exception.
            if(type==BackupInfoType.BACKUP_CONTACTS){
                if(e==BackupInfoException.ERROR_EXPORT){
                    content = R.string.error_export_contacts;
                    title = R.string.sync_failed;
                }else if(e==BackupInfoException.NO_BACKUP){
                    content = R.string.no_contact_to_sync;
                    title = R.string.sync_failed;
                }else{
                    content = R.string.sync_exception_download;
                    title = R.string.sync_failed;
                }
            }else if(type==BackupInfoType.RECOVERY_CONTACTS){
                if(e==BackupInfoException.NO_RECOVERY){
                    content = R.string.no_contact_to_recover;
                }else if(e!=BackupInfoException.DOWNLOAD_ERROR){
                    content =  R.string.error_import_contacts;
                }

            }else if(type==BackupInfoType.BACKUP_SMS){
                if(e==BackupInfoException.ERROR_EXPORT){
                    content = R.string.error_export_sms;
                    title = R.string.sync_failed;
                }else if(e==BackupInfoException.NO_BACKUP){
                    content = R.string.no_sms_to_sync;
                    title = R.string.sync_failed;
                }else{
                    content = R.string.sync_exception_download;
                    title = R.string.sync_failed;
                }
            }else{
                if(e==BackupInfoException.NO_RECOVERY){
                    content = R.string.no_sms_to_recover;
                }else if(e!=BackupInfoException.DOWNLOAD_ERROR){
                    content =  R.string.error_import_sms;
                }
            }

            // Callbacks can arrive after the activity is gone, and showing a dialog on a destroyed
            // activity would fail, so the dialog is skipped then.
            if(!isDestroyed()) {
                MiDialog.Builder builder = new MiDialog.Builder(this)
                        .title(title)
                        .content(content)
                        .neutral(R.string.confirm)
                        .onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }
    }

    /**
     * Counts phone contacts by querying only the _ID column of the contacts table and showing the
     * row count; if the query throws, for example without contacts permission, the error is
     * printed and the label keeps its old value.
     */
    private void getPhoneContacts(){
        String[] projection = new String[]{ContactsContract.Contacts._ID};
        ContentResolver resolver = getContentResolver();
        try{
            Cursor phoneCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
            if (phoneCursor != null){
                Log.d(TAG, "getPhoneContacts: phoneCursor size =" + phoneCursor.getCount());
                mPhoneContactsTv.setText(String.valueOf(phoneCursor.getCount()));
                // The cursor is closed once the count is read; a null cursor leaves the label
                // unchanged.
                phoneCursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the same two labels from the locally stored backup history for the logged-in user
     * instead of from the server; with no session or no user info it changes nothing.
     */
    private void getBackupFile(){
        //get the latest backup file
        LoginSession loginSession=LoginManage.getInstance().getLoginSession();
        if(loginSession==null||loginSession.getUserInfo()==null){
            return;
        }

        BackupInfo res= BackupInfoDao.getBackupHistory(loginSession.getUserInfo().getId(),BackupInfoType.BACKUP_CONTACTS);
        if(res!=null){
            int backupCount = res.getCount();
            // The stored time is formatted for the device's zone in year-month-day
            // hour:minute:second form.
            String backupTime = FileUtils.fmtTimeByZone(res.getTime(),"yyyy-MM-dd HH:mm:ss");
            mLastBackupTimeTv.setText(getResources().getString(R.string.txt_backup_last)+backupTime);
            mCloudContactsTv.setText(String.valueOf(backupCount));

        }else{
            mLastBackupTimeTv.setText(getResources().getString(R.string.not_sync));
            mCloudContactsTv.setText("0");
        }
    }

    /**
     * Loads the newest cloud backup record and shows its count and time, or "not synced" and 0
     * when the list is empty.
     */
    private void getBackupRecords(){
        // While a token refresh is needed, the same call is re-posted every two seconds with no
        // limit; the Handler uses the looper of the calling thread.
        if(isNeedRefreshToken()){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBackupRecords();
                }
            },2000);

        }else {
            final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            OneOSContactsRecordsAPI contactsRecordsAPI = new OneOSContactsRecordsAPI(loginSession);
            contactsRecordsAPI.setOnRequestListener(new OneOSContactsRecordsAPI.OnRequestListener() {

                @Override
                public void onStart(String TAG) {

                }

                @Override
                public void onSuccess(String TAG, ArrayList<BackupRecordsItem> items) {
                    // Only the first item is read; the request below passes 0 and 1 as its paging
                    // arguments.
                    if (!items.isEmpty()) {
                        Integer backupCount = items.get(0).getCount();
                        String backupTime = FileUtils.fmtTimeByZone(items.get(0).getCreateTime(), "yyyy-MM-dd HH:mm:ss");
                        mLastBackupTimeTv.setText(getResources().getString(R.string.txt_backup_last) + backupTime);
                        mCloudContactsTv.setText(String.valueOf(backupCount));

                    } else {
                        mLastBackupTimeTv.setText(getResources().getString(R.string.not_sync));
                        mCloudContactsTv.setText("0");
                    }
                }

                @Override
                public void onFailure(String TAG, int errorNo, String strMsg) {
                    // Failure code -40001 triggers a token refresh and a retry after two seconds;
                    // any other failure leaves the labels as they are.
                    if (errorNo == -40001) {
                        TokenManage.getInstance().refreshToken();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getBackupRecords();
                            }
                        }, 2000);
                    }
                }
            });
            // Extra request fields name the client platform and send the device identifier from
            // SystemUtil.getIMEI as cli_sn.
            Map<String,Object> extMap = new HashMap<>();
            extMap.put("client","android");
            extMap.put("cli_sn", SystemUtil.getIMEI(this));
            contactsRecordsAPI.records(0, 1,extMap);
        }
    }
}
