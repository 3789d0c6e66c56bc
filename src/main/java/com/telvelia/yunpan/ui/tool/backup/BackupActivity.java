/*
 * Lets the signed-in user switch automatic photo and video backup on or off, limit backup to
 * Wi-Fi, pick the backup folders and open the contact backup screen. onCreate takes the login
 * session and the shared service, binds the views, then copies the session's user settings into
 * the switches and into boolean fields that mirror them. One shared listener handles user toggles:
 * it writes the new value into the session's settings object, saves it with UserSettingDao, and
 * starts or stops the matching backup in the service. Turning a backup off also deletes its stored
 * backup history. The folder buttons only work while their backup is on, and on API 23 and above
 * they check storage permission before opening SelectPhotoDirActivity.
 */
package com.telvelia.yunpan.ui.tool.backup;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.db.dao.TransferHistoryDao;
import com.telvelia.yunpan.db.dao.UserSettingDao;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * 自动备份Activity
 */

public class BackupActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BackupActivity";

    /**
     * Can be null; initDatas and the listener then return early, so the switches keep their layout
     * defaults and toggles change nothing.
     */
    private LoginSession mLoginSession;
    /**
     * Taken once from MyApplication and used without a null check when a backup switch changes.
     */
    private OneSpaceService mBackupService;

    private Switch mPhotoBackupSBtn;
    private Switch mVideoBackupSBtn;
    /**
     * Bound only in initBackupTypeView and given no listener, so toggling it saves nothing.
     */
    private Switch mTypeBackupSBtn;
    private Switch mWifiBackupSBtn;
    private Button mPhotoBackupDirBtn;
    private Button mVideoBackupDirBtn;

    /**
     * These flags mirror the switches; the listener compares against them so a repeated event with
     * the same value does not restart the service or delete history again.
     */
    private boolean isAutoBackupPhoto = false;//是否自动备份图片

    private boolean isWifiBackup = true;//是否仅WiFi备份

    private boolean isAutoBackupVideo = false;//是否自动备份视频文件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_backup);
        initSystemBarStyle();

        // Fetched once per onCreate, so this instance keeps the session that was current when it
        // was created.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBackupService = MyApplication.getService();

        // initViews must run first because initDatas calls setChecked on the switches it binds;
        // those programmatic changes reach the listener but are dropped by its isPressed check.
        initViews();
        initDatas();
        initBackupTypeView();
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    protected void onStart() {
        super.onStart();

    }

    private void initViews() {
        TitleBackLayout titleBar = $(R.id.layout_title);
        titleBar.setLeftTextVisible(false);
        titleBar.setOnClickBack(this);
        titleBar.setTitle(R.string.item_tool_backup);

        // All three backup switches share checkedChangeListener, which tells them apart by view
        // id.
        mPhotoBackupSBtn = $(R.id.btn_auto_backup_pic);
        mVideoBackupSBtn = $(R.id.btn_auto_backup_video);
        mWifiBackupSBtn = $(R.id.btn_wifi_backup);
        mPhotoBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mVideoBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mWifiBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        // These buttons' ids are the ones handled in onClick.
        mPhotoBackupDirBtn = $(R.id.select_backup_photo_dir, this);
        mVideoBackupDirBtn = $(R.id.select_backup_video_dir, this);
        Button backupContactsBtn = $(R.id.backup_contacts_info, this);
    }

    private void initDatas() {
        // With no settings the flags keep their defaults (photo and video off), so onClick ignores
        // the folder buttons even if the layout leaves them clickable.
        if (mLoginSession == null || mLoginSession.getUserSettings() == null)
            return;

        isAutoBackupPhoto = mLoginSession.getUserSettings().getIsAutoBackupAlbum();
        mPhotoBackupSBtn.setChecked(isAutoBackupPhoto);

        isWifiBackup = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
        mWifiBackupSBtn.setChecked(isWifiBackup);

        isAutoBackupVideo = mLoginSession.getUserSettings().getIsAutoBackupVideo();
        mVideoBackupSBtn.setChecked(isAutoBackupVideo);
        // A disabled folder button is made unclickable and dimmed to 0.7 alpha; the same pairing
        // is repeated in the listener whenever a switch changes.
        if (isAutoBackupVideo) {
            mVideoBackupDirBtn.setClickable(true);
            mVideoBackupDirBtn.setAlpha(1.0f);
        } else {
            mVideoBackupDirBtn.setClickable(false);
            mVideoBackupDirBtn.setAlpha(0.7f);
        }

        if (isAutoBackupPhoto) {
            mPhotoBackupDirBtn.setClickable(true);
            mPhotoBackupDirBtn.setAlpha(1.0f);
        } else {
            mPhotoBackupDirBtn.setClickable(false);
            mPhotoBackupDirBtn.setAlpha(0.7f);
        }
    }

    @Override
    public void onClick(View v) {
        // The folder clicks are also guarded by the flags, so nothing opens while the matching
        // backup is off, even if a button is still clickable.
        switch (v.getId()) {
            case R.id.select_backup_photo_dir:
                Log.d(TAG, "onClick: photo");
                if (!isAutoBackupPhoto) break;

                checkStoragePermission(false);
                break;

            case R.id.select_backup_video_dir:
                if (!isAutoBackupVideo) break;
                Log.d(TAG, "onClick: video");
                checkStoragePermission(true);
                break;
            // After starting the contacts screen this case runs on into default, which only
            // breaks.
            case R.id.backup_contacts_info:
                Intent intent = new Intent(BackupActivity.this, BackupContactsActivity.class);
                startActivity(intent);
            default:
                break;
        }
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPressed limits the listener to touches by the user, so setChecked calls from
            // initDatas cannot save settings or start backups.
            if (!buttonView.isPressed() || mLoginSession == null || mLoginSession.getUserSettings() == null)
                return;

            switch (buttonView.getId()) {
                case R.id.btn_auto_backup_pic:
                    Log.d(TAG, "onCheckedChanged: pic = " + isChecked);
                    // Example: if the photo switch reports true while isAutoBackupPhoto is already
                    // true, nothing is saved or started.
                    if (isAutoBackupPhoto != isChecked) {
                        Log.e(TAG, "-----On Checked Changed-----");
                        isAutoBackupPhoto = isChecked;
                        // The shared settings object is changed in place, then the whole object is
                        // saved.
                        mLoginSession.getUserSettings().setIsAutoBackupAlbum(isAutoBackupPhoto);
                        UserSettingDao.update(mLoginSession.getUserSettings());
                        if (isAutoBackupPhoto) {
                            mBackupService.startBackupAlbum();
                            mPhotoBackupDirBtn.setClickable(true);
                            mPhotoBackupDirBtn.setAlpha(1.0f);
                        } else {
                            // Turning photo backup off also deletes the stored picture backup
                            // history for the current user id and device serial number. It takes
                            // the session again from LoginManage instead of using mLoginSession.
                            mBackupService.stopBackupAlbum();
                            mPhotoBackupDirBtn.setClickable(false);
                            mPhotoBackupDirBtn.setAlpha(0.7f);
                            //将旧的备份图片的记录删掉
                            TransferHistoryDao.deleteBackup(LoginManage.getInstance().getLoginSession().getUserInfo().getUid(), LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(), OneOSFileType.getServerTypeName(OneOSFileType.PICTURE));
                        }
                    }
                    break;
                case R.id.btn_auto_backup_video:
                    Log.d(TAG, "onCheckedChanged: video = " + isChecked);
                    if (isAutoBackupVideo != isChecked) {
                        Log.e(TAG, "-----On Checked Changed-----");
                        isAutoBackupVideo = isChecked;
                        // Same steps as the photo case, using the video setting, the video service
                        // calls and the VIDEO history type.
                        mLoginSession.getUserSettings().setIsAutoBackupVideo(isAutoBackupVideo);
                        UserSettingDao.update(mLoginSession.getUserSettings());
                        if (isAutoBackupVideo) {
                            mBackupService.startBackupVideo();
                            mVideoBackupDirBtn.setClickable(true);
                            mVideoBackupDirBtn.setAlpha(1.0f);
                        } else {
                            mBackupService.stopBackupVideo();
                            mVideoBackupDirBtn.setClickable(false);
                            mVideoBackupDirBtn.setAlpha(0.7f);
                            //将旧的备份视频的记录删掉
                            TransferHistoryDao.deleteBackup(LoginManage.getInstance().getLoginSession().getUserInfo().getUid(), LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(), OneOSFileType.getServerTypeName(OneOSFileType.VIDEO));
                        }
                    }
                    break;
                case R.id.btn_wifi_backup:
                    Log.d(TAG, "onCheckedChanged: wifi = " + isChecked);
                    // The Wi-Fi switch has no change check and calls no service method; it is only
                    // saved.
                    isWifiBackup = isChecked;
                    mLoginSession.getUserSettings().setIsBackupAlbumOnlyWifi(isWifiBackup);
                    UserSettingDao.update(mLoginSession.getUserSettings());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 选择备份目录
     */
    private void checkStoragePermission(final boolean isVideo) {
        // From API 23, READ_EXTERNAL_STORAGE must be granted at run time before the folder picker
        // opens.
        if (Build.VERSION.SDK_INT >= 23) {
            // While Dexter already has a request in progress, the click is dropped without
            // feedback.
            if (!Dexter.isRequestOngoing())
                Dexter.checkPermission(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(BackupActivity.this, SelectPhotoDirActivity.class);
                        // The isVideo extra tells SelectPhotoDirActivity whether a photo or a
                        // video folder is being chosen.
                        intent.putExtra("isVideo", isVideo);
                        startActivity(intent);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // When permission is denied, a dialog offers to open this app's settings
                        // page so the user can grant the permission there.
                        new MiDialog.Builder(BackupActivity.this)
                                .title(R.string.permission_denied)
                                .content(R.string.perm_denied_storage)
                                .positive(R.string.settings)
                                .onPositive(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                        Utils.gotoAppDetailsSettings(BackupActivity.this);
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
                    public void onPermissionRationaleShouldBeShown(PermissionRequest p, PermissionToken token) {
                        // No rationale is shown; the request simply goes on to the system prompt.
                        token.continuePermissionRequest();
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            // Below API 23 the permission was granted at install, so the picker opens directly
            // with the same extra.
            Intent intent = new Intent(BackupActivity.this, SelectPhotoDirActivity.class);
            intent.putExtra("isVideo", isVideo);
            startActivity(intent);
        }
    }

    /**
     * 实时上传按目录层级开关逻辑
     */
    private void initBackupTypeView() {
        mTypeBackupSBtn = $(R.id.btn_type_backup);
        // Visibility depends only on a SharedPreferences flag that defaults to false; when shown,
        // the switch always starts unchecked and is not read from the user settings.
        if (SharedPreferencesHelper.get("showBackupTypeByFolder", false)) {
            mTypeBackupSBtn.setVisibility(View.VISIBLE);
            mTypeBackupSBtn.setChecked(false);
        } else {
            mTypeBackupSBtn.setVisibility(View.GONE);
        }
    }
}
