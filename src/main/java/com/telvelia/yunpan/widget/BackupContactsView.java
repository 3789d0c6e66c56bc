/*
 * A LinearLayout panel lets the user back up contacts and SMS and restore them, showing the last
 * backup time and live progress for each category. Button clicks go through
 * checkBackupPermissions, which asks for one runtime permission through Dexter. On grant it either
 * starts a backup on the shared BackupInfoManager or opens a BackupPopupView where the user picks
 * a file to restore from. The manager reports back through mListener, whose callbacks post to the
 * UI thread to disable a category's two buttons while a job runs, update its status text, and
 * re-enable them on completion. The listener is registered during construction and on attach, and
 * cleared on detach.
 */
package com.telvelia.yunpan.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.BackupInfo;
import com.telvelia.yunpan.db.dao.BackupInfoDao;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoException;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoManager;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoStep;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoType;
import com.telvelia.yunpan.model.oneos.backup.info.OnBackupInfoListener;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * 备份联系人布局
 */
public class BackupContactsView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = BackupContactsView.class.getSimpleName();

    private Context mContext;
    /**
     * The same object as mContext, cast once; it is needed for runOnUiThread because manager
     * callbacks are handled through it.
     */
    private Activity mActivity;

    private TextView mContactBackupInfoTv;
    private Button mDownContactBtn;
    private Button mBackupContactBtn;

    private TextView mSmsBackupInfoTv;
    private Button mDownSmsBtn;
    private Button mBackupSmsBtn;

    private LoginSession mLoginSession;
    /**
     * The four type fields hold enum constants and are compared with ==, which for enums matches
     * the constants themselves, so they are interchangeable with BackupInfoType.* in the checks
     * below.
     */
    private BackupInfoType mBackupContactsType = BackupInfoType.BACKUP_CONTACTS;
    private BackupInfoType mRecoveryContactsType = BackupInfoType.RECOVERY_CONTACTS;
    private BackupInfoType mBackupSmsType = BackupInfoType.BACKUP_SMS;
    private BackupInfoType mRecoverySmsType = BackupInfoType.RECOVERY_SMS;
    /**
     * Stays null when the one-argument constructor is used, which is why the attach and detach
     * hooks check for null.
     */
    private BackupInfoManager mBackupInfoManager = null;

    private BackupPopupView mPopupView;
    /**
     * Remembers which restore the user asked for between the permission grant and the pick in the
     * popup, because the popup callback has no type of its own.
     */
    private BackupInfoType mRecoverType = BackupInfoType.RECOVERY_CONTACTS;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mBackupInfoManager != null) {
            mBackupInfoManager.setOnBackupInfoListener(mListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is cleared before super so that manager callbacks stop reaching this view
        // once it leaves the window.
        if (mBackupInfoManager != null) {
            mBackupInfoManager.setOnBackupInfoListener(null);
        }
        super.onDetachedFromWindow();
    }

    /**
     * This constructor inflates nothing and leaves every view field and the manager null, so only
     * the two-argument (XML) constructor produces a working panel.
     */
    public BackupContactsView(Context context) {
        super(context);
    }

    public BackupContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The cast throws ClassCastException when the view is inflated with a context that is not
        // an Activity.
        mActivity = (Activity) context;
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is true, so the layout's children are added to this LinearLayout and the
        // later findViewById calls on this find them.
        View view = inflater.inflate(R.layout.layout_backup_view, this, true);
        // The session is read once here; setCompleteTime uses its user id each time it looks up
        // the backup history.
        mLoginSession = LoginManage.getInstance().getLoginSession();

        initContactView(view);
    }


    @Override
    public void onClick(View v) {
        // The "down" buttons request a restore (isBackup false) and the backup buttons request an
        // upload; every path goes through the permission check first.
        switch (v.getId()) {
            case R.id.btn_down_contacts:
                checkBackupPermissions(false, mRecoveryContactsType);
                break;
            case R.id.btn_backup_contact:
                checkBackupPermissions(true, mBackupContactsType);
                break;
            case R.id.btn_down_sms:
                checkBackupPermissions(false, mRecoverySmsType);
                break;
            case R.id.btn_backup_sms:
                checkBackupPermissions(true, mBackupSmsType);
                break;
            default:
                break;
        }
    }

    private void initContactView(View view) {
        //初始化备份还原 Manager
        mBackupInfoManager = BackupInfoManager.getInstance();
        //注册备份还原监听
        mBackupInfoManager.setOnBackupInfoListener(mListener);

        //初始化联系人备份还原 View
        mContactBackupInfoTv = findViewById(R.id.backup_contacts_info);
        mDownContactBtn = findViewById(R.id.btn_down_contacts);
        mDownContactBtn.setOnClickListener(this);
        mBackupContactBtn = findViewById(R.id.btn_backup_contact);
        mBackupContactBtn.setOnClickListener(this);
        // Must run after both the contacts text view and the restore button are found, because it
        // writes the text and enables or disables that button from the stored history.
        setCompleteTime(mBackupContactsType);

        //初始化短信备份还原 View
        mSmsBackupInfoTv = findViewById(R.id.backup_sms_info);
        mDownSmsBtn = findViewById(R.id.btn_down_sms);
        mDownSmsBtn.setOnClickListener(this);
        mBackupSmsBtn = findViewById(R.id.btn_backup_sms);
        mBackupSmsBtn.setOnClickListener(this);
        setCompleteTime(mBackupSmsType);
    }


    /**
     * Every callback posts its UI work through runOnUiThread, and its parameters are final so the
     * Runnables can capture them.
     */
    private OnBackupInfoListener mListener = new OnBackupInfoListener() {
        @Override
        public void onStart(BackupInfoType type) {
            // Starting any job in a category disables both of its buttons, so neither a second
            // backup nor a restore of that category can be started from this view until
            // onComplete.
            if (type == mBackupContactsType || type == mRecoveryContactsType) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDownContactBtn.setEnabled(false);
                        mBackupContactBtn.setEnabled(false);
                    }
                });
            } else if (type == mBackupSmsType || type == mRecoverySmsType) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDownSmsBtn.setEnabled(false);
                        mBackupSmsBtn.setEnabled(false);
                    }
                });
            }
        }

        @Override
        public void onBackup(final BackupInfoType type, final BackupInfoStep step, final int progress) {
            // Only the contacts category reacts here, and only a contacts restore during IMPORT
            // shows text; for example progress 42 displays the is_recover text followed by "42%".
            // SMS progress reported through this callback is ignored.
            if (type == mBackupContactsType || type == mRecoveryContactsType) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDownContactBtn.setEnabled(false);
                        mBackupContactBtn.setEnabled(false);
                        if (step == BackupInfoStep.IMPORT) {
                            if (type == BackupInfoType.RECOVERY_CONTACTS) {
                                mContactBackupInfoTv.setText(mContext.getResources().getString(R.string.is_recover) + progress + "%");
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onTransferring(final BackupInfoType type, final BackupInfoStep step, final Long total, final Long finish) {
            if (type == mBackupContactsType || type == mRecoveryContactsType) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDownContactBtn.setEnabled(false);
                        mBackupContactBtn.setEnabled(false);
                        if (step == BackupInfoStep.EXPORT) {
                            if (type == BackupInfoType.BACKUP_CONTACTS) {
                                mContactBackupInfoTv.setText(mContext.getResources().getString(R.string.is_backup) + String.valueOf(finish) + "/" + String.valueOf(total));
                            }
                        }
                    }
                });
            } else if (type == mBackupSmsType || type == mRecoverySmsType) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDownSmsBtn.setEnabled(false);
                        mBackupSmsBtn.setEnabled(false);
                        if (step == BackupInfoStep.EXPORT) {
                            if (type == BackupInfoType.BACKUP_SMS) {
                                mSmsBackupInfoTv.setText(mContext.getResources().getString(R.string.is_backup) + String.valueOf(finish) + "/" + String.valueOf(total));
                            }
                        } else if (step == BackupInfoStep.IMPORT) {
                            if (type == BackupInfoType.RECOVERY_SMS) {
                                mSmsBackupInfoTv.setText(mContext.getResources().getString(R.string.is_recover) + String.valueOf(finish) + "/" + String.valueOf(total));
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onComplete(final BackupInfoType type, final BackupInfoException exception) {
            if (type == mBackupContactsType || type == mRecoveryContactsType) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBackupContactBtn.setEnabled(true);
                        // A null exception is the only signal of success; any non-null value
                        // routes to notifyFailedInfo.
                        boolean isSuccess = (exception == null);
                        if (type == BackupInfoType.BACKUP_CONTACTS) {
                            if (isSuccess) {
                                mDownContactBtn.setEnabled(true);
                                setCompleteTime(type);
                            } else {
                                notifyFailedInfo(type, exception);
                            }
                        } else if (type == BackupInfoType.RECOVERY_CONTACTS) {
                            mDownContactBtn.setEnabled(true);
                            if (isSuccess) {
                                setCompleteTime(type);
                            } else {
                                notifyFailedInfo(type, exception);
                            }
                        }
                    }
                });
            } else if (type == mBackupSmsType || type == mRecoverySmsType) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBackupSmsBtn.setEnabled(true);
                        boolean isSuccess = (exception == null);
                        if (type == BackupInfoType.BACKUP_SMS) {
                            if (isSuccess) {
                                mDownSmsBtn.setEnabled(true);
                                setCompleteTime(type);
                            } else {
                                notifyFailedInfo(type, exception);
                            }
                        } else if (type == BackupInfoType.RECOVERY_SMS) {
                            mDownSmsBtn.setEnabled(true);
                            if (isSuccess) {
                                setCompleteTime(type);
                            } else {
                                notifyFailedInfo(type, exception);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Maps each request to one permission: contacts backup needs READ_CONTACTS, contacts restore
     * needs WRITE_CONTACTS, and SMS uses READ_SMS in both directions.
     */
    private void checkBackupPermissions(final boolean isBackup, final BackupInfoType type) {
        // Default value that the branches below always overwrite.
        String permissionName = Manifest.permission.READ_CONTACTS;
        if (isBackup) {
            if (type == BackupInfoType.BACKUP_CONTACTS) {
                permissionName = Manifest.permission.READ_CONTACTS;
            } else {
                permissionName = Manifest.permission.READ_SMS;
            }
        } else {
            if (type == BackupInfoType.RECOVERY_CONTACTS) {
                permissionName = Manifest.permission.WRITE_CONTACTS;
            } else {
                permissionName = Manifest.permission.READ_SMS;
            }
        }
        // While another Dexter request is in progress, the click does nothing and shows no
        // feedback.
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(final PermissionGrantedResponse response) {
                    Log.e(TAG, "===============111");
                    if (isBackup) {
                        startBackup(type);
                    } else {
                        // Stored before the popup opens, because the popup's selection callback
                        // reads this field to decide what to restore.
                        mRecoverType = type;
                        // The popup is anchored to the SMS info text view for both contacts and
                        // SMS restores.
                        showRecoverView(mSmsBackupInfoTv);
                    }
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    Log.e(TAG, "===============222");
                    int title = R.string.permission_denied;
                    int content = R.string.permission_denied_backup_contact;
                    // Any type other than the two contacts types gets the SMS wording.
                    if (type != BackupInfoType.BACKUP_CONTACTS && type != BackupInfoType.RECOVERY_CONTACTS) {
                        content = R.string.permission_denied_backup_sms;
                    }
                    new MiDialog.Builder(mContext)
                            .title(title).content(content).positive(R.string.settings)
                            .onPositive(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    // Sends the user to the app's system settings page, where the
                                    // denied permission can be granted by hand.
                                    Utils.gotoAppDetailsSettings(mContext);
                                    dialog.dismiss();
                                }
                            })
                            .negative(R.string.cancel)
                            .onNegative(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    Log.e(TAG, "===============333");
                    // Continues the request straight away, without first explaining why the
                    // permission is needed.
                    token.continuePermissionRequest();
                }
            }, permissionName);
        }

    }

    /**
     * Any type other than contacts backup starts an SMS backup.
     */
    private void startBackup(BackupInfoType type) {
        if (type == mBackupContactsType) {
            mBackupInfoManager.startBackupContacts();
        } else {
            mBackupInfoManager.startBackupSMS();
        }
    }


    /**
     * The chosen file path is passed only for contacts; the SMS restore call takes no path.
     */
    private void startRecover(BackupInfoType type, String filePath) {
        if (type == mRecoveryContactsType) {
            mBackupInfoManager.startRecoverContacts(filePath);
        } else {
            mBackupInfoManager.startRecoverSMS();
        }
    }


    /**
     * Both contacts types read the history stored under BACKUP_CONTACTS, and every other type
     * reads BACKUP_SMS. A missing record or a time of zero or less shows not_sync and disables the
     * restore button. Otherwise it shows last_sync_time with the time formatted as "yyyy/MM/dd
     * HH:mm" and enables the button.
     */
    private void setCompleteTime(BackupInfoType type) {
        long completeTime = 0;

        if (type == mBackupContactsType || type == mRecoveryContactsType) {
            // Requires a logged-in session with user info, because the user id keys the history
            // lookup.
            BackupInfo info = BackupInfoDao.getBackupHistory(mLoginSession.getUserInfo().getId(),
                    BackupInfoType.BACKUP_CONTACTS);
            if (info != null) {
                completeTime = info.getTime();
            }
            if (completeTime <= 0) {
                mContactBackupInfoTv.setText(mContext.getResources().getString(R.string.not_sync));
                mDownContactBtn.setEnabled(false);
            } else {
                mDownContactBtn.setEnabled(true);
                mContactBackupInfoTv.setText(mContext.getResources().getString(R.string.last_sync_time) + FileUtils.formatTime(completeTime, "yyyy/MM/dd HH:mm"));
            }
        } else {
            // Reached for any type outside the two contacts types, so it serves both SMS backup
            // and SMS restore.
            BackupInfo info = BackupInfoDao.getBackupHistory(mLoginSession.getUserInfo().getId(),
                    BackupInfoType.BACKUP_SMS);
            if (info != null) {
                completeTime = info.getTime();
            }
            if (completeTime <= 0) {
                mSmsBackupInfoTv.setText(mContext.getResources().getString(R.string.not_sync));
                mDownSmsBtn.setEnabled(false);
            } else {
                mDownSmsBtn.setEnabled(true);
                mSmsBackupInfoTv.setText(mContext.getResources().getString(R.string.last_sync_time) + FileUtils.formatTime(completeTime, "yyyy/MM/dd HH:mm"));
            }
        }
    }

    /**
     * Starts from the restore title and content. Backup branches replace the title with
     * sync_failed, and restore branches keep recover_failed. For example RECOVERY_CONTACTS with
     * DOWNLOAD_ERROR yields recover_failed with recovery_exception_upload, and BACKUP_SMS with
     * NO_BACKUP yields sync_failed with no_sms_to_sync.
     */
    private void notifyFailedInfo(BackupInfoType type, BackupInfoException exception) {
        // onComplete calls this only with a non-null exception, but the guard also makes a null
        // type a silent no-op.
        if (exception == null || type == null) {
            return;
        }
        int title = R.string.recover_failed;
        int content = R.string.recovery_exception_upload;
        if (type == BackupInfoType.BACKUP_CONTACTS) {
            if (exception == BackupInfoException.ERROR_EXPORT) {
                title = R.string.sync_failed;
                content = R.string.error_export_contacts;
            } else if (exception == BackupInfoException.NO_BACKUP) {
                title = R.string.sync_failed;
                content = R.string.no_contact_to_sync;
            } else {
                title = R.string.sync_failed;
                content = R.string.sync_exception_download;
            }
        } else if (type == BackupInfoType.RECOVERY_CONTACTS) {
            if (exception == BackupInfoException.NO_RECOVERY) {
                content = R.string.no_contact_to_recover;
            } else if (exception == BackupInfoException.DOWNLOAD_ERROR) {
                content = R.string.recovery_exception_upload;
            } else {
                content = R.string.error_import_contacts;
            }
        } else if (type == BackupInfoType.BACKUP_SMS) {
            if (exception == BackupInfoException.ERROR_EXPORT) {
                title = R.string.sync_failed;
                content = R.string.error_export_sms;
            } else if (exception == BackupInfoException.NO_BACKUP) {
                title = R.string.sync_failed;
                content = R.string.no_sms_to_sync;
            } else {
                title = R.string.sync_failed;
                content = R.string.sync_exception_download;
            }
        } else {
            // The final else handles RECOVERY_SMS and any other type not matched above.
            if (exception == BackupInfoException.NO_RECOVERY) {
                content = R.string.no_sms_to_recover;
            } else if (exception == BackupInfoException.DOWNLOAD_ERROR) {
                content = R.string.recovery_exception_upload;
            } else {
                content = R.string.error_import_sms;
            }
        }

        // A single neutral confirm button only dismisses the dialog; no retry is offered.
        new MiDialog.Builder(mContext).title(title).content(content).neutral(R.string.confirm)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The popup is built lazily on the first restore request and reused afterwards, so later calls
     * only show it again at the given anchor.
     */
    private void showRecoverView(View view) {
        if (mPopupView == null) {
            initRecoverMenu(view);
        }

        mPopupView.showPopupBottom(view);
    }

    private void initRecoverMenu(View view) {
        // The callback reads the mRecoverType field instead of capturing a type, so the reused
        // popup restores whichever category was requested last.
        mPopupView = new BackupPopupView(mContext, null, new BackupPopupView.OnSelectTimeListener() {
            @Override
            public void onClick(String filepath) {
                Log.d(TAG, "onClick: filepath = " + filepath);
                // Every pick from this popup starts the requested recovery with the chosen file,
                // then closes the popup.
                startRecover(mRecoverType, filepath);
                mPopupView.dismiss();
            }
        });
    }


}
