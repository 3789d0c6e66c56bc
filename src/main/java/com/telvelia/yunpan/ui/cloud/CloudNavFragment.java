/*
 * Hosts one of several child fragments picked by curFileType and gives it a starting path, then
 * relays select bar, manage bar, back presses and network changes between that child and
 * CloudActivity. CloudActivity must set curFileType (and mRootPath for ALL) before the view is
 * created, because onCreateView switches to the matching child straight away. Child fragments are
 * looked up by their class-name tags first, so instances restored by the fragment manager are
 * reused instead of duplicated. While resumed it also registers for transfer-count callbacks from
 * the service and keeps a flag for whether any transfer is running.
 */
package com.telvelia.yunpan.ui.cloud;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileBaseAdapter;
import com.telvelia.yunpan.model.oneos.transfer.TransferManager;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseNavFileFragment;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.SearchPanel;

import java.util.ArrayList;

public class CloudNavFragment extends BaseNavFileFragment<OneOSFileType, OneOSFile> {
    private static final String TAG = CloudNavFragment.class.getSimpleName();

    private FileSelectPanel mSelectPanel;
    private FileManagePanel mManagePanel;

    /**
     * The child currently shown; every relayed call goes to it, and it is null only before the
     * first switch.
     */
    private BaseCloudFragment mCurFragment;
    private CloudDirFragment mDirFragment;
    private CloudDbFragment mDbFragment;
    private PhotoFragment mPhotoFragment;
    private CloudRecentFragment mRecentFragment;
    private CloudAriaDirFragment mAriaDirFragment;

    /**
     * Chooses the child fragment and start path; a null value matches no branch and ends up on the
     * database fragment with a null path.
     */
    public OneOSFileType curFileType ;
    public String path;
    /**
     * Start path used only for the ALL type.
     */
    public String mRootPath;

    private int uploadCount = 0;
    private int downloadCount = 0;
    /**
     * True while the reported upload plus download count is above zero.
     */
    private boolean isTransferring = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "On Create View");
        // Host must be CloudActivity, because showFabButton and runOnUiThread are called on it
        // later.
        mMainActivity = (CloudActivity) getActivity();

        View v = inflater.inflate(R.layout.fragment_nav_cloud, container, false);
        initView(v);
        initFragment();

        return  v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>>>>>>>On Resume>>>>>>>");
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            // Registered on resume and cleared on pause, so counts only arrive while this fragment
            // is visible.
            service.setOnTransferCountListener(transferCountListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            service.setOnTransferCountListener(null);
        }
    }

    private void initView(View contentView) {
        mSelectPanel = contentView.findViewById(R.id.layout_select_top_panel);
        mManagePanel = contentView.findViewById(R.id.layout_operate_bottom_panel);

        // Button is shown on creation; showFabButton still hides it for recycle and recent views.
        mMainActivity.showFabButton(true);
    }

    private void initFragment() {

        FragmentManager fm = getChildFragmentManager();
        // cloud导航支持5种fragment
        mDirFragment = (CloudDirFragment) fm.findFragmentByTag(CloudDirFragment.class.getSimpleName());
        if (mDirFragment == null) mDirFragment = new CloudDirFragment();
        mDbFragment = (CloudDbFragment) fm.findFragmentByTag(CloudDbFragment.class.getSimpleName());
        if (mDbFragment == null) mDbFragment = new CloudDbFragment();
        mPhotoFragment = (PhotoFragment) fm.findFragmentByTag(PhotoFragment.class.getSimpleName());
        if (mPhotoFragment == null) mPhotoFragment = new PhotoFragment();
        mRecentFragment = (CloudRecentFragment) fm.findFragmentByTag(CloudRecentFragment.class.getSimpleName());
        if (mRecentFragment == null) mRecentFragment = new CloudRecentFragment();
        mAriaDirFragment = (CloudAriaDirFragment) fm.findFragmentByTag(CloudAriaDirFragment.class.getSimpleName());
        if (mAriaDirFragment == null) mAriaDirFragment = new CloudAriaDirFragment();

        // Runs only once per view creation; there is no later switch of type here.
        changeFragmentByType(curFileType);
    }

    private void changeFragmentByType(OneOSFileType type) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // 隐藏current fragment
        if (mCurFragment != null) {

            // onPause is called by hand because hiding a fragment does not pause it.
            mCurFragment.onPause();
            ft.hide(mCurFragment);
        }
        if (type == OneOSFileType.PRIVATE) {
            mCurFragment = mDirFragment;
            path = "/";
        } else if (type == OneOSFileType.PUBLIC) {
            mCurFragment = mDirFragment;
            path = "public/";
        } else if (type == OneOSFileType.RECYCLE) {
            mCurFragment = mDirFragment;
            path = "/.recycle/";
        } else if (type == OneOSFileType.ARIADOWNLOAD) {
            // Offline downloads use their own directory fragment starting at the
            // completed-download folder.
            mCurFragment = mAriaDirFragment;
            path = "/sata/download/complete/";
        } else if (type == OneOSFileType.PICTURE) {
            mCurFragment = mPhotoFragment;
            path = null;
        } else if (type == OneOSFileType.ALL) {
            mCurFragment = mDirFragment;
            // For example an intent with "path" set opens ALL at that folder; without it the
            // directory fragment gets null.
            path = mRootPath;
        } else if (type == OneOSFileType.RECENT) {
            // Path is not assigned, so the recent view receives whatever path was last set, null
            // on a first call.
            mCurFragment = mRecentFragment;
        } else if (type == OneOSFileType.USB) {
            mCurFragment = mDirFragment;
            path = "/sata/usbdisk/";
        } else {
            // Any other type, such as AUDIO, VIDEO or DOC, is shown by the database fragment with
            // no path.
            mCurFragment = mDbFragment;
            path = null;
        }

        // Type and path are set before adding, so a new fragment has them ready when it creates
        // its view.
        mCurFragment.setFileType(type, path);

        if (!mCurFragment.isAdded()) {
            ft.add(R.id.fragment_content, mCurFragment, mCurFragment.getClass().getSimpleName());
        } else if (mCurFragment.getView() != null) {
            // An already-added fragment is not recreated. Its path is reset and onResume is called
            // by hand to reload it. A restored one without a view yet follows its own lifecycle.
            mCurFragment.curPath = path;
            mCurFragment.onResume();
        }
        ft.show(mCurFragment);
        // Allows the commit even after state was saved, at the cost of losing this change if the
        // state is restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onBackPressed() {
        if (mCurFragment != null) {
            // Returning false lets CloudActivity fall back to its default back handling.
            return mCurFragment.onBackPressed();
        }
        Log.d(TAG, "onBackPressed: cloud nav Fragment");
        return false;
    }

    @Override
    public void onNetworkChanged(boolean isConnected, boolean isAvailable) {
        // 只进行Adapter处理
        if (mCurFragment != null) {
            OneOSFileBaseAdapter adapter = mCurFragment.getFileAdapter();
            if (adapter != null) {
                // Only the adapter's wifi flag changes; the list is not reloaded.
                adapter.setWifiAvailable(isAvailable);
            }
        }
    }

    @Override
    public void showSelectBar(boolean showing) {
        if (showing) {
            mSelectPanel.showPanel(true);
            // The upload button is hidden while files are selected and shown again when selection
            // ends.
            mMainActivity.showFabButton(false);
        } else {
            mSelectPanel.hidePanel(true);
            mMainActivity.showFabButton(true);
        }
    }

    @Override
    public void updateSelectBar(int selectCount, int totalCount, FileSelectPanel.OnFileSelectListener listener) {
        // Listener is set before the count so the panel's buttons act on the latest selection.
        mSelectPanel.setOnSelectListener(listener);
        mSelectPanel.updateCount(selectCount, totalCount);
    }

    @Override
    public void showManageBar(boolean showing) {
        if (showing) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, true);
        }
    }

    @Override
    public void updateManageBar(OneOSFileType fileSource, ArrayList<OneOSFile> selectedList, boolean isOpNgVisible, FileManagePanel.OnFileManageListener listener) {
        // Listener is set before the items are rebuilt for the new source and selection.
        mManagePanel.setOnOperateListener(listener);
        mManagePanel.updatePanelItems(fileSource, isOpNgVisible, selectedList);
    }

    @Override
    public void addSearchListener(SearchPanel.OnSearchActionListener listener) {
    }

    public TransferManager.OnTransferCountListener transferCountListener = new TransferManager.OnTransferCountListener() {
        @Override
        public void onChanged(final boolean isDownload, final int count) {
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each callback reports only one side, so the other stored count is kept.
                    if (isDownload) {
                        downloadCount = count;
                    } else {
                        uploadCount = count;
                    }
                    // For example 1 upload and 0 downloads give 1, setting isTransferring; when
                    // both reach 0 it is cleared again.
                    int tnum = uploadCount + downloadCount;

                    if (tnum > 0 && !isTransferring) {
                        isTransferring = true;
                    } else if (tnum == 0 && isTransferring) {
                        isTransferring = false;
                    }
                }
            });

        }
    };
}
