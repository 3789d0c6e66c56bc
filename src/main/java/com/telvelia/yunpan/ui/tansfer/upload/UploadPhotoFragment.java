/*
 * Implements the photo tab of the upload screen. Each resume loads the photo directories from
 * MediaStoreHelper into a list, and tapping a directory fills the inherited mFileList with its
 * photos and switches to a sticky-header grid. mFileList and mSelectedList are shared by reference
 * with LocalStickyGridAdapter, so changing them and then calling notifyDataSetChanged redraws the
 * grid. Every selection change is pushed to the parent UploadNavFragment, which uses the count and
 * list to enable and perform the upload. The fragment must be a child of UploadNavFragment inside
 * UploadActivity.
 */
package com.telvelia.yunpan.ui.tansfer.upload;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileManage;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.model.phone.PhotoDirectory;
import com.telvelia.yunpan.model.phone.adapter.LocalFileBaseAdapter;
import com.telvelia.yunpan.model.phone.adapter.LocalStickyGridAdapter;
import com.telvelia.yunpan.model.phone.adapter.PhotoAdapter;
import com.telvelia.yunpan.utils.AnimUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.MediaStoreHelper;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.PullToRefreshView;
import com.telvelia.yunpan.widget.StickListView;
import com.telvelia.yunpan.widget.sticky.gridview.StickyGridHeadersView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadPhotoFragment extends BaseLocalFragment {
    private static final String TAG = UploadPhotoFragment.class.getSimpleName();
    /**
     * Chooses which refresh indicator notifyRefreshComplete ends, and both refresh listeners set
     * it to true.
     */
    private boolean isPullDownRefresh = true;
    private RelativeLayout mGridLayout;
    private EmptyLayout mEmptyLayout;

    //sticky header grid view
    private StickyGridHeadersView mGridView;
    private PullToRefreshView mGridPullToRefreshView;
    private LocalStickyGridAdapter mGridAdapter;
    private UploadActivity mMainActivity;

    //pinned header list view
    private PhotoAdapter mAdapter;
    private StickListView mDirListView;

    /**
     * A tap puts the grid into multi-select mode and toggles the file's membership in
     * mSelectedList, judged by the checkbox state before it is toggled. It also records the
     * position and the item's top offset.
     */
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();

            LocalFileBaseAdapter adapter = getFileAdapter();
            adapter.setIsMultiModel(true);
            CheckBox cb = (CheckBox) mMainActivity.$(view, R.id.cb_select);
            LocalFile clickFile = mFileList.get(position);
            // A checked box means the file is already selected, so the tap removes it.
            if (cb.isChecked()) {
                mSelectedList.remove(clickFile);
            } else {
                mSelectedList.add(clickFile);
            }

            cb.toggle();
            adapter.notifyDataSetChanged();

            // Shows the parent's panels first, then pushes the new counts and list to them.
            showSelectAndOperatePanel(true);
            updateSelectAndManagePanel();
        }
    };

    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean selectAll) {
            getFileAdapter().selectAllItem(selectAll);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel();
        }

        @Override
        public void onDismiss() {
            // Closing the select panel leaves multi-select mode, and the position argument is
            // ignored when turning the mode off.
            setMultiModel(false, 0);
        }
    };

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, final ArrayList<?> list, final FileManageAction action) {

            if (EmptyUtils.isEmpty(list)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                // Makes the next notifyRefreshComplete scroll the grid back to mLastClickPosition
                // once.
                isSelectionLastPosition = true;
                new LocalFileManage(mMainActivity, mEmptyLayout, new LocalFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isSuccess, String sourcePath) {
                        autoPullToRefresh();
                    }
                }).manage(mFileType, action, (ArrayList<LocalFile>) list);
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Only ends the header indicator; nothing is reloaded here.
     */
    private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {
        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            Log.d(TAG, "onHeaderRefresh: mFileType = " + mFileType);
            isPullDownRefresh = true;
            view.onHeaderRefreshComplete();
        }
    };

    private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            isPullDownRefresh = true;
            view.onFooterRefreshComplete();
        }
    };

    /**
     * Shared by reference with PhotoAdapter, and refilled by getPicFileList.
     */
    private List<PhotoDirectory> directories = new ArrayList<>();
    /**
     * Compared by substring against each directory's cover path in printPhotoDir.
     */
    private String mSelectedDirPath = "/storage/emulated/0/DCIM/Camera/";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, ">>>>>>>>On Create>>>>>>>");
        View view = inflater.inflate(R.layout.fragment_nav_local_db, container, false);
        mMainActivity = (UploadActivity) getActivity();
        // Must be set before initPhotoView, which calls showUploadLayout on the parent.
        mParentFragment = (UploadNavFragment) getParentFragment();
        initView(view);
        initPhotoView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>>>>>>>On Resume>>>>>>>");
        // Also runs when the parent resumes this tab by hand. Each run reloads the directories and
        // returns the view from the grid to the directory list.
        getPicFileList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving multi-select on pause also hides the parent's select and manage panels.
        setMultiModel(false, 0);
    }

    @Override
    public void setFileType(LocalFileType fileType, File fileDir) {
        // Returns to the directory list: the list is shown, the grid is hidden and the parent's
        // upload bar is hidden. fileDir is not used.
        mFileType = fileType;
        mDirListView.setVisibility(View.VISIBLE);
        mParentFragment.showUploadLayout(false);
        mGridLayout.setVisibility(View.GONE);

        Log.d(TAG, "========Set FileType: " + fileType);

    }

    @Override
    public boolean onBackPressed() {
        // While multi-select is active, back only hides the panels, and the parent then resets its
        // count to zero. Otherwise it returns false so the caller handles back.
        if (getFileAdapter().isMultiChooseModel()) {
            showSelectAndOperatePanel(false);
            return true;
        }
        return false;
    }

    @Override
    public LocalFileBaseAdapter getFileAdapter() {
        return mGridAdapter;
    }

    protected void autoPullToRefresh() {
        // The Handler posts to the calling thread's looper and starts the grid header refresh
        // after 350 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGridPullToRefreshView.headerRefreshing();
            }
        }, 350);
    }

    private void initView(View view) {
        initEmptyLayout(view);
        mGridLayout = (RelativeLayout) mMainActivity.$(view, R.id.include_file_grid, View.VISIBLE);
        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);
        initAdapter(view);
    }

    private void initEmptyLayout(View view) {
        mEmptyLayout = (EmptyLayout) mMainActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_picture_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_pic);
    }


    private void initAdapter(View view) {
        //初始化grid view
        mGridPullToRefreshView = (PullToRefreshView) mMainActivity
                .$(view, R.id.layout_pull_refresh_grid);
        mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        mGridView = (StickyGridHeadersView) mMainActivity.$(view, R.id.gridview_timeline);
        // The adapter gets the shared list references. Its multi-choose callback reads the item
        // position from the view tag, vibrates and enters multi-select with that item selected.
        mGridAdapter = new LocalStickyGridAdapter(mFileType, getContext(), mFileList, mSelectedList, new LocalFileBaseAdapter.OnMultiChooseClickListener() {
            @Override
            public void onClick(View view) {
                AnimUtils.shortVibrator();
                setMultiModel(true, (int) view.getTag());
                updateSelectAndManagePanel();
            }
        });
        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnHeaderClickListener(new StickyGridHeadersView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> adapterView, View view, long l) {
            }
        });
        mGridView.setAdapter(mGridAdapter);

    }

    private void initPhotoView(View view) {
        // pinned header listview
        mAdapter = new PhotoAdapter(mMainActivity, directories, false);
        mDirListView = (StickListView) mMainActivity.$(view, R.id.listview_photo_dir, View.VISIBLE);
        mDirListView.setAdapter(mAdapter);

        Log.d(TAG, "initPhotoView:directories size is  " + directories.size());

        mDirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The tapped directory's cover path becomes the selection, printPhotoDir loads its
                // photos, and the list gives way to the grid and the upload bar.
                PhotoDirectory dir = directories.get(pos);
                mSelectedDirPath = dir.getCoverPath();
                printPhotoDir();
                mDirListView.setVisibility(View.GONE);
                mParentFragment.showUploadLayout(true);
                notifyRefreshComplete(true);
            }
        });

        mParentFragment.showUploadLayout(false);
    }

    /**
     * Shows the grid and refreshes the adapter. It restores the last clicked position at most once
     * per flag set, then ends whichever refresh indicator isPullDownRefresh names.
     */
    private void notifyRefreshComplete(boolean isVisible) {
        mGridLayout.setVisibility(View.VISIBLE);
        mGridAdapter.notifyDataSetChanged(isVisible);
        if (isSelectionLastPosition) {
            mGridView.setSelection(mLastClickPosition);
            isSelectionLastPosition = false;
        }
        if (isPullDownRefresh) {
            mGridPullToRefreshView.onHeaderRefreshComplete();
        } else {
            mGridPullToRefreshView.onFooterRefreshComplete();
        }
    }

    private void showSelectAndOperatePanel(boolean isShow) {
        mParentFragment.showSelectBar(isShow);
        mParentFragment.showManageBar(isShow);
    }

    private void updateSelectAndManagePanel() {
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        mParentFragment.updateManageBar(mFileType, mSelectedList, false, mFileManageListener);


    }

    /**
     * Returns false and does nothing when already in the requested mode. When entering the mode,
     * the panels are updated before the item at position is added to mSelectedList, so the
     * long-press callback calls updateSelectAndManagePanel again to report it. For example, a long
     * press on item 3 adds mFileList.get(3).
     */
    private boolean setMultiModel(boolean isMultiModel, int position) {

        if (getFileAdapter().isMultiChooseModel() == isMultiModel) {
            return false;
        }

        if (isMultiModel) {
            updateSelectAndManagePanel();
            showSelectAndOperatePanel(true);
            mGridAdapter.setIsMultiModel(true);
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();
            return true;
        }

        // Leaving the mode clears the checkbox display but does not empty mSelectedList here.
        showSelectAndOperatePanel(false);
        mGridAdapter.setIsMultiModel(false);
        getFileAdapter().notifyDataSetChanged();
        return true;
    }

    public void setCurDirPath(String curDirPath) {
        // Only stores the path; nothing is reloaded.
        mSelectedDirPath = curDirPath;
    }

    private void getPicFileList() {
        // The loading dialog is dismissed in the callback, and only while the activity is not
        // finishing.
        mMainActivity.showLoading(R.string.loading, true);
        Bundle bundle = new Bundle();
        bundle.putBoolean("SHOW_GIF", false);
        MediaStoreHelper.getPhotoDirs(mMainActivity, bundle, new MediaStoreHelper.PhotosResultCallback() {
            @Override
            public void onResultCallback(List<PhotoDirectory> dirs) {
                // Results that arrive after the activity starts finishing are dropped, so no views
                // are touched.
                if (!mMainActivity.isFinishing()) {
                    mMainActivity.dismissLoading();
                    directories.clear();
                    directories.addAll(dirs);
                    mAdapter.notifyDataSetChanged();
                    // Empties the grid so photos from an earlier directory are not shown. The
                    // screen then shows either the directory list or the empty view, never the
                    // grid.
                    mFileList.clear();
                    mGridAdapter.notifyDataSetChanged(true);
                    if (EmptyUtils.isEmpty(directories)) {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                        mDirListView.setVisibility(View.GONE);
                    } else {
                        mEmptyLayout.setVisibility(View.GONE);
                        mDirListView.setVisibility(View.VISIBLE);
                    }

                    mGridLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void printPhotoDir() {
        Log.d(TAG, "start print photo dir >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        Log.d(TAG, "printPhotoDir directories size = " + directories.size());
        Log.d(TAG, "photo selected path : " + mSelectedDirPath);
        for (PhotoDirectory dir : directories) {
            // Every directory whose cover path contains the selected path replaces mFileList, so
            // when several match, the last one in the list wins. Its section names become the
            // grid's sticky headers.
            if (dir.getCoverPath().contains(mSelectedDirPath)) {
                mFileList.clear();
                mFileList.addAll(dir.getPhotos());
                List<String> sectionList = dir.getSectionList();
                String[] sections = sectionList.toArray(new String[sectionList.size()]);
                mGridAdapter.updateSections(sections);
            }
        }
        // Runs even when no directory matched, which shows an empty grid.
        notifyRefreshComplete(true);
        Log.d(TAG, "end print photo dir >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    }

}
