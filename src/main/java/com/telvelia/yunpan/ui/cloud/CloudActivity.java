/*
 * Hosts the cloud file browser and routes the floating upload button to the right next screen
 * based on the current file type. The type and root path come from the launching intent and are
 * written into CloudNavFragment before it is attached, or copied into the fragment restored after
 * recreation. Upload, new-folder and offline-download actions read the current directory back from
 * the nav fragment's first child fragment through getCurPath. A badge on the title button shows
 * the sum of upload and download counts, which the service reports through transferCountListener.
 */
package com.telvelia.yunpan.ui.cloud;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.transfer.TransferManager;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.receiver.NetworkStateManager;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tansfer.offlineDownload.AddAriaTaskActivity;
import com.telvelia.yunpan.ui.tansfer.upload.UploadActivity;
import com.telvelia.yunpan.utils.ActivityCollector;
import com.telvelia.yunpan.widget.BadgeView;
import com.telvelia.yunpan.widget.SelectManageTypeView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

public class CloudActivity extends BaseActivity {
    private static final String TAG = CloudActivity.class.getSimpleName();

    /**
     * Popup of upload choices; its item positions are decoded in gotoUploadActivity(int), so
     * reordering its items changes which action runs.
     */
    private SelectManageTypeView mSelectMangeTypeView;

    /**
     * Created here so initViews can set curFileType and mRootPath before the fragment is attached;
     * after recreation this instance is dropped in favour of the restored one.
     */
    private CloudNavFragment cloudNavFragment = new CloudNavFragment();

    private ImageButton fabButton;

    private BadgeView mTransferBadgeView;
    /**
     * Kept separately because each service callback reports only one side; the badge shows their
     * sum.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        initSystemBarStyle();
        initTransViews();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added on resume but removed only in onDestroy, so the listener also fires while paused;
        // the foreground check in onChanged covers that.
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            // Clears the listener set in initTransViews so the service stops calling into this
            // finished activity.
            service.setOnTransferCountListener(null);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs for every finish, including the one reached through the default back handling.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: first the open popup closes, then the nav fragment may handle
        // it (for example by leaving a subfolder), and only then does the activity finish.
        if (mSelectMangeTypeView.isShow()) {
            mSelectMangeTypeView.dismiss();
        } else {
            if ((cloudNavFragment != null && cloudNavFragment.onBackPressed())) {
                return;
            }
            super.onBackPressed();
        }
    }

    private void initViews() {
        mRootView = $(R.id.layout_root);

        // Default used when the intent carries no "type" extra; mRootPath is left as is when there
        // is no "path" extra.
        cloudNavFragment.curFileType = OneOSFileType.PRIVATE;
        Intent intent = getIntent();
        if (intent != null) {
            OneOSFileType fileType = (OneOSFileType) intent.getSerializableExtra("type");
            if (fileType != null) {
                cloudNavFragment.curFileType = fileType;
            }
            String rootPath = intent.getStringExtra("path");
            if (rootPath != null) {
                cloudNavFragment.mRootPath = rootPath;
            }
        }

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already re-added the old fragment,
        // so adding another would stack two fragments in R.id.content.
        Fragment restored = supportFragmentManager.findFragmentById(R.id.content);
        if (restored instanceof CloudNavFragment) {
            ((CloudNavFragment) restored).curFileType = cloudNavFragment.curFileType;
            ((CloudNavFragment) restored).mRootPath = cloudNavFragment.mRootPath;
            // From here on every method talks to the restored fragment, which now holds this
            // intent's type and root path.
            cloudNavFragment = (CloudNavFragment) restored;
        } else {
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content, cloudNavFragment).commit();
        }

        mSelectMangeTypeView = $(R.id.type_view);

        fabButton = $(R.id.fab_upload, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到上传界面
                gotoUploadActivity();
            }
        });
        mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
        // Undoes the title-bar colour set in gotoUploadActivity when the popup was opened.
        mSelectMangeTypeView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                CloudActivity.this.initSystemBarStyle();
            }
        });
    }

    private void initTransViews() {
        // 传输徽章
        ImageButton transferBtn = $(R.id.ibtn_title_right);

        // Starts visible with "0"; updateBadgeView replaces this once the service is available.
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText(("0"));
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 9, 0);
        mTransferBadgeView.setTargetView(transferBtn);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.VISIBLE);

        // Without a running service no listener is set and both counts stay 0.
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            // The nav fragment later sets its own listener through the same setter in its onResume
            // and clears it in onPause.
            service.setOnTransferCountListener(transferCountListener);
            downloadCount = service.getDownloadList().size();
            uploadCount = service.getUploadList().size();

            updateBadgeView();

        }
    }

    private void updateBadgeView() {
        // For example 2 uploads and 1 download give "3" and a visible badge; 0 and 0 hide it
        // completely instead of showing "0".
        int count = uploadCount + downloadCount;
        Log.d(TAG, "updateBadgeView: trans count = " + count);
        if (count > 0) {
            mTransferBadgeView.setText(String.valueOf(count));
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Media types go straight to the upload screen with the matching local type, offline-download
     * opens the task screen, and every other type opens the choice popup.
     */
    private void gotoUploadActivity() {

        Log.d(TAG, "gotoUploadActivity: cur file type = " + cloudNavFragment.curFileType );
        String path = getCurPath();

        // 跳转到上传界面
        LocalFileType localFileType = LocalFileType.PRIVATE;
        if (cloudNavFragment.curFileType == OneOSFileType.PICTURE) {
            localFileType = LocalFileType.PICTURE;
        } else if (cloudNavFragment.curFileType == OneOSFileType.AUDIO) {
            localFileType = LocalFileType.AUDIO;
        } else if (cloudNavFragment.curFileType == OneOSFileType.VIDEO) {
            localFileType = LocalFileType.VIDEO;
        } else if (cloudNavFragment.curFileType == OneOSFileType.DOC) {
            localFileType = LocalFileType.DOC;
        }

        // PRIVATE here means no direct media type was matched, not that the cloud type is PRIVATE.
        if (localFileType == LocalFileType.PRIVATE) {

            if (cloudNavFragment.curFileType == OneOSFileType.ARIADOWNLOAD) {
                Intent intent = new Intent(CloudActivity.this, AddAriaTaskActivity.class);
                startActivity(intent);
            } else {

                // Title bar takes the popup's colour while it is shown; the dismiss listener
                // restores it.
                initSystemBarStyle(R.color.bg_upload_title);

                mSelectMangeTypeView.showTypeView();
            }

        } else {

            Intent intent = new Intent(CloudActivity.this, UploadActivity.class);
            intent.putExtra("fileType", localFileType);
            intent.putExtra("dirPath", path);
            startActivity(intent);

        }
    }

    /**
     * Creates a folder in the current directory through OneOSFileManage, which is given the popup
     * view and a completion callback.
     */
    private void showNewFolder() {

        LoginSession loginSession = LoginManage.getInstance().getLoginSession();

        OneOSFileManage fileOperate = new OneOSFileManage(CloudActivity.this, loginSession, mSelectMangeTypeView, new OneOSFileManage.OnManageCallback() {
            @Override
            public void onComplete(boolean result, String info) {
                // 手动刷新

                boolean isDirCtrl = cloudNavFragment.curFileType.equals(OneOSFileType.PUBLIC)
                        || cloudNavFragment.curFileType.equals(OneOSFileType.PRIVATE)
                        || cloudNavFragment.curFileType.equals(OneOSFileType.ARIADOWNLOAD)
                        || cloudNavFragment.curFileType.equals(OneOSFileType.ALL);

                if (isDirCtrl) {
                    // 文件夹操作刷新
                    CloudDirFragment fragment = (CloudDirFragment) cloudNavFragment.getChildFragmentManager().getFragments().get(0);
                    fragment.autoPullToRefresh();
                }

            }
        });

        String path = getCurPath();

        fileOperate.manage(FileManageAction.MKDIR, path, true);
    }

    /**
     * Runs the chosen action first, then closes the popup, which also triggers the title-bar
     * restore.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "onItemClick: position=" + position);
            gotoUploadActivity(position);

            // 隐藏
            mSelectMangeTypeView.dismiss();
        }
    };

    /**
     * Positions: 0 picture, 1 video, 2 audio, 3 any file, 4 new folder, 5 offline download; any
     * other position falls through to an upload with the PRIVATE default.
     */
    private void gotoUploadActivity(int position) {

        LocalFileType localFileType = LocalFileType.PRIVATE;
        if (position == 0) {
            localFileType = LocalFileType.PICTURE;
        } else if (position == 1) {
            localFileType = LocalFileType.VIDEO;
        } else if (position == 2) {
            localFileType = LocalFileType.AUDIO;
        } else if (position == 3) {
            localFileType = LocalFileType.PRIVATE;
        } else if (position == 4) {
            // 显示新建文件夹
            showNewFolder();
            // New folder and offline download do not open the upload screen.
            return;
        } else if (position == 5) {
            Intent intent = new Intent(CloudActivity.this, AddAriaTaskActivity.class);
            startActivity(intent);
            return;
        }

        // The upload screen gets the directory shown at the moment of the tap as its target.
        String path = getCurPath();

        // 跳转到上传界面
        Intent intent = new Intent(CloudActivity.this, UploadActivity.class);
        intent.putExtra("fileType", localFileType);
        intent.putExtra("dirPath", path);
        startActivity(intent);
    }

    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onStatusConnection(int status) {
        }

        @Override
        public void onChanged(boolean isConnected, boolean isWifi) {
            // Toasts only on loss of connection and only while this activity is in front, so other
            // screens do not get duplicate toasts.
            if (!isConnected && ActivityCollector.isForeground(CloudActivity.this)) {
                // 网络不可用且在前台
                ToastHelper.showToast(R.string.network_not_available);
            }
        }
    };

    /**
     * The count update and badge refresh are posted to the UI thread, so both count fields are
     * only written there.
     */
    public TransferManager.OnTransferCountListener transferCountListener = new TransferManager.OnTransferCountListener() {
        @Override
        public void onChanged(final boolean isDownload, final int count) {
            CloudActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDownload) {
                        downloadCount = count;
                    } else {
                        uploadCount = count;
                    }
                    updateBadgeView();
                }
            });

        }
    };

    /**
     * Recycle bin and recent files never show the button, whatever the caller asks; for example
     * showFabButton(true) on RECENT still hides it.
     */
    public void showFabButton(boolean show) {

        Log.d(TAG, "showFabButton: " + show);
        // 当前目录为回收站或最近文件时，不显示fabbtn按钮
        boolean isRecycle = cloudNavFragment.curFileType.equals(OneOSFileType.RECYCLE);
        boolean isRecent = cloudNavFragment.curFileType.equals(OneOSFileType.RECENT);
        if (isRecycle || isRecent) {
            fabButton.setVisibility(View.GONE);
        } else {
            fabButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Directory types and offline-download ask their fragment for the open folder; every other
     * type, such as PICTURE, DOC, RECENT or RECYCLE, yields "/".
     */
    private String getCurPath() {
        String path = "/";
        boolean isDirCtrl = cloudNavFragment.curFileType.equals(OneOSFileType.PUBLIC)
                || cloudNavFragment.curFileType.equals(OneOSFileType.PRIVATE)
                || cloudNavFragment.curFileType.equals(OneOSFileType.ALL)
                || cloudNavFragment.curFileType.equals(OneOSFileType.USB);

        boolean isAria = cloudNavFragment.curFileType.equals(OneOSFileType.ARIADOWNLOAD);

        if (isDirCtrl) {

            // Assumes the first child fragment of the nav fragment is the one shown for the
            // current type.
            CloudDirFragment fragment = (CloudDirFragment) cloudNavFragment.getChildFragmentManager().getFragments().get(0);

            path = fragment.getCurPath();
        } else if (isAria) {
            CloudAriaDirFragment fragment = (CloudAriaDirFragment) cloudNavFragment.getChildFragmentManager().getFragments().get(0);
            path = fragment.getCurPath();
        }
        return path;
    }
}
