/*
 * Shows the logged-in user's recently accessed cloud files in a sticky list or grid, grouped under
 * time headers, with multi-choose selection, file operations, pull-to-refresh, a transfer-count
 * badge and a copy-progress panel. Loading starts in onResume through OneOSListRecentAPI; its
 * callbacks fill the shared mFileList, and notifyRefreshComplete rebuilds sections, picks the
 * visible adapter and closes the refresh indicators. Both adapters share mFileList and
 * mSelectedList, and the selection and manage bars are driven through the parent fragment. A
 * background UIThread posts MSG_REFRESH_UI every two seconds to update the badge. A service event
 * listener feeds copy progress; it is registered in onResume and removed in onPause and onDestroy.
 */
package com.telvelia.yunpan.ui.cloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.FileViewerType;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileBaseAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSStickyGridAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSStickyListAdapter;
import com.telvelia.yunpan.model.oneos.api.OneOSListRecentAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseNavFileFragment;
import com.telvelia.yunpan.ui.tansfer.TransferActivity;
import com.telvelia.yunpan.utils.AnimUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.widget.BadgeView;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.PullToRefreshView;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.sticky.gridview.StickyGridHeadersView;
import com.telvelia.yunpan.widget.sticky.listview.StickyListHeadersView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but not declared, such as mFileList, mSelectedList, mFileType, mLoginSession,
 * isListShown and mParentFragment, come from the inherited class chain.
 */
public class CloudRecentFragment extends BaseCloudFragment {

    private final static String TAG = CloudDbFragment.class.getSimpleName();
    /**
     * Message code that UIThread sends and the handler matches before calling refreshTransferList.
     */
    private final static int MSG_REFRESH_UI = 10;

    private CloudActivity mMainActivity;
    private TitleBackLayout mTitleLayout;
    private EmptyLayout mEmptyLayout;
    private RelativeLayout mListLayout, mGridLayout;
    private PullToRefreshView mListPullToRefreshView, mGridPullToRefreshView;
    private StickyListHeadersView mListView;
    private StickyGridHeadersView mGridView;
    /**
     * Tells notifyRefreshComplete which indicator to close: true closes the header indicators and
     * false closes the footer ones.
     */
    private boolean isPullDownRefresh = true;
    /**
     * Updated only by a successful response that carries a non-empty file list.
     */
    private int mPage = 0, mPages = 0;
    private OneOSStickyListAdapter mListAdapter;
    private OneOSStickyGridAdapter mGridAdapter;
    private RelativeLayout mProgressLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressTxt;
    private BadgeView mTransferBadgeView;

    /**
     * Taken from MyApplication in onCreateView and may be null, so every use checks it first.
     */
    private OneSpaceService oneSpaceService; // 事件通知

    /**
     * In multi-choose mode a tap toggles the file's selection; otherwise it opens the file.
     * Position and item top are saved either way.
     */
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Kept so the next notifyRefreshComplete can scroll back here when
            // isSelectionLastPosition is set.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            OneOSFileBaseAdapter adapter = getFileAdapter();
            if (adapter.isMultiChooseModel()) {
                CheckBox checkBox = mMainActivity.$(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                // The checkbox is read before it is toggled: if it is checked, the file was
                // selected and is removed, otherwise it is added.
                if (checkBox.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                checkBox.toggle();
                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Asks the next refresh to restore the scroll position to the tapped item once.
                isSelectionLastPosition = true;
                FileUtils.openOneOSFile(mLoginSession, mMainActivity, position, mFileList, mFileType);
            }
        }

    };

    /**
     * Outside multi-choose a long press enters it with the pressed file selected. Inside it, the
     * press toggles selection like a tap. Returning true consumes the event.
     */
    private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            OneOSFileBaseAdapter adapter = getFileAdapter();
            if (!adapter.isMultiChooseModel()) {
                // setMultiModel adds mFileList.get(position) to mSelectedList as it switches both
                // adapters into multi-choose.
                setMultiModel(true, position);
                updateSelectAndManagePanel(false);
            } else {
                CheckBox checkBox = mMainActivity.$(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                checkBox.toggle();
                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            }
            return true;
        }
    };

    /**
     * Select-bar callbacks: select all or none on the active adapter, or leave multi-choose when
     * the bar is dismissed.
     */
    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {

        @Override
        public void onSelect(boolean isChecked) {

            // selectAllItem runs on whichever adapter getFileAdapter returns, which follows
            // isListShown.
            getFileAdapter().selectAllItem(isChecked);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }

        @Override
        public void onDismiss() {

            setMultiModel(false, 0);
        }

    };

    /**
     * MORE expands the manage bar and BACK collapses it. Any other action is handed to
     * OneOSFileManage with the selected files.
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {

        @Override
        public void onClick(View view, ArrayList<?> selectedList, FileManageAction action) {

            // With nothing selected, only a tip is shown and no action runs.
            if (EmptyUtils.isEmpty(selectedList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                isSelectionLastPosition = true;
                // The completion callback ignores result and errMsg and always starts an automatic
                // pull-to-refresh, so the list reloads after success or failure.
                OneOSFileManage fileManage = new OneOSFileManage(mMainActivity, mLoginSession, mTitleLayout, new OneOSFileManage.OnManageCallback() {

                    @Override
                    public void onComplete(boolean result, String errMsg) {

                        autoPullToRefresh();
                    }
                });

                if (action.equals(FileManageAction.MORE)) {
                    Log.d(TAG, "Manage More======");
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    // The cast assumes the manage bar passes back a list of OneOSFile, which is
                    // what updateSelectAndManagePanel hands it as mSelectedList.
                    fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectedList);
                }
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * A pull-down leaves multi-choose and reloads from page 0, which clears mFileList in
     * onSuccess.
     */
    private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {

        @Override
        public void onHeaderRefresh(PullToRefreshView view) {

            isPullDownRefresh = true;
            setMultiModel(false, 0);
            getOneOSFileList(0);
        }
    };

    /**
     * A pull-up requests no further page: it shows the all_loaded tip and closes both footer
     * indicators at once.
     */
    private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {

        @Override
        public void onFooterRefresh(PullToRefreshView view) {

            isPullDownRefresh = false;
            setMultiModel(false, 0);
            mMainActivity.showTipView(R.string.all_loaded, true);
            mListPullToRefreshView.onFooterRefreshComplete();
            mGridPullToRefreshView.onFooterRefreshComplete();
        }
    };

    /**
     * Upload-list size seen on the previous poll; a drop since then means uploads left the queue
     * and triggers a list reload.
     */
    private int uploadCount = 0;
    private UIThread mThread = null;
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                refreshTransferList();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Accepts only messages on the "file" channel for the logged-in user's name. Of those, only
     * "copy" actions reach the progress panel.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject data) {
            try {
                String channel = data.getString("channel");
                String user = data.getString("user");
                String userName = mLoginSession.getUserInfo().getName();
                Log.d(TAG, "Receive channel: " + channel);
                // A message for another channel or another user returns without any UI change.
                if (!channel.toString().equals("file") || !user.equals(userName)) {
                    return;
                }
                String action = data.getString("action");
                Log.d(TAG, "onEventMsg: action = " + action);
                // 只接收复制文件事件
                if (action.equals("copy")) {
                    JSONObject content = data.getJSONObject("content");
                    // 旧版本回复
                    if (mLoginSession.getOneOSInfo().getVerno() < 5010201) {
                        int count = content.getInt("count");
                        int total = content.getInt("total");
                        int progress = content.getInt("progress");
                        String srcpath = content.getString("src_path");

                        updateUI(count, total, progress, srcpath);
                    } else {
                        int count = content.getInt("count");
                        int total = content.getInt("total");
                        // state 1 代表成功， 否则 为 0
                        long size = content.getLong("size");
                        long length = content.getLong("length");
                        // Multiplying in long keeps 100 * length from overflowing int for large
                        // files. For example, size 4000 and length 1000 give 100000 / 4000 = 25. A
                        // size of 0 gives 0 and avoids dividing by zero.
                        int progress = size > 0 ? (int) (((long) 100 * length) / size) : 0;
                        Log.e(TAG, "onEventMsg: size is "+size);
                        Log.e(TAG, "onEventMsg: length is "+length);
                        Log.e(TAG, "onEventMsg: progress is "+progress);

                        int state = content.getInt("state");
                        // A state of 1 forces progress to 100, which makes updateUI hide the
                        // panel.
                        if (state == 1) {
                            progress = 100;
                        }
                        updateUI(count, total, progress);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * initLoginSession must run before initView because the adapters built in initAdapter receive
     * mLoginSession. isListShown starts false and is recomputed from user settings on each
     * refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, ">>>>>>>>On Create>>>>>>>");
        View view = inflater.inflate(R.layout.fragment_nav_cloud_recent, container, false);
        mMainActivity = (CloudActivity) getActivity();
        mParentFragment = (BaseNavFileFragment) getParentFragment();
        isListShown = false;
        oneSpaceService = MyApplication.getService();

        initLoginSession();
        initView(view);
        initTransViews(view);

        return view;
    }

    /**
     * The first page is fetched only when mFileList is empty, so returning to the fragment keeps
     * the loaded list. Polling and event listening restart each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>>>>>>>On Resume>>>>>>>");
        if (mFileList.isEmpty()) {
            getOneOSFileList(0);
        }
        startRefreshUIThread();
        if (null != oneSpaceService) {
            oneSpaceService.addOnEventMsgListener(eventMsgListener);
        }
    }

    /**
     * Leaves multi-choose and stops polling and event delivery while the fragment is not visible.
     * stopRefreshUIThread nulls mThread, so the next onResume starts a fresh thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        setMultiModel(false, 0);
        stopRefreshUIThread();
        if (null != oneSpaceService) {
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        }
    }

    /**
     * Repeats the shutdown steps. stopRefreshUIThread returns harmlessly when onPause has already
     * cleared mThread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
        if (null != oneSpaceService) {
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        }
    }

    /**
     * The slide animations are stored in inherited fields. The search bar is hidden, and the
     * copy-progress panel stays hidden until a copy event shows it.
     */
    private void initView(View view) {

        initEmptyLayout(view);
        initTitleLayout(view);
        mListLayout = mMainActivity.$(view, R.id.include_file_list);
        mGridLayout = mMainActivity.$(view, R.id.include_file_grid);
        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);
        mListPullToRefreshView = mMainActivity.$(view, R.id.layout_pull_refresh_list);
        mListPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mListPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        initAdapter(view);
        RelativeLayout layoutSearch = mMainActivity.$(view, R.id.layout_search);
        layoutSearch.setVisibility(View.GONE);

        mProgressLayout = mMainActivity.$(view, R.id.layout_progress);
        mProgressBar = mMainActivity.$(view, R.id.progress_copy);
        mProgressTxt = mMainActivity.$(view, R.id.tv_progress);
        mProgressLayout.setVisibility(View.GONE);
    }

    /**
     * The right button opens TransferActivity. The left text finishes the hosting activity.
     */
    private void initTitleLayout(View view) {

        mTitleLayout = mMainActivity.$(view, R.id.cloud_title);
        mTitleLayout.setRightButton(R.drawable.nav_transmission_black);
        mTitleLayout.setOnClickBack(mMainActivity);
        mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));
        mTitleLayout.setLeftTextVisible(true);
        mTitleLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.finish();
            }
        });
        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent transferIntent = new Intent(mMainActivity, TransferActivity.class);
                mMainActivity.startActivity(transferIntent);
            }
        });
    }

    /**
     * mFileType must already be set through setFileType, because the chain calls equals on it.
     * Unmatched types keep the generic file image and text. RECYCLE and RECENT change only the
     * image, so their text stays txt_empty_filelist.
     */
    private void initEmptyLayout(View view) {

        mEmptyLayout = (EmptyLayout) mMainActivity.$(view, R.id.layout_empty, View.GONE);
        int resId = R.drawable.pic_file_empty;
        int txtId = R.string.txt_empty_filelist;
        if (mFileType.equals(OneOSFileType.PRIVATE) || mFileType.equals(OneOSFileType.PUBLIC)) {
            resId = R.drawable.pic_file_empty;
            txtId = R.string.txt_empty_filelist;
        } else if (mFileType.equals(OneOSFileType.PICTURE)) {
            resId = R.drawable.pic_picture_empty;
            txtId = R.string.txt_empty_pic;
        } else if (mFileType.equals(OneOSFileType.VIDEO)) {
            resId = R.drawable.pic_video_empty;
            txtId = R.string.txt_empty_video;
        } else if (mFileType.equals(OneOSFileType.AUDIO)) {
            resId = R.drawable.pic_music_empty;
            txtId = R.string.txt_empty_audio;
        } else if (mFileType.equals(OneOSFileType.DOC)) {
            resId = R.drawable.pic_document_empty;
            txtId = R.string.txt_empty_doc;
        } else if (mFileType.equals(OneOSFileType.ARIADOWNLOAD)) {
            resId = R.drawable.pic_cloud_download_empty;
            txtId = R.string.txt_empty_aria_filelist;
        } else if (mFileType.equals(OneOSFileType.RECYCLE)) {
            resId = R.drawable.pic_trash_empty;
        } else if (mFileType.equals(OneOSFileType.RECENT)) {
            resId = R.drawable.pic_recently_empty;
        }

        mEmptyLayout.setEmptyImage(resId);
        mEmptyLayout.setEmptyContent(txtId);
    }

    /**
     * Both adapters wrap the same mFileList and mSelectedList, so data and selection stay in step
     * whichever view is shown. The multi-choose callback reads the item position from the clicked
     * view's Integer tag.
     */
    private void initAdapter(View view) {

        mListView = mMainActivity.$(view, R.id.listview_timeline);
        mListAdapter = new OneOSStickyListAdapter(getContext(), mFileList, mSelectedList, new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
            @Override
            public void onClick(View v) {
                AnimUtils.shortVibrator();
                setMultiModel(true, (Integer) v.getTag());
                updateSelectAndManagePanel(false);
            }
        },mLoginSession);
        mListView.setOnItemClickListener(mFileItemClickListener);
        mListView.setOnItemLongClickListener(mFileItemLongClickListener);
        mListView.setAdapter(mListAdapter);

        mGridPullToRefreshView = mMainActivity.$(view, R.id.layout_pull_refresh_grid);
        mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        mGridView = mMainActivity.$(view, R.id.gridview_timeline);
        mGridAdapter = new OneOSStickyGridAdapter(getContext(), mFileList, mSelectedList, new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
            @Override
            public void onClick(View v) {
                AnimUtils.shortVibrator();
                setMultiModel(true, (Integer) v.getTag());
                updateSelectAndManagePanel(false);
            }
        }, mLoginSession);
        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridView.setAdapter(mGridAdapter);
    }

    /**
     * Only the type is stored; it drives the title, the empty-state image, file opening and manage
     * actions. folderId is not kept.
     */
    @Override
    public void setFileType(OneOSFileType fileType, String folderId) {

        this.mFileType = fileType;
        Log.d(TAG, "========Set FileType: " + fileType);
    }

    /**
     * Returns true to consume Back while in multi-choose, after hiding the select and manage bars;
     * otherwise returns false so the host handles it.
     */
    @Override
    public boolean onBackPressed() {

        if (getFileAdapter().isMultiChooseModel()) {
            showSelectAndOperatePanel(false);
            return true;
        }

        return false;
    }

    /**
     * The result depends on isListShown, which notifyRefreshComplete resets from user settings on
     * every refresh.
     */
    @Override
    public OneOSFileBaseAdapter getFileAdapter() {

        return isListShown ? mListAdapter : mGridAdapter;
    }

    /**
     * Waits 350 ms, then starts the header refresh on the visible pull-to-refresh view.
     */
    protected void autoPullToRefresh() {

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (isListShown) {
                    mListPullToRefreshView.headerRefreshing();
                } else {
                    mGridPullToRefreshView.headerRefreshing();
                }
            }
        }, 350);
    }

    /**
     * Section indexes follow first appearance: if the formatted times of four files in order are
     * A, A, B, A, then the headers are [A, B] and the sections are 0, 0, 1, 0. Each file's time is
     * scaled by 1000 before formatting.
     */
    private void notifyRefreshComplete(boolean isItemChanged) {

        // The view mode is re-read from settings here, so a changed setting takes effect on the
        // next refresh.
        isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());

        //数据处理
        ArrayList<String> headers = new ArrayList<String>();
        int section = 0;
        String timeFormat = mMainActivity.getResources().getString(R.string.fmt_recent_time_line);
        String itemTime = "";
        for (OneOSFile file : mFileList) {
            itemTime = FileUtils.formatTime(file.getTime() * 1000L, timeFormat);
            if (!headers.contains(itemTime)) {
                headers.add(itemTime);
                file.setSection(section);
                section++;
            } else {
                file.setSection(headers.indexOf(itemTime));
            }
        }
        String[] sections = new String[headers.size()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = headers.get(i);
        }
        // Both adapters get the sections, so switching between list and grid later shows matching
        // headers.
        mListAdapter.updateSections(sections);
        mGridAdapter.updateSections(sections);

        switchViewer(isListShown);
        if (isListShown) {
            mListAdapter.notifyDataSetChanged(isItemChanged);
            // The saved position is applied once and the flag is cleared, so later refreshes do
            // not jump back to it.
            if (isSelectionLastPosition) {
                mListView.setSelection(mLastClickPosition);
                isSelectionLastPosition = false;
            }
        } else {
            mGridAdapter.notifyDataSetChanged(isItemChanged);
            if (isSelectionLastPosition) {
                mGridView.setSelection(mLastClickPosition);
                isSelectionLastPosition = false;
            }
        }

        // Both views are closed because the same listeners serve both.
        if (isPullDownRefresh) {
            mListPullToRefreshView.onHeaderRefreshComplete();
            mGridPullToRefreshView.onHeaderRefreshComplete();
        } else {
            mListPullToRefreshView.onFooterRefreshComplete();
            mGridPullToRefreshView.onFooterRefreshComplete();
        }

        if (!mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.VISIBLE);
        }

        // The empty view is attached to the list view only; the grid relies on the visibility set
        // just above.
        if (mFileList.isEmpty()) {
            mListView.setEmptyView(mEmptyLayout);
        }
    }

    private void switchViewer(boolean isList) {

        if (isList) {
            mGridLayout.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
        } else {
            mListLayout.setVisibility(View.GONE);
            mGridLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showSelectAndOperatePanel(boolean show) {

        mParentFragment.showSelectBar(show);
        mParentFragment.showManageBar(show);
    }

    /**
     * Pushes the total and selected counts, the file type and both listeners to the parent's bars.
     * isExpand is true only for the MORE action.
     */
    private void updateSelectAndManagePanel(boolean isExpand) {

        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        mParentFragment.updateManageBar(mFileType, mSelectedList, isExpand, mFileManageListener);
    }

    /**
     * Returns false and changes nothing when the active adapter is already in the requested mode.
     * When entering, idx must be a valid index into mFileList; callers pass 0 only when leaving.
     * Both adapters switch together, so toggling between list and grid keeps the mode.
     */
    private boolean setMultiModel(boolean isMulti, int idx) {

        OneOSFileBaseAdapter adapter = getFileAdapter();
        if (adapter.isMultiChooseModel() == isMulti) {
            return false;
        } else {
            if (isMulti) {
                updateSelectAndManagePanel(false);
                showSelectAndOperatePanel(true);
                mListAdapter.setIsMultiModel(true);
                mGridAdapter.setIsMultiModel(true);
                mSelectedList.add(mFileList.get(idx));
                getFileAdapter().notifyDataSetChanged();
            } else {
                showSelectAndOperatePanel(false);
                mListAdapter.setIsMultiModel(false);
                mGridAdapter.setIsMultiModel(false);
                getFileAdapter().notifyDataSetChanged();
            }

            return true;
        }
    }

    /**
     * The session is re-read from LoginManage on every call. Page 0 clears mFileList before
     * results are appended, so an empty first page shows the empty layout. Both callbacks end in
     * notifyRefreshComplete, so the indicators close even on failure. Connection-refused and
     * unknown-host errors show a dialog that leads to the device activity; other errors show a
     * toast.
     */
    private void getOneOSFileList(int page) {
        Log.d(TAG, "---------File type: "+mFileType);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        OneOSListRecentAPI api = new OneOSListRecentAPI(mLoginSession);
        api.setOnRecentListListener(new OneOSListRecentAPI.OnRecentListListener() {
            @Override
            public void onSuccess(String tag, int total, int pages, int page, ArrayList<OneOSFile> fileList) {
                if (0 == page) {
                    mFileList.clear();
                }
                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                    mPage = page;
                    mPages = pages;
                }
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    new MiDialog.Builder(mMainActivity)
                            .title(R.string.tips)
                            .content(R.string.connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    mMainActivity.gotoDeviceActivity(false);
                                }})
                            .show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, strMsg));
                }
                notifyRefreshComplete(true);
            }

            @Override
            public void onStart(String tag) {

            }
        });
        api.recentList(page);

    }

    /**
     * The badge attaches to the title's right button and stays hidden until refreshTransferList
     * counts at least one transfer.
     */
    private void initTransViews(View rootView) {

        ImageButton transBtn = mMainActivity.$(rootView, R.id.ibtn_title_right);
        mTransferBadgeView = new BadgeView(getActivity());
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 31, 0);
        mTransferBadgeView.setTargetView(transBtn);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * A finished Java thread cannot be restarted, so a new UIThread is created when none exists or
     * the last one has ended.
     */
    private void startRefreshUIThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * After pauseThread, the polling loop blocks in wait at its next pass until resumeThread
     * notifies it.
     */
    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    /**
     * The interrupt wakes a sleeping thread early, so it exits without waiting out the two-second
     * sleep.
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * If the last poll saw 3 uploads and there are now 2, then 3 - 2 > 0 and the file list
     * reloads. The new count is stored afterwards, and the badge shows uploads plus downloads.
     */
    private synchronized void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        if (service == null || service.getUploadList() == null) {
            return;
        }

        if (uploadCount - service.getUploadList().size() > 0) {
            refreshFilelist();
        }

        int downloadCount = service.getDownloadList().size();
        uploadCount = service.getUploadList().size();
        int count = uploadCount + downloadCount;

        if (count > 0) {
            mTransferBadgeView.setText(String.valueOf(count));
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }

    }

    /**
     * Skipped in multi-choose so a reload does not disturb the current selection. When the
     * activity reports that a token refresh is needed, the reload waits 2000 ms.
     */
    private void refreshFilelist() {
        Log.d(TAG, "refreshFilelist: ===========================================");
        if (!getFileAdapter().isMultiChooseModel()) {
            Log.d(TAG, "refreshFilelist timeTryis --------");
            if (mMainActivity.isNeedRefreshToken()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "refreshFilelist isNeedRefreshToken ");
                        getOneOSFileList(0);
                    }
                }, 2000);
            } else {
                Log.d(TAG, "refreshFilelist isNeedRefreshToken getOneOSFileList");
                getOneOSFileList(0);
            }
        }
    }

    /**
     * Posts to the UI thread because it changes views. An empty srcpath hides the panel. Otherwise
     * the bar shows 100 * count / total; with count 3 and total 4 that is 75. For a single file
     * still at count 0, the event's own progress is used.
     */
    private void updateUI(final int count, final int total, final int progress, final String srcpath) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 复制完成
                if (srcpath.isEmpty()) {
                    mProgressLayout.setVisibility(View.GONE);
                } else {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    int value = 100 * count / total;
                    if (0 == count && 1 == total){
                        value = progress;
                    }
                    mProgressBar.setProgress(value);
                    String format = count + "/" + total;
                    mProgressTxt.setText(String.format(getString(R.string.txt_progress_copy), format));
                }
            }
        });
    }

    /**
     * A progress of exactly 100 hides the panel; any other value is shown on the bar with the
     * count/total text.
     */
    private void updateUI(final int count, final int total, final int progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 复制完成
                if (100 == progress) {
                    mProgressLayout.setVisibility(View.GONE);
                } else {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                    String format = count + "/" + total;
                    mProgressTxt.setText(String.format(getString(R.string.txt_progress_copy), format));
                }
            }
        });
    }

    /**
     * Sends MSG_REFRESH_UI every 2000 ms until stopThread sets stop, blocking while pause is set.
     */
    public class UIThread extends Thread {


        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // The loop re-checks pause after each wake-up, so a wake-up without
                            // resumeThread blocks again.
                            while (pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Message m = new Message();
                    m.what = MSG_REFRESH_UI;
                    handler.sendMessage(m);
                    // An interrupt from stopThread lands here; it is logged, and the loop then
                    // exits because stop is already true.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public synchronized void resumeThread() {
            Log.d(TAG, "Resume refresh UI thread...");
            this.pause = false;
            notify();
        }

        public void pauseThread() {
            this.pause = true;
        }

        public void stopThread() {
            this.stop = true;
            this.interrupt();
        }
    }
}
