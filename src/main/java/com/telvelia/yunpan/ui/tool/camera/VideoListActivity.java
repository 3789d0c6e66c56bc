/*
 * Lists the camera videos the OneOS server holds for one device, day and hour, and lets the user
 * open one in an outside viewer or select several to delete on the server or copy to a server
 * folder. The day, hour and device come from intent extras and feed getVideoList, which runs on
 * each resume and each pull-to-refresh and refills videosList, the same list the adapter shows.
 * Selection is held in three places that must agree: mSelectedList, the adapter's per-position map
 * and its select-all flag. showSelectedView and doAll reset all three together. Copy progress
 * comes as service event messages to a listener that is registered in onResume and removed in
 * onPause, and each message drives updateUI.
 */
package com.telvelia.yunpan.ui.tool.camera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.camera.VideoInfo;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.api.OneOSFileManageAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSClearVideoAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSLisVideoAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.MIMETypeUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.RecyclerViewEmptySupport;
import com.telvelia.yunpan.widget.ServerFileTreeView;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the pull-to-refresh header can call onRefresh, which reloads the
 * list.
 */
public class VideoListActivity extends BaseActivity implements BaseHeaderView.OnRefreshListener {
    private static final String TAG = VideoListActivity.class.getSimpleName();
    /**
     * Read once in onCreate; a null session makes getVideoList return without a request, while the
     * delete, copy and event paths dereference it directly.
     */
    private LoginSession mLoginSession;
    /**
     * May be null, so every add or remove of the event listener is guarded.
     */
    private OneSpaceService oneSpaceService;

    private RecyclerViewEmptySupport mRecyclerView;
    private EmptyLayout mEmptyLayout;

    private BaseHeaderView mRefreshHeaderView;
    private VideoListAdapter mAdapter;

    /**
     * Request filters for the video list; each keeps its old value (initially null) when its extra
     * is missing or empty.
     */
    private String day;
    private String hour;
    private String did;

    private FileSelectPanel mSelectPanel;
    private RelativeLayout mDeleteView;
    private RelativeLayout mDeleteViewReplace;

    /**
     * The adapter is built on this same list object, so clearing and refilling it changes the rows
     * shown.
     */
    private ArrayList<VideoInfo> videosList = new ArrayList<>();
    /**
     * True while the selection panel is up; it changes what an item click and the back key do.
     */
    private boolean isSelectView = false;
    /**
     * Selected videos in the order they were picked; deleteVideos reads their ids and the paste
     * callback reads their paths.
     */
    private ArrayList<VideoInfo> mSelectedList = new ArrayList<>();

    //copy file
    private RelativeLayout mProgressLayout;
    private ProgressBar    mProgressBar;
    private TextView       mProgressTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video_list);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        oneSpaceService = MyApplication.getService();
        initSystemBarStyle();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getVideoList();
        if (oneSpaceService != null) {
            oneSpaceService.addOnEventMsgListener(eventMsgListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (oneSpaceService != null) {
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (oneSpaceService != null) {
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        }
    }

    @Override
    public void onBackPressed() {
        // While selecting, back only leaves selection mode and keeps the activity open.
        if (isSelectView) {
            showSelectedView(false);
            return;
        }
        super.onBackPressed();
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        mProgressLayout = $(R.id.layout_progress, View.GONE);
        mProgressBar = $(R.id.progress_copy);
        mProgressTxt = $(R.id.tv_progress);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);

        // mDeleteView is the bottom bar with delete and copy; mDeleteViewReplace takes its place
        // while the selection is empty.
        mDeleteView = $(R.id.layout_bottom, View.GONE);
        mDeleteViewReplace = $(R.id.layout_bottom_replace);
        final LinearLayout deletelayout = $(R.id.layout_delete);
        final LinearLayout copyLayout = $(R.id.layout_copy);

        deletelayout.setEnabled(true);
        deletelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: delete file .............");
                // Deletion runs only from the positive button of this confirmation dialog; the
                // negative button just closes it.
                new MiDialog.Builder(VideoListActivity.this)
                        .title(R.string.tips).content(R.string.tip_shift_delete)
                        .positive(R.string.confirm).onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        deleteVideos();
                    }
                }).negative(R.string.cancel).onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: copy file .............");
                copyVideos();
            }
        });

        mSelectPanel = $(R.id.layout_select_top_panel);
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {

            @Override
            public void onSelect(boolean selectAll) {
                doAll(selectAll);
            }

            // Dismissing the panel clears the selection through doAll(false), then hides both
            // bottom bars, which doAll would otherwise leave showing.
            @Override
            public void onDismiss() {
                isSelectView = false;
                doAll(false);
                mDeleteView.setVisibility(View.GONE);
                mDeleteViewReplace.setVisibility(View.GONE);
            }
        });
    }

    private void initTitleLayout() {
        Intent intent = getIntent();
        if (intent != null) {
            // Each extra overwrites its field only when non-empty.
            String tmpDay = intent.getStringExtra("day");
            String tmpHour = intent.getStringExtra("hour");
            String tmpDid = intent.getStringExtra("did");
            if (!EmptyUtils.isEmpty(tmpDay)) {
                day = tmpDay;
            }
            if (!EmptyUtils.isEmpty(tmpHour)) {
                hour = tmpHour;
            }
            if (!EmptyUtils.isEmpty(tmpDid)) {
                did = tmpDid;
            }
        }
        final TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setOnClickBack(this);
        // The title is the day, a space, then the hour with ":00" appended, so hour "08" ends the
        // title with "08:00".
        titleLayout.setTitle(day + " " + hour + ":00");
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_video_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_video_list);
    }

    private void initAdapter() {
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mAdapter = new VideoListAdapter(this, videosList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapters, View view, int position) {
                // In selection mode a click toggles the row; otherwise the video opens through a
                // view intent on a URL built from the session and the file path, with the MIME
                // type taken from the path.
                if (isSelectView) {
                    updateSelectPosition(position);
                } else {
                    final VideoInfo videoInfo = mAdapter.getItem(position);
                    final String filepath = videoInfo.getPath();
                    final String openUrl = OneOSAPIs.genOpenUrl(mLoginSession, filepath);

                    try {
                        Intent intent = new Intent();
                        String type = MIMETypeUtils.getMIMEType(filepath);
                        Log.d(TAG, "Open OneOS file: " + openUrl + "; type: " + type);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(openUrl), type);
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        showTipView(R.string.error_app_not_found_to_open_file, false);
                    }
                }
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int i) {
                // Only the row's select button counts; the first tap switches into selection mode
                // and then toggles that row.
                if (view.getId() == R.id.ibtn_select) {
                    if (!isSelectView) {
                        showSelectedView(true);
                    }
                    updateSelectPosition(i);
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int i) {
                // A long press always starts a fresh selection, because showSelectedView clears
                // earlier picks, then selects the pressed row; returning true consumes the event
                // so no click follows.
                showSelectedView(true);
                updateSelectPosition(i);
                return true;
            }
        });
    }


    /**
     * Both branches first reset the adapter map to all false and clear select-all, so entering or
     * leaving selection mode starts with nothing checked.
     */
    private void showSelectedView(boolean isShow) {
        mAdapter.init(videosList, false);
        mAdapter.setSelectedAll(false);
        mAdapter.notifyDataSetChanged();
        if (isShow) {
            mSelectedList.clear();
            mSelectPanel.showPanel(true);
            isSelectView = true;
            // The bar is shown even with an empty selection; callers run updateSelectPosition
            // right after, which settles which bar is visible.
            mDeleteView.setVisibility(View.VISIBLE);
        } else {
            mSelectedList.clear();
            mSelectPanel.hidePanel(true);
            isSelectView = false;
            mDeleteView.setVisibility(View.GONE);
            mDeleteViewReplace.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the row's current flag and flips it in the map and in mSelectedList; the map must
     * already hold an entry for every position (set by init), or unboxing the missing value fails.
     */
    private void updateSelectPosition(int position) {
        final boolean isSelected = mAdapter.mPositionSelectedList.get(position);
        // The rebind this requests happens on a later layout pass, after the map update below, so
        // the row draws its new state.
        mAdapter.notifyItemChanged(position);
        final VideoInfo videoInfo = mAdapter.getItem(position);
        if (isSelected) {
            // Unchecking any row while select-all is set drops the flag, so convert falls back to
            // the per-row map; otherwise every row would stay checked.
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }
            mAdapter.mPositionSelectedList.put(position, false);
            mSelectedList.remove(videoInfo);
        } else {
            mAdapter.mPositionSelectedList.put(position, true);
            mSelectedList.add(videoInfo);
        }
        // With 10 videos and 3 picked, the panel receives (10, 3).
        mSelectPanel.updateCount(videosList.size(), mSelectedList.size());

        if (mSelectedList.size() > 0) {
            mDeleteView.setVisibility(View.VISIBLE);
            mDeleteViewReplace.setVisibility(View.GONE);
        } else if (mSelectedList.size() == 0) {
            mDeleteView.setVisibility(View.GONE);
            mDeleteViewReplace.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh(BaseHeaderView headerView) {
        // Waits 300 ms after the pull before starting the reload.
        headerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getVideoList();
            }
        }, 300);
    }

    private void getVideoList() {
        if (mLoginSession == null) return;
        OneOSLisVideoAPI api = new OneOSLisVideoAPI(mLoginSession);
        api.setListener(new OneOSLisVideoAPI.OnListVideoListener() {
            @Override
            public void onStart(String oneosAPIName) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String oneosAPIName, String json, ArrayList<VideoInfo> videoBeanList) {
                dismissLoading();
                // Leaves selection mode before the list is replaced, because the selected
                // positions point into the old list.
                showSelectedView(false);
                videosList.clear();
                videosList.addAll(videoBeanList);
                // Sizes the position map to the new list so the lookups in convert and
                // updateSelectPosition find an entry for every row.
                mAdapter.init(videoBeanList, false);
                mAdapter.notifyDataSetChanged();
                mRefreshHeaderView.stopRefresh();
                // An empty result shows the empty layout and registers it as the recycler's empty
                // view.
                if (videosList.isEmpty()) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mRecyclerView.setEmptyView(mEmptyLayout);
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String oneosAPIName, int oneosErrorNo, String strMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, oneosErrorNo, strMsg));
            }
        });

        // Arguments go in the order device, day, hour; any of them may still be null.
        api.list(did, day, hour);
    }


    /**
     * Selects all or none: with 5 videos and true, mSelectedList gets all 5, the map becomes
     * {0..4: true}, the panel shows (5, 5) and the delete bar is shown.
     */
    public void doAll(boolean isSelect) {
        mSelectedList.clear();
        if (isSelect)
            mSelectedList.addAll(videosList);

        mSelectPanel.updateCount(videosList.size(), mSelectedList.size());

        mAdapter.init(videosList, isSelect);

        mAdapter.setSelectedAll(isSelect);
        if (mSelectedList.size() > 0) {
            mDeleteView.setVisibility(View.VISIBLE);
            mDeleteViewReplace.setVisibility(View.GONE);
        } else {
            mDeleteView.setVisibility(View.GONE);
            mDeleteViewReplace.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the ids of the selected videos in one clear request; on success the list is reloaded,
     * and that reload also leaves selection mode, while a failure keeps the selection.
     */
    private void deleteVideos() {
        ArrayList<Integer> videoIds = new ArrayList<>();
        for (VideoInfo vi : mSelectedList) {
            videoIds.add(vi.getId());
        }
        OneOSClearVideoAPI api = new OneOSClearVideoAPI(mLoginSession);
        api.setOnListener(new OneOSClearVideoAPI.OnClearVideoListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.deleting_file, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                getVideoList();
                ToastHelper.showToast(R.string.tip_delete_success);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
            }
        });

        api.clear(did, null, videoIds);
    }

    private void copyVideos() {
        // The popup lets the user pick a server folder; paths are read from mSelectedList only
        // when paste is pressed, not when the popup opens.
        ServerFileTreeView serverFileTreeView = new ServerFileTreeView(this, mLoginSession, R.string.tip_copy_file, R.string.paste);
        serverFileTreeView.showPopupCenter(mRecyclerView);
        serverFileTreeView.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String dest) {
                /* start copy */
                OneOSFileManageAPI api = new OneOSFileManageAPI(mLoginSession.getIp(), mLoginSession.getPort(), mLoginSession.getSession());

                ArrayList<String> mSelectedPathList = new ArrayList<>();
                for (VideoInfo vi: mSelectedList) {
                    mSelectedPathList.add(vi.getPath());
                }

                api.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
                    @Override
                    public void onStart(String oneOSAPIName, FileManageAction action) { }

                    @Override
                    public void onSuccess(String oneOSAPIName, FileManageAction action, String deatil_json) {
                        // A successful request clears the selection and hides the panel and both
                        // bars; the progress layout is driven separately by event messages through
                        // updateUI.
                        mSelectPanel.setVisibility(View.GONE);
                        isSelectView  = false;
                        doAll(false);
                        mDeleteView.setVisibility(View.GONE);
                        mDeleteViewReplace.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(String oneOSAPIName, FileManageAction action, int oneOSErrNo, String errMsg) {
                        // On failure the selection and selection mode stay as they were.
                        ToastHelper.showToast(HttpErrorNo.getResultMsg(true, oneOSErrNo, errMsg));
                    }
                });
                api.copy(dest, mSelectedPathList);
            }
        });
    }


    /**
     * Binds each video to a row and shows its checkbox from the select-all flag or, failing that,
     * the per-position map.
     */
    public class VideoListAdapter extends BaseQuickAdapter<VideoInfo, BaseViewHolder> {
        private Context mContext;
        /**
         * Keyed by adapter position 0..n-1 after init; the keys follow list order, so init must
         * run again whenever the list changes.
         */
        public HashMap<Integer, Boolean> mPositionSelectedList = new HashMap<>();

        /**
         * When set, convert marks every row checked without consulting the map.
         */
        private boolean isSelectedAll = false;

        public boolean isSelectedAll() {
            return isSelectedAll;
        }

        public void setSelectedAll(boolean selectedAll) {
            isSelectedAll = selectedAll;
        }

        public VideoListAdapter(Context context, @Nullable List<VideoInfo> data) {
            super(R.layout.item_listview_filelist, data);
            this.mContext = context;
        }

        /**
         * For 3 items and false the map becomes {0: false, 1: false, 2: false}.
         */
        public void init(List<VideoInfo> data, boolean isSelectAll) {
            mPositionSelectedList.clear();
            for (int i = 0; i < data.size(); i++) {
                if (isSelectAll) {
                    mPositionSelectedList.put(i, true);
                } else {
                    mPositionSelectedList.put(i, false);
                }
            }
        }

        @Override
        protected void convert(BaseViewHolder holder, VideoInfo item) {
            String path = item.getPath();
            //name
            int idx = path.lastIndexOf("/");
            String name = "";
            if (idx != -1) {
                name = path.substring(idx + 1);
            }
            holder.setText(R.id.txt_name, name);

            //time
            holder.setText(R.id.txt_time, FileUtils.formatTime(item.getStartTime()));
            holder.setImageDrawable(R.id.iv_icon, mContext.getDrawable(R.drawable.file_icon_video));
            // Routes taps on the select button to the item-child listener set up in initAdapter.
            holder.addOnClickListener(R.id.ibtn_select);

            // set listview item select button;
            if (isSelectedAll) {
                // The checkbox is made visible and checked only for selected rows; unselected rows
                // hide it.
                holder.setGone(R.id.cb_select, true);
                holder.setChecked(R.id.cb_select, true);
            } else {
                int position = holder.getLayoutPosition();
                // Skips rows that have no layout position yet (negative) before looking up the
                // map.
                if (mPositionSelectedList != null && position >= 0 && mPositionSelectedList.get(position)) {
                    holder.setGone(R.id.cb_select, true);
                    holder.setChecked(R.id.cb_select, true);
                } else {
                    holder.setGone(R.id.cb_select, false);
                    holder.setChecked(R.id.cb_select, false);
                }
            }
        }
    }

    /**
     * Event messages may not arrive on the main thread, so view changes are posted to it.
     */
    private void updateUI (final int cnt, final int total, final int process, final String srcpath){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty source path marks the end of the copy: the progress layout is hidden
                // and a success toast is shown.
                if(srcpath.isEmpty()){
                    mProgressLayout.setVisibility(View.GONE);
                    ToastHelper.showToast(R.string.copy_file_success);
                }else{
                    mProgressLayout.setVisibility(View.VISIBLE);

                    // Percent of files done by integer division: 3 of 8 gives 37.
                    int pro = cnt * 100 / total;
                    // For a single file not yet counted as done, the server's own progress is
                    // used, so count 0, total 1 and progress 45 show 45.
                    if(cnt == 0 && total == 1){
                        pro = process;
                    }
                    mProgressBar.setProgress(pro);

                    String countNum = cnt +"/" + total;
                    // The count text such as "3/8" is placed into the progress string.
                    mProgressTxt.setText(String.format(getString(R.string.txt_progress_copy),countNum));
                }
            }
        });
    }

    /**
     * Acts only on file-channel messages for the logged-in user whose action is copy and ignores
     * all others; a missing key throws JSONException, which is caught and printed, so that message
     * is dropped.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject jsonObject) {
            try {
                String notifyChannel = jsonObject.getString("channel");
                String notifyUser = jsonObject.getString("user");
                String username = mLoginSession.getUserInfo().getName();
                Log.d(TAG, "Receive channel: "+notifyChannel);
                if (notifyChannel.toString().equals("file") && notifyUser.equals(username)){
                    String action = jsonObject.getString("action");
                    Log.d(TAG, "onEventMsg: action = " + action);
                    if (action.equals("copy")) {
                        JSONObject content = jsonObject.getJSONObject("content");
                        int cnt = content.getInt("count");
                        int total = content.getInt("total");
                        int process = content.getInt("progress");
                        String srcpath = content.getString("src_path");
                        updateUI(cnt,total,process,srcpath);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

}
