/*
 * Shows a directory listing from the storage device, mainly the offline-download folder, in a list
 * or a grid. It also keeps a badge counting running download tasks and a progress bar for file
 * copies. Opening a folder, going back and finishing a file action all set curPath and then call
 * autoPullToRefresh. That triggers the visible view's pull-down callback, which reloads curPath
 * through getOneOSFileList and ends in notifyRefreshComplete. While the fragment is resumed, a
 * UIThread posts a message every two seconds; each message starts a three-request chain that adds
 * up task counts for the badge. Copy-progress events arrive through a listener on the service.
 * onResume starts the polling thread and adds the event listener; onPause and onDestroy stop the
 * thread and remove the listener.
 */
package com.telvelia.yunpan.ui.cloud;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.FileOrderType;
import com.telvelia.yunpan.model.FileViewerType;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileBaseAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileGridAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileListAdapter;
import com.telvelia.yunpan.model.oneos.api.OneOSListDirAPI;
import com.telvelia.yunpan.model.oneos.api.download.OneOSAriaScanAPI;
import com.telvelia.yunpan.model.oneos.api.download.OneOSAriaTaskAPI;
import com.telvelia.yunpan.model.oneos.api.download.QbtGetTorrentListAPI;
import com.telvelia.yunpan.model.oneos.aria.AriaUtils;
import com.telvelia.yunpan.model.oneos.qbt.QbtContants;
import com.telvelia.yunpan.model.oneos.qbt.QbtTaskInfo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseNavFileFragment;
import com.telvelia.yunpan.ui.tansfer.offlineDownload.AriaNewActivity;
import com.telvelia.yunpan.ui.tansfer.offlineDownload.DownloadSetActivity;
import com.telvelia.yunpan.utils.AnimUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.widget.BadgeView;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshBase;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshGridView;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mFileList, mSelectedList, curPath, mFileType, isListShown, mUserSettings and the scroll-restore
 * fields are not declared here and come from the superclass chain. Both adapters wrap the same
 * mFileList and mSelectedList, so an edit to either list shows in whichever viewer is visible
 * after notifyDataSetChanged.
 */
public class CloudAriaDirFragment extends BaseCloudFragment {
    /**
     * The only message code handleMessage acts on; UIThread sends it on every tick.
     */
    private static final int MSG_REFRESH_UI = 10;
    private static final String TAG = "CloudAriaDirFragment";
    private TitleBackLayout mTitleLayout;
    private EmptyLayout mEmptyLayout;
    private RelativeLayout mProgressLayout;
    private RelativeLayout mAriaLayout;
    private ListView mListView;
    private PullToRefreshListView mPullRefreshListView;
    private GridView mGridView;
    private PullToRefreshGridView mPullRefreshGridView;
    private ProgressBar mProgressBar;
    private TextView mProgressTxt;
    private CloudActivity mMainActivity;

    private OneOSFileListAdapter mListAdapter;
    private OneOSFileGridAdapter mGridAdapter;
    private ArrayList<OneOSFile> mCurFileList = new ArrayList<>();
    /**
     * Taken from MyApplication in onCreateView and may be null, so each use checks it first.
     */
    private OneSpaceService oneSpaceService;

    /**
     * Shared by the list and the grid. In multi-select a tap toggles the item's selection.
     * Otherwise a folder is opened by changing curPath and refreshing, and a file is opened with
     * the whole list and its position.
     */
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The list view reports positions one higher than the index into mFileList, so tapping
            // the first file gives 1, which becomes 0. Grid positions are used as they are.
            if (parent instanceof ListView) {
                position--;
            }
            // Saved so notifyRefreshComplete can scroll back to this row on the next refresh when
            // isSelectionLastPosition is set.
            mLastClickPosition = position;
            mLastClickItem2Top = v.getTop();

            OneOSFileBaseAdapter adapter = getFileAdapter();
            if (adapter.isMultiChooseModel()) {
                CheckBox checkBox = (CheckBox) mMainActivity.$(v, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                // The checkbox state before the toggle decides the outcome. A checked box means
                // the file was selected, so it is removed; toggle then flips the box to match the
                // list.
                if (checkBox.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                checkBox.toggle();
                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                OneOSFile file = mFileList.get(position);
                if (file.isDirectory()) {
                    // curPath must change before autoPullToRefresh, because the pull-down callback
                    // lists curPath; otherwise the old folder would reload.
                    curPath = file.getPath();
                    updateTitle(file.getName());
                    autoPullToRefresh();
                } else {
                    // Makes the next notifyRefreshComplete scroll back to this file's row after
                    // the viewer returns.
                    isSelectionLastPosition = true;
                    FileUtils.openOneOSFile(mLoginSession, mMainActivity, position, mFileList, mFileType);
                }
            }
        }
    };

    /**
     * The first long press enters multi-select with the pressed item selected. Later long presses
     * toggle items the same way a tap does. Returning true consumes the press, so the tap listener
     * does not also run.
     */
    private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            if (parent instanceof ListView) {
                position--;
            }
            OneOSFileBaseAdapter adapter = getFileAdapter();
            if (!adapter.isMultiChooseModel()) {
                // setMultiModel refreshes the panels before it adds the file, so they are
                // refreshed again here to include that file in the counts.
                setMultiModel(true, position);
                updateSelectAndManagePanel(false);
            } else {
                CheckBox checkBox = (CheckBox) mMainActivity.$(v, R.id.cb_select);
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
     * Callbacks from the parent fragment's select bar. Select-all is handled by the visible
     * adapter; dismissing the bar leaves multi-select.
     */
    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean isSelectAll) {
            getFileAdapter().selectAllItem(isSelectAll);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }

        @Override
        public void onDismiss() {
            setMultiModel(false, 0);
        }
    };

    /**
     * Callbacks from the parent fragment's manage bar, receiving the current selection and the
     * chosen action.
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onDismiss() {

        }

        @Override
        public void onClick(View v, final ArrayList<?> selected, final FileManageAction action) {
            // With nothing selected, only a hint is shown and no action runs.
            if (EmptyUtils.isEmpty(selected)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                isSelectionLastPosition = true;

                // A new manager is built on each click. When it finishes, the list reloads for
                // every action except ATTR. For CLEAN_RECYCLE, curPath first moves to the recycle
                // folder and the title changes. The ATTR check also passes, so two delayed
                // refreshes are posted, both for the new path.
                final OneOSFileManage manage = new OneOSFileManage(mMainActivity, mLoginSession, mGridView, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isSuccess, String message) {
                        Log.d(TAG, "onComplete: cmd = " + isSuccess);
                        if (action.equals(FileManageAction.CLEAN_RECYCLE)) {
                            curPath = "/.recycle/";
                            autoPullToRefresh();
                            updateTitle(getResources().getString(R.string.item_type_recycle));
                        }
                        if (!action.equals(FileManageAction.ATTR)) {
                            autoPullToRefresh();
                        }
                    }
                });
                // MORE and BACK only switch the manage bar between its extended and normal layouts
                // and never run an action; every other action goes to manage, with the selection
                // cast to a list of OneOSFile.
                if (action.equals(FileManageAction.MORE)) {
                    Log.d(TAG, "Manage More======");
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    manage.manage(mFileType, action, (ArrayList<OneOSFile>) selected);
                }
            }
        }
    };

    /**
     * Created on the first call to initAriaViews and reused on later ticks.
     */
    private BadgeView mAriaBadgeView = null;

    /**
     * Null while polling is stopped. startRefreshUIThread sets it and stopRefreshUIThread clears
     * it.
     */
    private UIThread mThread = null;
    // Polls the download task count and refreshes the file list on the UI thread
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each tick starts the task-count chain, which returns at once while an earlier
                // chain is still running. It then calls refreshTransferList, which returns at once
                // when the type is ARIADOWNLOAD.
                case MSG_REFRESH_UI:
                    getActiveAriaList();
                    refreshTransferList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Acts only on messages with channel "file" and action "copy" that are addressed to the
     * logged-in user's name. A missing JSON field throws JSONException, which is logged, and the
     * message is ignored.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(final JSONObject msg) {
            try {
                String channel = msg.getString("channel");
                String receiveUser = msg.getString("user");
                String username = mLoginSession.getUserInfo().getName();
                Log.d(TAG, "Receive channel: " + channel);
                if (channel.toString().equals("file") && receiveUser.equals(username)) {
                    String action = msg.getString("action");
                    Log.d(TAG, "onEventMsg: action = " + action);
                    if (action.equals("copy")) {
                        JSONObject content = msg.getJSONObject("content");
                        // Devices whose version number is below 5010201 send count, total,
                        // progress and src_path. Newer ones send size and length, and the
                        // percentage is derived from those.
                        if (mLoginSession.getOneOSInfo().getVerno() < 5010201) {
                            int count = content.getInt("count");
                            int total = content.getInt("total");
                            int progress = content.getInt("progress");
                            String srcPath = content.getString("src_path");
                            updateUI(count, total, progress, srcPath);
                        } else {
                            int count = content.getInt("count");
                            int total = content.getInt("total");
                            long size = content.getLong("size");
                            long length = content.getLong("length");
                            // Example: size 2000 and length 500 give 500 * 100 / 2000 = 25. The
                            // product is computed as a long before the int cast, so large files do
                            // not overflow. A size of 0 gives 0 instead of a division by zero.
                            int progress = size > 0 ? (int) (length * 100 / size) : 0;
                            Log.e(TAG, "onEventMsg: size is " + size);
                            Log.e(TAG, "onEventMsg: length is " + length);
                            Log.e(TAG, "onEventMsg: progress is " + progress);
                            int status = content.getInt("state");
                            // State 1 forces 100, and the three-argument updateUI hides the bar at
                            // 100.
                            if (status == 1) {
                                progress = 100;
                            }
                            updateUI(count, total, progress);
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The order matters. The session is loaded and mMainActivity is set before initView, because
     * the adapters are built with mLoginSession and every view lookup goes through mMainActivity.
     * The casts throw ClassCastException unless the host is a CloudActivity and the parent is a
     * BaseNavFileFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "On Create View");
        View root = inflater.inflate(R.layout.fragment_nav_cloud_dir, container, false);
        initLoginSession();
        mMainActivity = (CloudActivity) getActivity();
        oneSpaceService = MyApplication.getService();
        mParentFragment = (BaseNavFileFragment) getParentFragment();
        initView(root);
        return root;
    }

    /**
     * Reverses onResume: leaves multi-select, stops the two-second polling and detaches the copy
     * listener, so no ticks or events reach a paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        setMultiModel(false, 0);
        stopRefreshUIThread();
        if (oneSpaceService != null) {
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        }
    }

    /**
     * Repeats the teardown. stopRefreshUIThread does nothing when onPause has already cleared
     * mThread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
        if (oneSpaceService != null) {
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        }
    }

    /**
     * Every resume shows the loading view and reloads curPath. notifyRefreshComplete dismisses the
     * loading view. It also restarts polling, subscribes to copy events, asks the server to scan
     * downloads and recomputes the settings button's visibility.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.showLoading(R.string.loading, true);
        getOneOSFileList(curPath);
        startRefreshUIThread();
        if (oneSpaceService != null) {
            oneSpaceService.addOnEventMsgListener(eventMsgListener);
        }
        scanDownload();
        initSettingBtn();
    }

    /**
     * Besides the title, empty view and adapters, this loads the slide animations into the
     * inherited fields and hides the search bar. It also wires the download-task bar, which opens
     * AriaNewActivity.
     */
    private void initView(View root) {
        initTitleLayout(root);
        initEmptyLayout(root);
        initAdapter(root);

        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);

        ((RelativeLayout) mMainActivity.$(root, R.id.layout_search)).setVisibility(View.GONE);

        mProgressLayout = (RelativeLayout) mMainActivity.$(root, R.id.layout_progress, View.GONE);
        mProgressBar = (ProgressBar) mMainActivity.$(root, R.id.progress_copy);
        mProgressTxt = (TextView) mMainActivity.$(root, R.id.tv_progress);
        mAriaLayout = (RelativeLayout) mMainActivity.$(root, R.id.layout_aria_task, View.VISIBLE);
        mAriaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mMainActivity, AriaNewActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The back arrow goes up one folder and finishes the activity only when tryBackToParentDir
     * refuses. The left text always finishes. The right icon set here is replaced by
     * initSettingBtn on each resume.
     */
    private void initTitleLayout(View root) {
        mTitleLayout = (TitleBackLayout) mMainActivity.$(root, R.id.cloud_title);
        mTitleLayout.setRightButton(R.drawable.nav_transmission_black);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tryBackToParentDir()) {
                    mMainActivity.finish();
                }
            }
        });
        mTitleLayout.setLeftTextVisible(true);
        mTitleLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.finish();
            }
        });

        mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));
    }

    /**
     * The settings button shows only for an admin session on a device whose version number is at
     * least 5010402. The checks short-circuit left to right, so a null session or null device info
     * is never dereferenced. mLoginSession is re-read so a newer session is used.
     */
    private void initSettingBtn(){
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if(mLoginSession==null ||
                !mLoginSession.isAdmin()||
                mLoginSession.getOneOSInfo()==null ||
                mLoginSession.getOneOSInfo().getVerno() < 5010402){
            mTitleLayout.setRightButtonVisible(View.GONE);
        }else{
            mTitleLayout.setRightButtonVisible(View.VISIBLE);
        }
        mTitleLayout.setRightButton(R.drawable.nav_icon_set);
        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mMainActivity, DownloadSetActivity.class);
                mMainActivity.startActivity(intent);
            }
        });

    }

    /**
     * Starts hidden; notifyRefreshComplete shows it whenever mFileList is empty after a refresh.
     */
    private void initEmptyLayout(View root) {
        mEmptyLayout = (EmptyLayout) mMainActivity.$(root, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_cloud_download_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_aria_filelist);
    }

    /**
     * Both viewers are built at once and switchViewer keeps only one visible. Pull-down leaves
     * multi-select and reloads curPath. Pull-up loads nothing: after 200 ms it shows the "all
     * loaded" tip and ends the refresh animation.
     */
    private void initAdapter(View root) {
        //list
        mPullRefreshListView = (PullToRefreshListView) mMainActivity.$(root, R.id.listview_filelist);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);     // pull from start
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                setMultiModel(false, 0);
                getOneOSFileList(curPath);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        mMainActivity.showTipView(R.string.all_loaded, true);
                        mPullRefreshListView.onRefreshComplete();
                    }
                }, 200);
            }
        });
        mListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(mListView);
        // Only the list adapter gets a multi-choose callback. That callback reads the item
        // position from the clicked view's tag, which must hold an Integer for the cast. In the
        // grid, multi-select is entered only by long press.
        mListAdapter = new OneOSFileListAdapter(getContext(), mFileList, mSelectedList, new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
            @Override
            public void onClick(View v) {
                AnimUtils.shortVibrator();
                setMultiModel(true, (int) v.getTag());
                updateSelectAndManagePanel(false);
            }
        }, mLoginSession);
        mListView.setOnItemClickListener(mFileItemClickListener);
        mListView.setOnItemLongClickListener(mFileItemLongClickListener);
        mListView.setAdapter(mListAdapter);
        //grid
        mPullRefreshGridView = (PullToRefreshGridView) mMainActivity.$(root, R.id.gridview_filelist);
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);     // pull from start
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                setMultiModel(false, 0);
                getOneOSFileList(curPath);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        mMainActivity.showTipView(R.string.all_loaded, true);
                        mPullRefreshGridView.onRefreshComplete();
                    }
                }, 200);
            }
        });
        mGridView = mPullRefreshGridView.getRefreshableView();
        registerForContextMenu(mGridView);
        mGridAdapter = new OneOSFileGridAdapter(getContext(), mFileList, mSelectedList, mLoginSession);
        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridView.setAdapter(mGridAdapter);
    }

    /**
     * Keeps exactly one of the two pull-to-refresh views visible.
     */
    private void switchViewer(boolean isList) {
        if (isList) {
            mPullRefreshGridView.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
        } else {
            mPullRefreshListView.setVisibility(View.GONE);
            mPullRefreshGridView.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Sets the type and starting folder used by the next onResume. An empty path makes
     * getOneOSFileList only finish the refresh, with no request.
     */
    @Override
    public void setFileType(OneOSFileType type, String path) {
        mFileType = type;
        curPath = path;
    }

    /**
     * Example: "/sata/download/complete/a/b/" becomes "/sata/download/complete/a/b", then is cut
     * after the last separator to "/sata/download/complete/a/". The result keeps its trailing
     * separator. For "/" the strip leaves "", lastIndexOf gives -1, and the result is "".
     */
    private String getParentPath(String curPath) {
        // strip a trailing separator, then cut after the last one
        if (curPath.endsWith(File.separator)) {
            curPath = curPath.substring(0, curPath.length() - 1);
        }
        curPath = curPath.substring(0, curPath.lastIndexOf(File.separator) + 1);
        return curPath;
    }

    /**
     * The title is the last segment of the new path. For "/sata/download/complete/a/", split drops
     * the trailing empty string, giving ["", "sata", "download", "complete", "a"], so the title is
     * "a". The download root shows the download type's name instead.
     */
    private void backToParentDir(String curPath) {
        String parentDir = getParentPath(curPath);
        Log.d(TAG, "----Parent Path: " + parentDir + "------");
        isSelectionLastPosition = true;
        this.curPath = parentDir;
        String title;
        if (this.curPath.equals("/sata/download/complete/")) {
            title = getResources().getString(R.string.item_type_aria2);
        } else {
            String[] split = this.curPath.split("/");
            title = split[this.curPath.split("/").length - 1];
        }
        mTitleLayout.setTitle(title);
        autoPullToRefresh();
    }

    /**
     * Any type other than ARIADOWNLOAD always returns false, so the caller finishes the activity
     * or passes the press on.
     */
    private boolean tryBackToParentDir() {
        boolean ret = false;
        Log.d(TAG, "=====Current Path: " + curPath + "========");
        // the download root is the top directory
        if (mFileType == OneOSFileType.ARIADOWNLOAD && !curPath.equals("/sata/download/complete/")) {
            backToParentDir(curPath);
            ret = true;

        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Returning true means the press was handled. Multi-select takes priority, and only its panels
     * are hidden; otherwise the press moves up one folder when possible.
     */
    @Override
    public boolean onBackPressed() {
        if (getFileAdapter().isMultiChooseModel()) {
            showSelectAndOperatePanel(false);
            return true;
        }
        return tryBackToParentDir();
    }

    /**
     * isListShown is re-read from the user settings on each notifyRefreshComplete, so the adapter
     * returned can change after a refresh.
     */
    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        return isListShown ? mListAdapter : mGridAdapter;
    }

    /**
     * After 350 ms this starts the visible view's refresh, which calls onPullDownToRefresh and so
     * lists whatever curPath holds at that moment. Callers therefore set curPath first.
     */
    public void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isListShown) {
                    mPullRefreshListView.setRefreshing();
                } else {
                    mPullRefreshGridView.setRefreshing();
                }
            }
        }, 350);
    }

    /**
     * With no user settings, this only ends the grid's refresh animation and leaves the viewer and
     * empty view untouched. Otherwise it picks the viewer from settings and notifies its adapter.
     * It restores the saved scroll row once, then shows the empty view only for an empty list.
     */
    private void notifyRefreshComplete(boolean isRefreshUsettings) {
        mMainActivity.dismissLoading();
        if (mUserSettings == null) {
            mPullRefreshGridView.onRefreshComplete();
            return;
        }
        isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());
        switchViewer(isListShown);

        if (isListShown) {
            mListAdapter.notifyDataSetChanged(isRefreshUsettings);
            mPullRefreshListView.onRefreshComplete();
            if (isSelectionLastPosition) {
                mListView.setSelection(mLastClickPosition);
                isSelectionLastPosition = false;
            }
        } else {
            mGridAdapter.notifyDataSetChanged(isRefreshUsettings);
            mPullRefreshGridView.onRefreshComplete();
            if (isSelectionLastPosition) {
                mGridView.setSelection(mLastClickPosition);
                isSelectionLastPosition = false;
            }
        }

        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Shows or hides both the select bar and the manage bar in the parent fragment together.
     */
    private void showSelectAndOperatePanel(boolean isShow) {
        mParentFragment.showSelectBar(isShow);
        mParentFragment.showManageBar(isShow);
    }

    /**
     * isMore asks the manage bar for its extended set of actions; the select bar gets the total
     * and selected counts.
     */
    private void updateSelectAndManagePanel(boolean isMore) {
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        mParentFragment.updateManageBar(mFileType, mSelectedList, isMore, mFileManageListener);
    }

    /**
     * Returns false when the adapter is already in the requested mode. Both adapters are switched
     * so changing viewer keeps the mode. Entering multi-select adds the item at position, which
     * must be a valid index into mFileList.
     */
    private boolean setMultiModel(boolean isMulti, int position) {
        if (getFileAdapter().isMultiChooseModel() == isMulti) {
            return false;
        }
        if (isMulti) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setIsMultiModel(true);
            mGridAdapter.setIsMultiModel(true);
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();
            return true;
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setIsMultiModel(false);
            mGridAdapter.setIsMultiModel(false);
            getFileAdapter().notifyDataSetChanged();
        }
        return true;
    }

    public void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    /**
     * While the activity reports the token needs refreshing, the call re-posts itself every 2
     * seconds until it doesn't. Only the five listed types are loaded; for any other type nothing
     * happens. The session is re-read just before the request.
     */
    private void getOneOSFileList(final String path) {

        if (mMainActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(path);
                }
            }, 2000);

        } else {
            if (mFileType == OneOSFileType.ALL ||
                    mFileType == OneOSFileType.PRIVATE ||
                    mFileType == OneOSFileType.PUBLIC ||
                    mFileType == OneOSFileType.RECYCLE ||
                    mFileType == OneOSFileType.ARIADOWNLOAD) {


                // A 350 ms delay still ends the spinner and refresh state, so an empty path does
                // not leave the view stuck loading.
                if (EmptyUtils.isEmpty(path)) {
                    Log.e(TAG, "Get list srcPath is NULL");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyRefreshComplete(true);
                        }
                    }, 350);
                    return;
                }
                mLoginSession = LoginManage.getInstance().getLoginSession();

                OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
                api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                    @Override
                    public void onStart(String srcPath) {

                    }

                    @Override
                    public void onSuccess(String srcPath, final String currentPath, ArrayList<OneOSFile> items) {
                        // curPath takes the path the server reports, so later refreshes and back
                        // navigation use that value, not the requested one. The download-task bar
                        // shows only at the download root.
                        curPath = currentPath;
                        mFileList.clear();
                        mCurFileList.clear();
                        if (!EmptyUtils.isEmpty(items)) {
                            mFileList.addAll(items);
                        }
                        notifyRefreshComplete(true);
                        if (curPath.equals("/sata/download/complete/")){
                            mAriaLayout.setVisibility(View.VISIBLE);
                        }else {
                            mAriaLayout.setVisibility(View.GONE);
                        }
                    }

                    // The annotation covers isDestroyed, which exists only from that API level.
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(String srcPath, int errno, String errmsg) {
                        if (errno == HttpErrorNo.ERR_CONNECT_REFUSED || errno == HttpErrorNo.ERR_UNABLE_HOST) {
                            // connection refused: offer to go back to the device list
                            if (!mMainActivity.isDestroyed()) {
                                new MiDialog.Builder(mMainActivity)
                                        .title(R.string.tips)
                                        .content(R.string.connection_refused)
                                        .neutral(R.string.confirm)
                                        .onNeutral(new MiDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MiDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                                mMainActivity.gotoDeviceActivity(false);
                                            }
                                        })
                                        .show();
                            }
                        } else if (errno == -40001) {
                            TokenManage.getInstance().refreshToken();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getOneOSFileList(path);
                                }
                            }, 2000);

                        } else {
                            ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errno, errmsg));
                        }
                        // Runs after every failure branch, including the retry, so the refresh
                        // animation always ends.
                        notifyRefreshComplete(true);
                    }
                });
                // Without user settings no sort order can be chosen, so list() is never called and
                // only the grid refresh ends.
                if (mUserSettings == null) {
                    mPullRefreshGridView.onRefreshComplete();
                    return;
                }
                mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
                api.setOrder(mOrderType.toString());
                api.list();
            }
        }
    }

    // Shows the number of running download tasks as a badge
    private void initAriaViews(int num) {
        // The chain's callbacks can arrive after the activity is gone; in that case the badge is
        // not touched.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mAriaBadgeView == null) {
            mAriaBadgeView = new BadgeView(getActivity());
        }
        mAriaBadgeView.setText(String.valueOf(num));
        mAriaBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER);
        mAriaBadgeView.setBadgeMargin(30, 0, 0, 0);
        // The badge attaches to the txt_name view in this fragment's layout and is hidden when the
        // count is 0.
        TextView targetView = getView().findViewById(R.id.txt_name);
        mAriaBadgeView.setTargetView(targetView);
        mAriaBadgeView.setTypeface(Typeface.DEFAULT);
        if (num > 0) {
            mAriaBadgeView.setVisibility(View.VISIBLE);
        } else {
            mAriaBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * A new thread starts only when none exists or the old one has ended, so repeated resumes do
     * not stack pollers.
     */
    private void startRefreshUIThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }

    }

    /**
     * Posts a refresh message every two seconds until stopped.
     */
    public class UIThread extends Thread {
        /**
         * stop ends the loop for good; pause holds it in wait() until resumeThread notifies.
         */
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            // Each pass sends one refresh message and sleeps 2 seconds. stopThread's interrupt
            // cuts a sleep short; the exception is caught, and the loop then sees stop and exits.
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // The while loop re-checks pause after each wake-up, so only
                            // resumeThread, by clearing pause, lets the loop continue.
                            while (pause) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }


        public void pauseThread() {
            pause = true;
        }


        public void stopThread() {
            stop = true;
            // interrupt wakes a thread blocked in sleep or wait, so it stops without waiting out
            // the 2 seconds.
            interrupt();
        }
    }

    /**
     * Clearing the field lets the next startRefreshUIThread create a fresh thread.
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Called on each tick. It reloads the list only when the computed count is positive or the
     * path is exactly "public/". It never reloads during multi-select, and never when the service,
     * its upload list or curPath is missing.
     */
    private synchronized void refreshTransferList() {
        if (mFileType.equals(OneOSFileType.ARIADOWNLOAD)) {
            return;
        }
        OneSpaceService oneSpaceService = MyApplication.getService();
        if (oneSpaceService == null || oneSpaceService.getUploadList() == null) {
            return;
        }

        if (EmptyUtils.isEmpty(curPath)) {
            return;
        }
        int uploadCount = 0 - oneSpaceService.getUploadList().size();
        if (uploadCount > 0 || curPath.equals("public/")) {
            if (!getFileAdapter().isMultiChooseModel()) {
                getOneOSFileList(curPath);
            }
        }
    }

    /**
     * Updates the copy progress bar.
     */
    private void updateUI(final int count, final int total, final int progress, final String srcpath) {
        // The event callback posts here so the views are changed only on the UI thread. An empty
        // source path hides the bar.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (srcpath.isEmpty()) {
                    mProgressLayout.setVisibility(View.GONE);
                } else {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    // Example: count 3 of total 4 gives 75 and the text "3/4". When the total is a
                    // single file not yet counted (0 of 1), that file's own progress is shown,
                    // since the count-based value would stay at 0.
                    int data = count * 100 / total;
                    if (count == 0 && total == 1) {
                        data = progress;
                    }
                    mProgressBar.setProgress(data);
                    String progressStr = count + "/" + total;
                    mProgressTxt.setText(String.format(getString(R.string.txt_progress_copy), progressStr));
                }
            }
        });

    }

    /**
     * Used for newer devices. It shows the percentage given, and 100 hides the bar.
     */
    private void updateUI(final int count, final int total, final int progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (100 == progress) {
                    mProgressLayout.setVisibility(View.GONE);
                } else {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                    String progressStr = count + "/" + total;
                    mProgressTxt.setText(String.format(getString(R.string.txt_progress_copy), progressStr));
                }
            }
        });

    }

    /**
     * Running sum for one chain: set by the first request, increased by the second, and read by
     * the third when it sets the badge.
     */
    private int ariaTaskTotal = 0;
    /**
     * True when no chain is running.
     */
    private boolean ariaRequestOK = true;

    private synchronized void getActiveAriaList() {
        if (!ariaRequestOK) {
            return;
        }
        // The total is cleared only when a new chain starts. The chain then builds it up across
        // its three callbacks.
        ariaTaskTotal = 0;

        // The flag stays false while the three-step chain (active, waiting, torrents) is in
        // flight, so the two-second ticks do not start overlapping chains. It is set true again
        // when the chain ends or fails, or when no session exists.
        ariaRequestOK = false;
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            ariaRequestOK = true;
            return;
        }
        // The first request uses parameter 1. On success it counts the parsed entries into
        // ariaTaskTotal and starts getWaitingAriaList; on failure it only releases the flag.
        OneOSAriaTaskAPI ariaTaskAPI = new OneOSAriaTaskAPI(loginSession);
        ariaTaskAPI.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onSuccess(String cmd, String data) {
                List ariaTaskLst = new ArrayList<>();
                ariaTaskLst.addAll(AriaUtils.getAriaList(data));
                ariaTaskTotal = ariaTaskLst.size();
                getWaitingAriaList();
            }

            @Override
            public void onFailure(String cmd, int errorNo, String errorMsg) {
                ariaRequestOK = true;
            }
        });
        ariaTaskAPI.initAriaCmdParam(1);
        ariaTaskAPI.getTaskList();
    }

    /**
     * Second step: a request with parameter 0 adds its entry count to ariaTaskTotal and then
     * starts getQbtaList. Failure releases the flag so the next tick can retry.
     */
    private synchronized void getWaitingAriaList() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        OneOSAriaTaskAPI ariaTaskAPI = new OneOSAriaTaskAPI(loginSession);
        ariaTaskAPI.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onSuccess(String cmd, String data) {
                List ariaTaskLst = new ArrayList<>();
                ariaTaskLst.addAll(AriaUtils.getAriaList(data));
                ariaTaskTotal = ariaTaskTotal + ariaTaskLst.size();
                getQbtaList();
            }

            @Override
            public void onFailure(String cmd, int errorNo, String errorMsg) {
                ariaRequestOK = true;
            }
        });
        ariaTaskAPI.initAriaCmdParam(0);
        ariaTaskAPI.getTaskList();
    }

    /**
     * Last step: counts torrents whose state maps to 1, 2 or 3 and shows ariaTaskTotal plus that
     * count on the badge. Example: 2 from the first request, 1 from the second and torrents
     * mapping to 1 and 4 give 2 + 1 + 1 = 4.
     */
    private synchronized void getQbtaList() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        QbtGetTorrentListAPI qbtApi = new QbtGetTorrentListAPI(loginSession);
        qbtApi.setOnListener(new QbtGetTorrentListAPI.OnGetTaskListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onSuccess(String cmd, ArrayList<QbtTaskInfo> torrentList) {
                // Released before the badge update, so the next two-second tick can start a new
                // chain.
                ariaRequestOK = true;
                int qbtTotal = 0;
                for (QbtTaskInfo info : torrentList) {
                    int status = QbtContants.getQbtTaskStatus(info.getState());
                    if (status == 1
                            || status == 3
                            || status == 2) {
                        qbtTotal = qbtTotal + 1;
                    }

                }
                initAriaViews(ariaTaskTotal + qbtTotal);
            }

            @Override
            public void onFailure(String cmd, int errorNo, String errorMsg) {
                ariaRequestOK = true;
            }
        });
        qbtApi.getTask("all");
    }

    /**
     * Sends a scan request on each resume. No listener is set, so its result is not used here.
     */
    private void scanDownload() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        OneOSAriaScanAPI ariaScanAPI = new OneOSAriaScanAPI(loginSession);
        ariaScanAPI.scan();
    }
}
