/*
 * Lets the user switch backup on or off for individual local photo or video directories, with the
 * "isVideo" extra choosing the mode. On each resume, getPhotoDir reads the directories already
 * registered in BackupFileDao for the current user and device and gives their paths to
 * PhotoAdapter. It then asks MediaStoreHelper for the phone's directories and shows them, or the
 * empty layout when there are none. Flipping a directory's switch inserts or deletes a BackupFile
 * row and tells OneSpaceService to start or stop that directory. A loading indicator is shown
 * meanwhile and dismissed two seconds later.
 */
package com.telvelia.yunpan.ui.tool.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Switch;

import com.bosphere.filelogger.FL;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.dao.BackupFileDao;
import com.telvelia.yunpan.db.dao.TransferHistoryDao;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.phone.PhotoDirectory;
import com.telvelia.yunpan.model.phone.adapter.PhotoAdapter;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.MediaStoreHelper;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.StickListView;
import com.telvelia.yunpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectPhotoDirActivity extends BaseActivity{

    private static final String TAG = "SelectPhotoDirActivity";

    private List<PhotoDirectory> directories = new ArrayList<>();

    private PhotoAdapter mAdapter;

    private LoginSession mLoginSession;

    private EmptyLayout mEmptyLayout;

    private StickListView dirListView;

    private boolean isSelectVideo;

    private OneSpaceService mBackupService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_select_dir);
        initSystemBarStyle();
        // Cached once here and used only by addBackupFile; getPhotoDir and deleteBackupFile read
        // the session from LoginManage again on each call.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBackupService = MyApplication.getService();
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to photo mode when the extra is absent or there is no intent; the flag then
            // picks type 3 (video) or 2 (picture) in every DAO and service call.
            isSelectVideo = intent.getBooleanExtra("isVideo", false);
        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the inherited isNeedRefreshToken check is true, loading is deferred by 2000 ms
        // instead of running at once.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPhotoDir();
                }
            }, 2000);
        } else {
            getPhotoDir();
        }
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        TitleBackLayout mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setOnClickBack(this);
        if (isSelectVideo) {
            mTitleBackLayout.setTitle(R.string.txt_select_video_backup_dir);
        } else {
            mTitleBackLayout.setTitle(R.string.txt_select_photo_backup_dir);
        }
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        if (!isSelectVideo) {
            mEmptyLayout.setEmptyImage(R.drawable.pic_picture_empty);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_pic);
        } else {
            mEmptyLayout.setEmptyImage(R.drawable.pic_video_empty);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
        }
    }

    private void initAdapter() {
        // The adapter gets the same list object that the MediaStore callback later refills.
        mAdapter = new PhotoAdapter(this, directories, true);
        dirListView = $(R.id.listview_photo_dir);
        dirListView.setAdapter(mAdapter);
        // Switch taps in each row arrive in mPhotoClickListener.
        mAdapter.setOnClickListener(mPhotoClickListener);
    }

    private void getPhotoDir() {
        // Holds the local paths of directories already registered for backup for this user and
        // device.
        ArrayList<String> backupList = new ArrayList<>();
        ArrayList<String> addList = new ArrayList<>();

        LoginSession session = LoginManage.getInstance().getLoginSession();
        long uid = session.getUserInfo().getUid();
        String sn = session.getDeviceInfo().getSn();
        // 2: picture directories, 3: video directories
        List<BackupFile> all = BackupFileDao.all(uid,sn, 2);
        if (isSelectVideo){
            all.clear();
            all = BackupFileDao.all(uid,sn, 3);
        }
        for (BackupFile backupFile : all) {
            backupList.add(backupFile.getPath());
        }
        Collections.sort(addList);
        // Registered paths reach the adapter before the MediaStore query runs, so they are already
        // set when the refilled directory list is redrawn.
        mAdapter.setBacupDirList(backupList);
        Bundle bundle = new Bundle();
        bundle.putBoolean("SHOW_GIF", false);
        // The same photo/video flag is forwarded to the helper along with SHOW_GIF set to false.
        bundle.putBoolean("isVideo", isSelectVideo);
        MediaStoreHelper.getPhotoDirs(this, bundle, new MediaStoreHelper.PhotosResultCallback() {
            @Override
            public void onResultCallback(List<PhotoDirectory> dirs) {
                // Contents are replaced in place rather than assigning a new list, so the list
                // object given to the adapter is the one refilled.
                directories.clear();
                directories.addAll(dirs);
                mAdapter.notifyDataSetChanged();
                // Exactly one of the list and the empty layout is visible after each load.
                if (EmptyUtils.isEmpty(directories)) {
                    dirListView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    dirListView.setVisibility(View.VISIBLE);
                    mEmptyLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Progress handle
     */
    private void showLoadingUI(final boolean isOpen) {
        // Posted through runOnUiThread, so it can be called from any thread; isOpen picks the
        // "opening" message when backup is switched on and the "closing" one when it is switched
        // off.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOpen) {
                    showLoading(R.string.tip_opening_plugin);
                } else {
                    showLoading(R.string.tip_closing_plugin);
                }
            }
        });
    }

    /**
     * add backup task
     *
     * @param localPath
     */
    private void addBackupFile(String localPath) {
        // The video and photo branches differ only in the type stored in the row (3 or 2) and the
        // service method called.
        if (isSelectVideo){
            BackupFile mBackupFile = new BackupFile(null, mLoginSession.getUserInfo().getUid(),
                    mLoginSession.getDeviceInfo().getSn(), localPath, true, 3, 2, 0l, 0l);
            // The DAO returns the new row id; only a positive id counts as success, and it is
            // copied into the bean before the service starts backing up the path.
            long insert = BackupFileDao.insertBackupFile(mBackupFile);
            if (insert > 0) {
                FL.d(TAG, "addBackupFile: success");
                mBackupFile.setId(insert);
                mBackupService.addBackupVideo(localPath);
            } else {
                FL.d(TAG, "addBackupFile: failed id is " + insert);
            }
        } else {
            BackupFile mBackupFile = new BackupFile(null, mLoginSession.getUserInfo().getUid(),
                    mLoginSession.getDeviceInfo().getSn(), localPath, true, 2, 2, 0l, 0l);
            long insert = BackupFileDao.insertBackupFile(mBackupFile);
            if (insert > 0) {
                FL.d(TAG, "addBackupFile: success");
                mBackupFile.setId(insert);
                mBackupService.addBackupAlbum(localPath);
            } else {
                FL.d(TAG, "addBackupFile: failed id is " + insert);
            }

        }
        // Runs whatever the insert result, so the loading shown by the switch tap is always
        // dismissed.
        refreshListDelayed();
    }

    /**
     * remove backup task
     */
    private void deleteBackupFile(String localPath) {
        long uid = LoginManage.getInstance().getLoginSession().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
        if (isSelectVideo) {
            // A non-null result is handed to stopBackupVideo and the video transfer history for
            // this path is deleted; a null result only writes a log line.
            BackupFile deleteBackup = BackupFileDao.deleteBackupFile(uid, sn, localPath, 3);
            if (deleteBackup != null) {
                mBackupService.stopBackupVideo(deleteBackup);
                TransferHistoryDao.deleteBackup(uid, sn, localPath, OneOSFileType.getServerTypeName(OneOSFileType.VIDEO));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                Log.d(TAG, "deleteBackupFile: failed");
            }
        } else {
            // Same sequence for pictures: stop the album backup, then clear the picture transfer
            // history for the path.
            BackupFile deleteBackup = BackupFileDao.deleteBackupFile(uid, sn, localPath, 2);
            if (deleteBackup != null) {
                mBackupService.stopBackupAlbum(deleteBackup);
                TransferHistoryDao.deleteBackup(uid, sn, localPath, OneOSFileType.getServerTypeName(OneOSFileType.PICTURE));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                Log.d(TAG, "deleteBackupFile: failed");
            }
        }
        // Dismisses the loading indicator whether or not a row was deleted.
        refreshListDelayed();
    }

    private PhotoAdapter.OnPhotoClickListener mPhotoClickListener = new PhotoAdapter.OnPhotoClickListener() {
        @Override
        public void onClick(View v, PhotoDirectory dir) {
            // Only the per-row switch is handled; other views in the row fall through to default.
            switch (v.getId()) {
                case R.id.btn_state:
                    Switch stateBtn = (Switch) v;
                    String coverPath = dir.getCoverPath();
                    // The directory path is taken as the cover image path up to its last '/'; for
                    // example "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" gives
                    // "/storage/emulated/0/DCIM/Camera". A cover path with no '/' makes
                    // lastIndexOf return -1 and substring throw.
                    String path = coverPath.substring(0, coverPath.lastIndexOf("/"));
                    FL.d(TAG,"mPhotoClickListener onClick: "+ path);
                    // The switch's checked state is read as the state the user just chose: checked
                    // registers the directory, unchecked removes it.
                    if (stateBtn.isChecked()) {
                        showLoadingUI(true);
                        addBackupFile(path);
                    } else {
                        if (!stateBtn.isChecked()) {
                            showLoadingUI(false);
                            deleteBackupFile(path);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only dismisses the loading indicator after 2000 ms; the directory list itself is reloaded on
     * the next onResume.
     */
    private void refreshListDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 2000);
    }
}
