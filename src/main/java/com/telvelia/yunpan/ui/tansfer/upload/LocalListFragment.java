/*
 * Shared list behaviour of the upload pages: subclasses supply loadFiles and openFile, while this
 * class owns the pull-to-refresh list, its adapter over mFileList and mSelectedList, and the
 * multi-select state. A tap toggles selection in multi-select mode; otherwise it asks openFile,
 * and if the page doesn't open the file, multi-select starts with that file. A long press or the
 * adapter's choose button goes straight to multi-select. Every selection change is pushed to the
 * select and manage bars of the parent UploadNavFragment, whose listeners call back here. A resume
 * leaves multi-select and reloads through refresh, and subclasses end a load by calling showFiles.
 */
package com.telvelia.yunpan.ui.tansfer.upload;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileManage;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.model.phone.adapter.LocalFileBaseAdapter;
import com.telvelia.yunpan.model.phone.adapter.LocalFileListAdapter;
import com.telvelia.yunpan.utils.AnimUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshBase;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The list pages of the upload screen (folders, media categories): a pull-to-refresh file list in
 * which taps and long presses select files for upload.
 */
abstract class LocalListFragment extends BaseLocalFragment {
    /**
     * Set by casting in onCreateView, so the page must live in an UploadActivity and under an
     * UploadNavFragment.
     */
    protected UploadActivity mMainActivity;
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    private EmptyLayout mEmptyLayout;
    private LocalFileListAdapter mAdapter;

    /** Fills the list for mFileType and hands it to showFiles (on the main thread). */
    protected abstract void loadFiles();

    /** A tap outside multi-select: true if the page opened the file itself (e.g. a folder). */
    protected abstract boolean openFile(LocalFile file);

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the pull header is the list's first row
            position -= mListView.getHeaderViewsCount();
            // Rows outside the data, such as the header, are ignored.
            if (position < 0 || position >= mFileList.size()) {
                return;
            }
            // Kept so showFiles can scroll back to this row after a file action.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            LocalFile file = mFileList.get(position);
            if (mAdapter.isMultiChooseModel()) {
                toggleSelect(file);
            } else if (!openFile(file)) {
                setMultiModel(true, position);
            }
        }
    };

    /**
     * Returns true for file rows so the press is consumed; header rows give false.
     */
    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            position -= mListView.getHeaderViewsCount();
            if (position < 0 || position >= mFileList.size()) {
                return false;
            }
            if (mAdapter.isMultiChooseModel()) {
                toggleSelect(mFileList.get(position));
            } else {
                setMultiModel(true, position);
            }
            return true;
        }
    };

    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean selectAll) {
            // Select-all keeps the manage bar in its first set of actions (isMore false).
            mAdapter.selectAllItem(selectAll);
            mAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }

        @Override
        public void onDismiss() {
            setMultiModel(false, 0);
        }
    };

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> list, FileManageAction action) {
            // An empty selection only shows a toast.
            if (EmptyUtils.isEmpty(list)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else if (action == FileManageAction.MORE || action == FileManageAction.BACK) {
                // MORE and BACK only switch the manage bar between its two sets of actions.
                updateSelectAndManagePanel(action == FileManageAction.MORE);
            } else {
                // Makes the reload after the action scroll back to the last clicked row.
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_local_list, container, false);
        mMainActivity = (UploadActivity) getActivity();
        mParentFragment = (UploadNavFragment) getParentFragment();
        mEmptyLayout = mMainActivity.$(view, R.id.layout_empty, View.GONE);
        mPullRefreshListView = mMainActivity.$(view, R.id.listview_filelist);
        // Only pulling down from the top starts a refresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        mListView = mPullRefreshListView.getRefreshableView();
        mAdapter = new LocalFileListAdapter(mMainActivity, true, mFileList, mSelectedList,
                new LocalFileBaseAdapter.OnMultiChooseClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimUtils.shortVibrator();
                        // The view's tag is read as the row position of the file to select.
                        setMultiModel(true, (Integer) v.getTag());
                    }
                });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setOnItemLongClickListener(mItemLongClickListener);
        // The empty layout replaces the list while it has no rows.
        mPullRefreshListView.setEmptyView(mEmptyLayout);
        return view;
    }

    /** Runs on real resumes and when the parent shows this page again: the list is reloaded. */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        setMultiModel(false, 0);
    }

    @Override
    public boolean onBackPressed() {
        if (mAdapter != null && mAdapter.isMultiChooseModel()) {
            setMultiModel(false, 0);
            return true;
        }
        return false;
    }

    @Override
    public LocalFileBaseAdapter getFileAdapter() {
        return mAdapter;
    }

    protected void refresh() {
        // A null adapter means the view isn't created yet, a null type that setFileType hasn't run
        // yet; both skip the load.
        if (mAdapter == null || mFileType == null) {
            return;
        }
        // Multi-select is left before reloading, as the row positions change.
        setMultiModel(false, 0);
        boolean video = mFileType == LocalFileType.VIDEO, audio = mFileType == LocalFileType.AUDIO,
                doc = mFileType == LocalFileType.DOC;
        // Example: AUDIO gives pic_music_empty and txt_empty_audio; any type other than video,
        // audio or document gets the generic file image and text.
        mEmptyLayout.setEmptyImage(video ? R.drawable.pic_video_empty : audio ? R.drawable.pic_music_empty
                : doc ? R.drawable.pic_document_empty : R.drawable.pic_file_empty);
        mEmptyLayout.setEmptyContent(video ? R.string.txt_empty_video : audio ? R.string.txt_empty_audio
                : doc ? R.string.txt_empty_doc : R.string.txt_empty_filelist);
        loadFiles();
    }

    protected void showFiles(List<LocalFile> files) {
        if (mAdapter == null) {
            return;
        }
        mFileList.clear();
        mFileList.addAll(files);
        // Example: one header row and a last click at 5 restore list row 6 at the saved top
        // offset.
        mAdapter.notifyDataSetChanged(true);
        mPullRefreshListView.onRefreshComplete();
        if (isSelectionLastPosition) {
            mListView.setSelectionFromTop(mListView.getHeaderViewsCount() + mLastClickPosition, mLastClickItem2Top);
            isSelectionLastPosition = false;
        }
    }

    /**
     * Shows the refreshing state after a short delay.
     */
    private void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing();
            }
        }, 350);
    }

    /**
     * remove returns false when the file wasn't selected, so one call flips the file in or out of
     * the selection.
     */
    private void toggleSelect(LocalFile file) {
        if (!mSelectedList.remove(file)) {
            mSelectedList.add(file);
        }
        mAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }

    /** Enters multi-select with the file at position selected, or leaves it (clearing the selection). */
    private void setMultiModel(boolean isMulti, int position) {
        // A call that asks for the current mode does nothing, so the calls from onPause and
        // refresh add no work, and a repeated "enter" can't select a second file.
        if (mAdapter == null || mAdapter.isMultiChooseModel() == isMulti) {
            return;
        }
        mAdapter.setIsMultiModel(isMulti);
        if (isMulti) {
            // Only entering the mode adds the file at position.
            mSelectedList.add(mFileList.get(position));
            updateSelectAndManagePanel(false);
        }
        mAdapter.notifyDataSetChanged();
        mParentFragment.showSelectBar(isMulti);
        mParentFragment.showManageBar(isMulti);
    }

    /**
     * The select bar gets both counts for its select-all state; the manage bar gets the type and
     * the live selection list.
     */
    private void updateSelectAndManagePanel(boolean isMore) {
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        mParentFragment.updateManageBar(mFileType, mSelectedList, isMore, mFileManageListener);
    }
}
