/*
 * Lists the contact backup records stored for the logged-in session and lets the user delete a
 * record or restore contacts from one. onResume and pull-to-refresh both call getBackupRecords,
 * which refills mRecordList, the list the adapter was built on, and then notifies the adapter. A
 * tap in the adapter reaches onSelectTimeListener, which asks for confirmation and then calls
 * deleteBackup or checkBackupPermissions. Restores run through the shared BackupInfoManager, whose
 * callbacks come back through mListener and drive the loading dialog and the result message. List
 * requests are held back and retried every two seconds while a token refresh is needed.
 */
package com.telvelia.yunpan.ui.tool.backup;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.adapter.ContactBackupRecordsAdapter;
import com.telvelia.yunpan.model.oneos.api.OneOSListDirAPI;
import com.telvelia.yunpan.model.oneos.api.contacts.OneOSContactsDeleteAPI;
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
import com.telvelia.yunpan.utils.DialogUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshBase;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;

public class ContactsHistoryActivity extends BaseActivity {

    public static final String TAG = "BackupContactsActivity";

    private PullToRefreshListView mPullRefreshListView;

    private ContactBackupRecordsAdapter mAdapter;
    /**
     * Holds the entries from the last directory listing made by getBackupFile; it is cleared and
     * refilled on each successful listing and is separate from the list the adapter shows.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Handed to the adapter in initAdapter and only ever cleared and refilled in place, never
     * replaced, so the adapter keeps the same instance and notifyDataSetChanged is enough to
     * redraw it.
     */
    private ArrayList<BackupRecordsItem> mRecordList = new ArrayList<>();
    private EmptyLayout mEmptyLayout;

    private BackupInfoManager mBackupInfoManager = null;
    /**
     * Action string compared against what the adapter reports; any other action string is handled
     * as a restore request.
     */
    private static final String ACTION_DELETE = "delete";
    /**
     * The listener compares each callback's type against this value, so events the shared manager
     * sends for other backup kinds are ignored by this screen.
     */
    private BackupInfoType mRecoveryContactsType = BackupInfoType.RECOVERY_CONTACTS;

    /**
     * Both branches ask for confirmation first and only the positive button goes on; the negative
     * button just closes the dialog and nothing changes.
     */
    private ContactBackupRecordsAdapter.OnSelectTimeListener onSelectTimeListener = new ContactBackupRecordsAdapter.OnSelectTimeListener() {
        @Override
        public void onClick(String action, BackupRecordsItem item) {
            // equals is called on action itself, so the adapter must not report a null action;
            // every non-null value other than delete falls into the restore branch.
            if (action.equals(ACTION_DELETE)) {
                new MiDialog.Builder(ContactsHistoryActivity.this)
                        .title(R.string.tips_delete_contacts_backup)
                        .positive(R.string.confirm)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                // The whole record is passed on, but deleteBackup only sends its
                                // id to the server.
                                deleteBackup(item);
                            }
                        })
                        .negative(R.string.cancel)
                        .onNegative(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                new MiDialog.Builder(ContactsHistoryActivity.this)
                        .title(R.string.tips_recover_contacts_backup)
                        .positive(R.string.confirm)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                // Only the record id is needed to restore; recovery starts once
                                // the contacts write permission is settled.
                                checkBackupPermissions(item.getId());
                            }
                        })
                        .negative(R.string.cancel)
                        .onNegative(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Each handler posts its UI work through runOnUiThread, so views and dialogs are touched on
     * the main thread whichever thread the manager calls back on.
     */
    private OnBackupInfoListener mListener = new OnBackupInfoListener() {
        @Override
        public void onStart(BackupInfoType type) {
            if (type == BackupInfoType.RECOVERY_CONTACTS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading dialog opened here stays up until onComplete dismisses it
                        // for the same type.
                        showLoading(R.string.recovering, true);
                    }
                });
            }
        }

        @Override
        public void onBackup(final BackupInfoType type, final BackupInfoStep step, final int progress) {
            if (type == mRecoveryContactsType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress from the import step is only logged; no progress is shown on
                        // screen.
                        if (step == BackupInfoStep.IMPORT && type == BackupInfoType.RECOVERY_CONTACTS) {
                            Log.d(TAG, "run: progress = " + progress);
                        }
                    }
                });
            }
        }

        @Override
        public void onComplete(final BackupInfoType type, final BackupInfoException e) {
            if (type == mRecoveryContactsType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSuccess;
                        // A null exception is the success signal; any non-null exception is turned
                        // into a message by notifyFailedInfo.
                        isSuccess = (e == null);

                        if (type == BackupInfoType.RECOVERY_CONTACTS) {
                            // Dismissed before either result is shown, so the loading dialog is
                            // closed on success and on failure alike.
                            dismissLoading();
                            if (isSuccess) {
                                ToastHelper.showToast(R.string.recover_success);
                            } else {
                                notifyFailedInfo(type, e);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onTransferring(final BackupInfoType type, final BackupInfoStep step, final Long transferred, final Long total) {
            if (type == mRecoveryContactsType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (step == BackupInfoStep.EXPORT) {
                            if (type == BackupInfoType.BACKUP_CONTACTS) {
                            }
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_contacts_history);

        initSystemBarStyle();
        initViews();

        // The manager is a shared singleton; setting the listener here is what routes its restore
        // callbacks to this activity.
        this.mBackupInfoManager = BackupInfoManager.getInstance();
        this.mBackupInfoManager.setOnBackupInfoListener(this.mListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records are reloaded on every resume, so coming back from app settings or another screen
        // shows the current list.
        this.getBackupRecords();
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        TitleBackLayout titleLayout = $(R.id.layout_title);

        titleLayout.setLeftTextVisible(false);
        titleLayout.setOnClickBack(this);
        titleLayout.setTitle(R.string.txt_backup_contacts_history);
    }

    private void initEmptyLayout() {
        this.mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_historyversion_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_backup_contacts_no_history);
    }

    private void initAdapter() {
        this.mPullRefreshListView = $(R.id.listHistory_app);
        // Only pulling down from the top is enabled, which is why the pull-up handler is left
        // empty.
        this.mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        this.mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                getBackupRecords();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {

            }
        });
        ListView listView = this.mPullRefreshListView.getRefreshableView();
        registerForContextMenu(listView);
        // The adapter receives mRecordList by reference together with the select listener, so
        // later refills of that list show up after notifyDataSetChanged.
        this.mAdapter = new ContactBackupRecordsAdapter(this, this.mRecordList, onSelectTimeListener);
        listView.setAdapter(mAdapter);
    }

    /*************
     **  逻辑
     ************/

    /**
     * 获取备份列表数据
     */
    private void getBackupFile() {
        // While a token refresh is needed no request is sent; the method re-posts itself every
        // 2000 ms and checks again until the check passes.
        if (this.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBackupFile();
                }
            }, 2000L);
        } else {
            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            // Lists the fixed directory path on the device for the current login session.
            OneOSListDirAPI api = new OneOSListDirAPI(loginSession, "/.contactsfromandroid/");
            api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                @Override
                public void onSuccess(String requestTag, String dirPath, ArrayList<OneOSFile> files) {
                    Log.d(TAG, "onSuccess: files = " + files);
                    mFileList.clear();

                    // An empty result clears the list and shows the empty layout; a non-empty one
                    // hides it.
                    if (!files.isEmpty()) {
                        mFileList.addAll(files);
                        mEmptyLayout.setVisibility(View.GONE);
                    } else {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    }

                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onStart(String requestTag) {

                }

                @Override
                public void onFailure(String requestTag, int errorNo, String strMsg) {
                    // Only error number -40001 triggers a token refresh and a retry two seconds
                    // later; other failures leave the previous list untouched.
                    if (errorNo == -40001) {
                        TokenManage.getInstance().refreshToken();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getBackupFile();
                            }
                        }, 2000L);
                    }
                }
            });
            api.list();
        }
    }

    /**
     * 获取备份历史记录
     */
    private void getBackupRecords() {
        // Same wait-and-retry rule as getBackupFile: nothing is requested until the token check
        // passes, re-checking every 2000 ms.
        if (this.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBackupRecords();
                }
            }, 2000L);
        } else {
            // 获取登录令牌
            LoginSession loginSession = LoginManage.getInstance().getLoginSession();

            // The request is tied to the session read just above, so records are fetched for
            // whoever is logged in at that moment.
            OneOSContactsRecordsAPI api = new OneOSContactsRecordsAPI(loginSession);
            api.setOnRequestListener(new OneOSContactsRecordsAPI.OnRequestListener() {
                @Override
                public void onStart(String requestTag) {

                }

                @Override
                public void onSuccess(String requestTag, ArrayList<BackupRecordsItem> records) {
                    mRecordList.clear();

                    // The list is rebuilt from scratch on each success; for example, if five
                    // records are shown and the server returns two, the list ends with exactly
                    // those two.
                    if (!records.isEmpty()) {
                        mRecordList.addAll(records);
                        mEmptyLayout.setVisibility(View.GONE);
                    } else {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    }

                    mAdapter.notifyDataSetChanged();
                    // Ends the pull-to-refresh indicator whether the load came from a pull, from
                    // onResume or from the reload after a delete.
                    mPullRefreshListView.onRefreshComplete();

                }

                @Override
                public void onFailure(String requestTag, int errorNo, String strMsg) {
                    if (errorNo == -40001) {
                        TokenManage.getInstance().refreshToken();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getBackupRecords();
                            }
                        }, 2000L);
                    }

                    // Called on every failure, including the -40001 case, so the pull indicator
                    // stops even while a retry is pending.
                    mPullRefreshListView.onRefreshComplete();

                }
            });
            // A single request is made and its result replaces the whole list; the three arguments
            // are passed as fixed values.
            api.records(0, 200, null);
        }
    }

    /**
     * 删除备份记录
     */
    private void deleteBackup(BackupRecordsItem item) {
        // Unlike the two list methods, this does not wait for a token refresh, and a failure is
        // not retried.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();

        OneOSContactsDeleteAPI api = new OneOSContactsDeleteAPI(loginSession);
        api.setOnRequestListener(new OneOSContactsDeleteAPI.OnRequestListener() {
            @Override
            public void onStart(String requestTag) {
                // Shown from the request's onStart and closed in both onSuccess and onFailure, so
                // the loading dialog does not outlive the request.
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String requestTag) {
                Log.d(TAG, " delete backup contacts onSuccess ");
                dismissLoading();
                ToastHelper.showToast(R.string.delete_file_success);
                // The server list is reloaded instead of removing the item locally, so the screen
                // shows what the server holds after the delete.
                getBackupRecords();
            }

            @Override
            public void onFailure(String requestTag, int errorNo, String strMsg) {
                dismissLoading();
                // The failure text comes from HttpErrorNo using the error number and the server
                // message.
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, strMsg));
            }
        });
        api.delete(item.getId());
    }

    /**
     * Maps the failure to a message: NO_RECOVERY gives no_contact_to_recover, DOWNLOAD_ERROR gives
     * recovery_exception_upload, and any other exception keeps error_import_contacts. Exceptions
     * are compared by identity, so only those exact instances are matched. Nothing is shown if
     * either argument is null.
     */
    private void notifyFailedInfo(BackupInfoType type, BackupInfoException e) {
        if (e != null && type != null) {
            int error = R.string.error_import_contacts;
            if (e == BackupInfoException.NO_RECOVERY) {
                error = R.string.no_contact_to_recover;
            } else if (e == BackupInfoException.DOWNLOAD_ERROR) {
                error = R.string.recovery_exception_upload;
            }

            // A second failure while a DialogUtils dialog is already open is dropped, so failure
            // dialogs do not stack.
            if (!DialogUtils.isShown()) {
                DialogUtils.showNotifyDialog(this, R.string.recover_failed, error, R.string.ok, null);
            }
        }
    }


    /**
     * Restore writes to the device contacts, so from API 23 the WRITE_CONTACTS runtime permission
     * is checked before the manager starts; below 23 the manager is started directly.
     */
    private void checkBackupPermissions(final int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            // While another Dexter request is still open the tap is ignored and no restore starts;
            // the user has to tap again afterwards.
            if (Dexter.isRequestOngoing()) {
                return;
            }
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    Log.e(TAG, "===============111");
                    // Recovery is started only after the permission is granted, on the id captured
                    // from the record the user chose.
                    mBackupInfoManager.startRecoverContacts(id);
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                    Log.e(TAG, "===============222");

                    // On denial no restore is started; the dialog offers the app settings screen,
                    // where the permission can be granted by hand.
                    new MiDialog.Builder(ContactsHistoryActivity.this)
                            .title(R.string.permission_denied)
                            .content(R.string.permission_denied_backup_contact)
                            .positive(R.string.settings)
                            .onPositive(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    Utils.gotoAppDetailsSettings(ContactsHistoryActivity.this);
                                    dialog.dismiss();
                                }
                            })
                            .negative(R.string.cancel)
                            .onNegative(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken token) {
                    Log.e(TAG, "===============333");
                    // Continues the request without showing a rationale of its own, so the system
                    // permission prompt appears directly.
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.WRITE_CONTACTS);
        } else {
            // Below API 23 the permission is taken as already granted, so recovery starts at once.
            mBackupInfoManager.startRecoverContacts(id);
        }
    }
}
