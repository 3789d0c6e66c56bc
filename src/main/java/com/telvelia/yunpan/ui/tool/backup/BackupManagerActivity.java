/*
 * Shows the phone's photo directories so the user can pick which ones to back up, and holds the
 * auto-backup and Wi-Fi-only settings. On create it takes the login session and the shared backup
 * service from the application, builds the views, marks the directories already saved through the
 * DAO, and asks MediaStore for photo directories. Flipping a directory's switch inserts or deletes
 * a BackupFile row and passes the record to the service. Service callbacks come back through the
 * file listener, which redraws the progress ring from the service's count against backupFileNum.
 */
package com.telvelia.yunpan.ui.tool.backup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.dao.BackupFileDao;
import com.telvelia.yunpan.db.dao.UserSettingDao;
import com.telvelia.yunpan.model.oneos.backup.file.BackupFileManager;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.phone.PhotoDirectory;
import com.telvelia.yunpan.model.phone.adapter.PhotoAdapter;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.MediaStoreHelper;
import com.telvelia.yunpan.widget.CircleStateProgressBar;
import com.telvelia.yunpan.widget.SwitchButton;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 备份
 */
public class BackupManagerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = BackupManagerActivity.class.getSimpleName();
    private CircleStateProgressBar circleProgress;

    private ListView mPhotoDirListView;
    private LoginSession mLoginSession;

    /**
     * Mirrors the user's stored auto-backup flag; it decides whether onResume restarts the service
     * and whether refreshBackupView shows the completion text.
     */
    private boolean isAutoBackup = false;
    private boolean isWifiBackup = true;
    private OneSpaceService mBackupService;
    private PhotoAdapter mAdapter;

    /**
     * The service may call back off the UI thread, so each callback posts its view work to the UI
     * thread; onProgress does nothing here.
     */
    private BackupFileManager.OnBackupFileListener mFilelistener = new BackupFileManager.OnBackupFileListener() {
        @Override
        public void onBackup(final BackupFile backupFile, File file) {
            BackupManagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The service's current count becomes the numerator of the progress ring,
                    // measured against backupFileNum.
                    int count = mBackupService.getBackupFileCount();
                    refreshBackupView(count);
                }
            });

        }

        @Override
        public void onProgress(String lpath, UploadElement mUploadElement) {

        }

        @Override
        public void onStop(final BackupFile backupFile) {
            BackupManagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onStop backupFile name = " + backupFile.getPath());
                }
            });
        }
    };
    private TextView mPhotoBackupInfoTv;
    private PhotoAdapter.OnPhotoClickListener mPhotoClickListener = new PhotoAdapter.OnPhotoClickListener() {
        @Override
        public void onClick(View v, PhotoDirectory dir) {
            // Only the per-directory switch reacts; the folder path is the cover photo's path cut
            // at its last slash, e.g. "/sdcard/DCIM/Camera/a.jpg" becomes "/sdcard/DCIM/Camera".
            if (v.getId() == R.id.btn_state) {
                SwitchButton dirState = (SwitchButton) v;
                String path = dir.getCoverPath();
                path = path.substring(0, path.lastIndexOf("/"));
                Log.d(TAG, "mPhotoClickListener onClick: " + path);
                // isChecked already holds the new state, so checked means add the folder and
                // unchecked means remove it.
                if (dirState.isChecked()) {
                    addBackupFile(path);
                } else {
                    deleteBackupFile(path);
                }
            }

        }
    };

    private void addBackupFile(String path) {
        // The row is keyed by user uid and device serial with a null id so the DAO assigns one;
        // the type value 2 is the same one used by the delete and list queries.
        BackupFile bFile = new BackupFile(null, mLoginSession.getUserInfo().getUid(), mLoginSession.getDeviceInfo().getSn(),
                path, true, 2, 2, 0l, 0l);

        long id = BackupFileDao.insertBackupFile(bFile);
        // Only a positive row id counts as success; the id is copied onto the bean before the
        // service gets it, and the backup total is then recomputed.
        if (id > 0) {
            Log.d(TAG, "addBackupFile: success");
            bFile.setId(id);
            mBackupService.addBackupFile(bFile);
            updateBackupNum();
        }
    }

    private void deleteBackupFile(String path) {
        // Unlike addBackupFile, this re-reads the session first. The DAO returns the removed
        // record, or null when nothing matched, and in that case the service is not touched.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        BackupFile bFile = BackupFileDao.deleteBackupFile(mLoginSession.getUserInfo().getUid(), mLoginSession.getDeviceInfo().getSn(),
                path, 2);
        if (bFile != null) {
            mBackupService.deleteBackupFile(bFile);
            updateBackupNum();
            Log.d(TAG, "deleteBackupFile: success");
        } else {
            Log.d(TAG, "deleteBackupFile: failed");
        }
    }

    /**
     * The adapter is built over this same list, so the MediaStore callback refills it in place and
     * then notifies the adapter.
     */
    private List<PhotoDirectory> directories = new ArrayList<>();
    /**
     * Sum of file counts over directories marked for backup; it is the denominator of the progress
     * ring.
     */
    private int backupFileNum = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_backup_manage);
        initSystemBarStyle();
        // Session and service must be set before initViews reads the settings, and getPhotoDir
        // needs the adapter that initViews creates.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBackupService = MyApplication.getService();
        initViews();
        getPhotoDir();
        // Recomputed again in the MediaStore callback once the directories are filled in.
        updateBackupNum();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left,
                R.anim.slide_nav_out_to_right);
    }


    private void initViews() {
        TitleBackLayout titleLayout = findViewById(R.id.layout_title);
        titleLayout.setOnClickBack(this);
        titleLayout.setBackTitle(R.string.title_back);
        titleLayout.setTitle(R.string.title_backup_manage);


        circleProgress = findViewById(R.id.progress);
        mPhotoBackupInfoTv = findViewById(R.id.backup_photo_info);
        SwitchButton switchBackup = findViewById(R.id.btn_auto_backup);
        // When logged out, getLoginStatus shows a toast and isAutoBackup stays false, so the
        // switch is shown unchecked and disabled.
        if (getLoginStatus()) {
            switchBackup.setEnabled(true);
            // The on-screen state comes from the video flag, while a toggle below writes both the
            // album and the video flags.
            isAutoBackup = LoginManage.getInstance().getLoginSession().getUserSettings().getIsAutoBackupVideo();
            if (isAutoBackup) {
                mPhotoBackupInfoTv.setText(getString(R.string.sync_success));
            } else {
                mPhotoBackupInfoTv.setText(getString(R.string.backup_photho_no_setting));
            }
        } else {
            switchBackup.setEnabled(false);
        }
        // The switch is set before its listener is attached, so setting its first state does not
        // fire the toggle logic.
        switchBackup.setChecked(isAutoBackup);
        switchBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores changes that match the current state, and any change while logged out.
                if (getLoginStatus() && isAutoBackup != isChecked) {
                    Log.e(TAG, "-----On Checked Changed-----");
                    isAutoBackup = isChecked;
                    mLoginSession.getUserSettings().setIsAutoBackupAlbum(isAutoBackup);
                    mLoginSession.getUserSettings().setIsAutoBackupVideo(isAutoBackup);
                    // The new flags are saved before the service is started or stopped.
                    UserSettingDao.update(mLoginSession.getUserSettings());
                    if (isChecked) {
                        Log.d(TAG, "-----Start Backup-----");
                        mPhotoDirListView.setClickable(true);
                        mBackupService.startBackupFile();
                        mBackupService.addOnBackupFileListener(mFilelistener);
                        mPhotoBackupInfoTv.setText(getString(R.string.not_sync));
                        updateBackupNum();
                    } else {
                        Log.d(TAG, "-----Stop Backup-----");
                        mPhotoDirListView.setClickable(false);
                        mBackupService.stopBackupFile();
                        mBackupService.removeOnBackupAFileListener(mFilelistener);
                        mPhotoBackupInfoTv.setText(getString(R.string.backup_photho_no_setting));
                    }
                }
            }
        });

        // Each change to this switch is written to the user settings and saved at once.
        isWifiBackup = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
        SwitchButton switchBackupWifi = findViewById(R.id.btn_wifi_backup);
        switchBackupWifi.setChecked(isWifiBackup);
        switchBackupWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isWifiBackup = isChecked;
                mLoginSession.getUserSettings().setIsBackupAlbumOnlyWifi(isWifiBackup);
                UserSettingDao.update(mLoginSession.getUserSettings());
            }
        });


        mPhotoDirListView = findViewById(R.id.listview_photo_dir);
        mAdapter = new PhotoAdapter(BackupManagerActivity.this, directories, true);
        mPhotoDirListView.setAdapter(mAdapter);
        mAdapter.setOnClickListener(mPhotoClickListener);
    }

    /**
     * Activity回调
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Backup restarts when auto backup is on, and the listener is registered on every resume;
        // it is removed only in onDestroy, not in onPause.
        if (isAutoBackup) {
            mBackupService.startBackupFile();
        }
        Log.d(TAG, "onResume: size == " + mBackupService.getBackupFileCount());
        // Because the listener is added on each resume, the service may be given the same listener
        // more than once.
        mBackupService.addOnBackupFileListener(mFilelistener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFilelistener != null) {
            mBackupService.removeOnBackupAFileListener(mFilelistener);
        }
    }


    /**
     * @描述: 获取登录状态
     */
    private boolean getLoginStatus() {
        // Also shows a "please login" toast on each false result, so every call made while logged
        // out shows one.
        boolean result = true;
        if (LoginManage.getInstance().isLogin()) {
            result = true;

        } else {
            result = false;
            ToastHelper.showToast(R.string.please_login_onespace);
        }
        return result;
    }

    private void refreshBackupView(int count) {
        // Integer math multiplies before dividing: with backupFileNum 200 and count 50 the ring
        // shows 25 and the text ends "50/200". A count of 0, or one at or above the total, hides
        // the ring.
        if (count > 0 && count < backupFileNum) {
            Log.d(TAG, "refreshBackupView: count == " + count);
            circleProgress.setVisibility(View.VISIBLE);
            circleProgress.setProgress(count * 100 / backupFileNum);
            mPhotoBackupInfoTv.setText(getString(R.string.is_backup) + count + "/" + backupFileNum);
        } else {
            Log.d(TAG, "refreshBackupView: last count == " + count);
            circleProgress.setVisibility(View.GONE);
            if (isAutoBackup) {
                mPhotoBackupInfoTv.setText(getString(R.string.backup_complete));
            }
        }

    }


    private void getPhotoDir() {
        List<String> list = new ArrayList<>();
        List<String> sortList = new ArrayList<>();

        LoginSession session = LoginManage.getInstance().getLoginSession();
        // Saved backup folders of type 2 for this user and device; their paths go to the adapter
        // so it can mark them.
        List<BackupFile> backups = BackupFileDao.all(session.getUserInfo().getUid(), session.getDeviceInfo().getSn(), 2);
        for (BackupFile backup : backups) {
            list.add(backup.getPath());
        }
        Collections.sort(sortList);
        mAdapter.setBacupDirList(list);

        Bundle mediaStoreArgs = new Bundle();
        mediaStoreArgs.putBoolean("SHOW_GIF", false);
        MediaStoreHelper.getPhotoDirs(
                this, mediaStoreArgs,
                new MediaStoreHelper.PhotosResultCallback() {
                    @Override
                    public void onResultCallback(List<PhotoDirectory> dirs) {
                        // The list is replaced, not added to, so a repeated query leaves no
                        // duplicate directories.
                        directories.clear();
                        directories.addAll(dirs);
                        // The height is measured through the adapter, which reads this list
                        // directly, so it reflects the new directories even before the notify
                        // call.
                        setListViewHeight(mPhotoDirListView);//重新设置列表高度
                        mAdapter.notifyDataSetChanged();
                        updateBackupNum();
                    }
                });
    }


    /**
     * A ListView placed inside a scrolling parent does not size itself to its content, so its
     * height is set to the sum of all rows. For example, 3 rows of 120 px with a 2 px divider give
     * 360 + 2·2 = 364.
     */
    public void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度

        listView.setLayoutParams(params);
        // The same params object is given to the overlay image, so it keeps the list's height.
        ImageView imageView = findViewById(R.id.view_trans);
        imageView.setLayoutParams(params);
    }

    /**
     * Adds the file counts of every directory the adapter marks as backed up; the result is the
     * denominator in refreshBackupView, so it is recomputed after each add, delete or reload.
     */
    private void updateBackupNum() {
        backupFileNum = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (((PhotoDirectory) mAdapter.getItem(i)).isBackup()) {
                backupFileNum += mAdapter.getFileNum(i);
            }
        }
        Log.d(TAG, "updateBackupNum == " + backupFileNum);
    }
}
