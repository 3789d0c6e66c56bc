/*
 * Runs the upload screen inside UploadActivity. It swaps three child fragments (directory,
 * category and photo) in one container, and it owns the shared top select panel, bottom manage
 * panel, upload button and destination-path button. The child fragments report their selection
 * through updateSelectBar and updateManageBar, which keep the selected count and list here.
 * updateBtn enables uploading only while that count is nonzero. Tapping upload passes the stored
 * list and uploadPath to LocalFileManage with the UPLOAD action. onCreateView must run initView
 * before initFragment, because changeFragmentByType and updateBtn use the views that initView
 * finds.
 */
package com.telvelia.yunpan.ui.tansfer.upload;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileManage;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.ui.BaseNavFileFragment;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.SearchPanel;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

/**
 * 上传文件的Nav（导航），里面管理了三种（目录，分类，相册）Fragment
 */
public class UploadNavFragment extends BaseNavFileFragment<LocalFileType, LocalFile>
        implements View.OnClickListener {
    private static final String TAG = UploadNavFragment.class.getSimpleName();
    /**
     * The child fragment currently shown, or null before the first changeFragmentByType.
     * onBackPressed and the gallery title click both act on it.
     */
    private BaseLocalFragment mCurFragment;
    private UploadDirFragment mDirFragment;
    private UploadDbFragment mDbFragment;
    private UploadPhotoFragment mPhotoFragment;
    private FileSelectPanel mSelectPanel;
    private FileManagePanel mManagePanel;
    private Button mUploadBtn;
    private UploadActivity mMainActivity;
    private TitleBackLayout mTitleLayout;
    private Button mUploadPathBtn;
    /**
     * Holds the same list reference passed in by updateManageBar, and upload sends it as is.
     */
    private ArrayList<LocalFile> selectedFileList;
    /**
     * Mirrors the selected count from the current child, and zero keeps the upload button
     * disabled.
     */
    private int selectedFileCount = 0;
    private RelativeLayout mUploadLayout;
    /**
     * The raw server path sent with the upload, while changeDirPath shows a translated form of it
     * on the button.
     */
    private String uploadPath = "/";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "On Create View");
        // Assumes the host is UploadActivity, and its $ helper is used to look up every view
        // below.
        mMainActivity = (UploadActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_nav_upload, container, false);
        initView(view);

        initFragment();
        return view;
    }

    private void initView(View view) {
        mTitleLayout = (TitleBackLayout) mMainActivity.$(view, R.id.layout_title);
        mTitleLayout.setRightTxt(R.string.cancel);
        mTitleLayout.setOnRightTxtClickListener(this);
        mTitleLayout.setOnClickBack(mMainActivity);
        // The back arrow stays hidden until the photo tab registers this fragment as its back
        // listener.
        mTitleLayout.setBackBtnVisible(false);

        mSelectPanel = (FileSelectPanel) mMainActivity.$(view, R.id.layout_select_top_panel);
        mManagePanel = (FileManagePanel) mMainActivity.$(view, R.id.layout_operate_bottom_panel);
        mUploadBtn = (Button) mMainActivity.$(view, R.id.btn_upload);
        mUploadBtn.setOnClickListener(this);

        mUploadPathBtn = (Button) mMainActivity.$(view, R.id.btn_upload_path);
        mUploadPathBtn.setText(getResources().getString(R.string.btn_my_oneos));
        mUploadPathBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen destination comes back through the callback, and changeDirPath both
                // stores it and relabels the button.
                new LocalFileManage(mMainActivity, mTitleLayout, true, new LocalFileManage.OnSetUploadPathCallback() {
                    @Override
                    public void onComplete(String path) {
                        changeDirPath(path);
                    }
                }).setUploadPath();
            }
        });

        mUploadLayout = (RelativeLayout) mMainActivity.$(view, R.id.layout_upload_btn);
        mUploadLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title_right:
                mMainActivity.finish();
                break;
            case R.id.ibtn_back:
                mMainActivity.finish();
                break;
            case R.id.btn_upload:
                // Shows a toast for an empty selection even though updateBtn normally keeps the
                // button disabled then.
                if (selectedFileCount == 0) {
                    ToastHelper.showToast(getString(R.string.tip_select_file));
                } else {
                    LocalFileManage localFileManage = new LocalFileManage(mMainActivity, mTitleLayout, new LocalFileManage.OnManageCallback() {
                        @Override
                        public void onComplete(boolean success, String fileName) {
                            // Finishes the activity whether the upload request succeeded or not.
                            getActivity().finish();
                        }
                    });
                    // The destination has to be set on the manager before manage() starts the
                    // upload.
                    localFileManage.setUploadPath(uploadPath);
                    localFileManage.manage(LocalFileType.PRIVATE, FileManageAction.UPLOAD, selectedFileList);
                }
                break;
            // The title's left text (the gallery label set for the photo tab) sends the current
            // fragment back to its directory list. It does this through setFileType(PICTURE,
            // null), which in UploadPhotoFragment shows the list and hides the upload bar.
            case R.id.txt_title_back:
                Log.d(TAG, "onClick: gallery");
                mCurFragment.setFileType(LocalFileType.PICTURE, null);
                break;
        }
    }

    private void initFragment() {
        mDirFragment = new UploadDirFragment();
        mDbFragment = new UploadDbFragment();

        mPhotoFragment = new UploadPhotoFragment();

        // Starts on the PRIVATE type, which shows the directory fragment.
        changeFragmentByType(LocalFileType.PRIVATE);
        updateBtn();
    }

    public void changeFragmentByType(LocalFileType fileType) {
        mTitleLayout.setTitle(LocalFileType.getTypeTitle(fileType));
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // hide() does not pause a fragment, so onPause is called by hand here and is matched by
        // the manual onResume below.
        if (null != mCurFragment) {
            mCurFragment.onPause();
            ft.hide(mCurFragment);
        }
        // PRIVATE and DOWNLOAD share the directory fragment, PICTURE uses the photo fragment, and
        // every other type goes to the category fragment.
        if (fileType == LocalFileType.PRIVATE || fileType == LocalFileType.DOWNLOAD) {
            mCurFragment = mDirFragment;
            mCurFragment.setFileType(fileType, null);
        } else if (fileType == LocalFileType.PICTURE) {
            mCurFragment = mPhotoFragment;
            // Sets the field directly rather than calling setFileType, because the photo
            // fragment's setFileType uses views that exist only after its onCreateView runs.
            mCurFragment.mFileType = fileType;
            mTitleLayout.setLeftTextVisible(true);
            mTitleLayout.setBackTitle(R.string.txt_gallary);
            mTitleLayout.setLeftTextOnClickListener(this);
            mTitleLayout.setOnBackClickListener(this);
        } else {
            mCurFragment = mDbFragment;
            mTitleLayout.setOnClickBack(mMainActivity);
            mCurFragment.setFileType(fileType, null);
        }

        // On first use the fragment is added and its own lifecycle runs. Later it is resumed by
        // hand, and for the photo tab that resume reloads the photo directories.
        if (!mCurFragment.isAdded()) {
            ft.add(R.id.fragment_content, mCurFragment);
        } else {
            mCurFragment.onResume();
        }
        ft.show(mCurFragment);
        // Does not throw if the activity state is already saved, but the switch may then be lost.
        ft.commitAllowingStateLoss();
    }

    public void changeDirPath(String path) {

        this.uploadPath = path;

        // The USB prefix must be tested before the plain "/" case because it also starts with "/".
        // For example, "/docs" becomes the my-oneos label plus "/docs", and "public/x" becomes the
        // public label plus "/x".
        if (path.startsWith("/sata/usbdisk")) {
            path = path.replaceFirst("/sata/usbdisk", getString(R.string.file_type_usb));
        } else if (path.startsWith("public")) {
            path = path.replaceFirst("public", getString(R.string.file_type_public));
        } else if (path.startsWith("/")) {
            path = path.replaceFirst("/", getString(R.string.btn_my_oneos) + "/");
        }

        mUploadPathBtn.setText(getResources().getString(R.string.btn_upload_to) + path);
    }

    @Override
    public void showSelectBar(boolean isShow) {
        if (isShow) {
            mSelectPanel.showPanel(true);
        } else {
            mSelectPanel.hidePanel(true);
            // Hiding the bar resets the count so the upload button disables, while
            // selectedFileList keeps its last value.
            selectedFileCount = 0;
            updateBtn();
        }
    }

    @Override
    public void updateSelectBar(int totalCount, int selectedCount, FileSelectPanel.OnFileSelectListener listener) {
        Log.d(TAG, "updateSelectBar: selectedCount = " +selectedCount);
        mSelectPanel.setOnSelectListener(listener);
        mSelectPanel.updateCount(totalCount, selectedCount);
        selectedFileCount = selectedCount;
        updateBtn();
    }

    @Override
    public void showManageBar(boolean isShow) {
        // Both branches call hidePanel, so the bottom manage panel stays hidden on this screen.
        if (isShow) {
            mManagePanel.hidePanel(true, true);
        } else {
            mManagePanel.hidePanel(true, true);
        }
    }

    @Override
    public void updateManageBar(LocalFileType fileType, ArrayList<LocalFile> selectedList,
                                boolean isSingleChosen, FileManagePanel.OnFileManageListener listener) {
        Log.d(TAG, "updateManageBar: selectedList = " +selectedList);
        selectedFileList = selectedList;
        mManagePanel.setOnOperateListener(listener);
        mManagePanel.updatePanelItems(fileType, isSingleChosen, selectedList);
    }

    @Override
    public void addSearchListener(SearchPanel.OnSearchActionListener listener) {

    }

    @Override
    public boolean onBackPressed() {
        // Lets the visible child consume back first, and returns false when no child exists yet.
        if (null != mCurFragment) {
            return mCurFragment.onBackPressed();
        }
        return false;
    }

    private void updateBtn() {

        if (selectedFileCount == 0) {
            // The dimmed alpha together with setEnabled(false) marks the button as unavailable.
            mUploadBtn.setAlpha(0.6f);
            mUploadBtn.setEnabled(false);
        } else {
            mUploadBtn.setAlpha(1f);
            mUploadBtn.setEnabled(true);
        }
    }

    @Override
    public void onNetworkChanged(boolean connectChanged, boolean isDeviceConnected) {

    }

    /**
     * Used by the photo tab to hide the upload bar while its directory list is showing.
     */
    public void showUploadLayout(Boolean show) {
        if (show) {
            mUploadLayout.setVisibility(View.VISIBLE);
        } else {
            mUploadLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 123://回调刷新目录
                if (data == null) {
                    return;
                } else {
                    Bundle bundle = data.getExtras();
                    String coverPath = bundle.getString("coverPath");
                    // Keeps the directory part, including the last slash. For example,
                    // "/a/b/c.jpg" gives index 4 and "/a/b/".
                    int index = coverPath.lastIndexOf("/");
                    Log.d(TAG, "onActivityResult mSelectedDirPath  = "+ coverPath.substring(0, index+1));
                    // The directory is forwarded only while the photo tab is the current fragment.
                    if (mCurFragment.mFileType.equals(LocalFileType.PICTURE)) {
                        mPhotoFragment.setCurDirPath(coverPath.substring(0, index+1));
                    }

                }
                break;
            default:
                break;
        }
    }
}
