/*
 * Shows a sticky-header grid of photos fetched either as a timeline list or as a same-city list,
 * depending on the launching intent. Each header pull (run automatically on resume) leaves
 * multi-select mode, reloads mFileList from the chosen API, sorts it by time and refreshes the
 * inner grid adapter. The adapter reads mFileList and mSelectedList, which the activity fills.
 * Long-press or panel actions switch the adapter into multi-select mode, where taps toggle
 * membership in mSelectedList and the top select panel and bottom manage panel are kept in step
 * with it.
 */
package com.telvelia.yunpan.ui.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.OneOSFileManage.OnManageCallback;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileBaseAdapter;
import com.telvelia.yunpan.model.oneos.api.OneOSListCityFileAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSListTimeFileAPI;
import com.telvelia.yunpan.model.oneos.comp.OneOSFileCTTimeComparator;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileManagePanel.OnFileManageListener;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.FileSelectPanel.OnFileSelectListener;
import com.telvelia.yunpan.widget.PullToRefreshView;
import com.telvelia.yunpan.widget.PullToRefreshView.OnFooterRefreshListener;
import com.telvelia.yunpan.widget.PullToRefreshView.OnHeaderRefreshListener;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.sticky.gridview.StickyGridHeadersView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @ClassName: PhotoListActivity
 * @Description: 照片列表界面
 */
public class PhotoListActivity extends BaseActivity {

    private static final String TAG = PhotoListActivity.class.getSimpleName();

    /**
     * Grid adapter built over the shared mFileList and mSelectedList, so changes to either list
     * show up after the next notifyDataSetChanged.
     */
    private OneOSFileGridAdapter mGridAdapter;
    private TitleBackLayout mTitleLayout;
    private RelativeLayout mGridLayout;
    private PullToRefreshView mGridPullToRefreshView;
    private StickyGridHeadersView mGridView;

    private FileSelectPanel mSelectPanel; // 选择面板
    private FileManagePanel mManagePanel; // 管理面板

    /**
     * Chooses which refresh indicator notifyRefreshComplete closes: header when true, footer when
     * false.
     */
    private boolean isPullDownRefresh = true; // 是否为下拉刷新
    /**
     * Picks the data source on header refresh: the timeline API when true, the city API when
     * false.
     */
    private boolean isTimeLine = true; // 是否时间线

    private String titleTxt; // 标题
    /**
     * String key sent to the timeline API, while titleTxt is both the shown title and the city
     * API's query.
     */
    private String titleInt;

    private List timeList = new ArrayList<>();
    private ArrayList<OneOSFile> mFileList = new ArrayList<OneOSFile>();
    /**
     * Files chosen in multi-select mode; it is the same list the adapter and manage panel read.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<OneOSFile>();

    private int mLastClickPosition = 0;
    private int mLastClickItem2Top = 0;
    /**
     * Set before opening a file or running a manage action so that the next refresh completion
     * scrolls back to mLastClickPosition, then cleared.
     */
    private boolean isSelectionLastPosition = false;

    private LoginSession mLoginSession = null;
    /**
     * Page index sent to both list APIs; nothing in this activity changes it from 0.
     */
    private int mPage = 0;
    private int mPages = 0;
    private UserSettings mUserSettings = null;
    /**
     * File type sent to the manage panel, to file opening and to OneOSFileManage; it stays PRIVATE
     * here.
     */
    private OneOSFileType mFileType = OneOSFileType.PRIVATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, ">>>>>>>>On Create>>>>>>>");
        setContentView(R.layout.activity_nav_photo);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        // Reads settings straight from the session, so a session must already exist when this
        // screen is created.
        mUserSettings = mLoginSession.getUserSettings();

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>>>>>>>On Resume>>>>>>>");
        // Each return to the screen reloads the list, so results of file actions done elsewhere
        // appear without a manual pull.
        autoPullToRefresh();
    }

    @Override
    public void onPause() {
        // Leaving the screen drops multi-select mode; setMultiModel returns at once if the adapter
        // is already in single mode.
        super.onPause();
        // 切换非多选模式
        setMultiModel(false, 0);
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initView() {
        // 获取intent传过来的数据
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives false, which selects the city list; the field's default of
            // true holds only when there is no intent at all.
            isTimeLine = intent.getBooleanExtra("isTimeline", false);
            titleTxt = intent.getStringExtra("titleTxt");
            titleInt = intent.getStringExtra("titleInt");
        }

        mTitleLayout = findViewById(R.id.include_title);
        mTitleLayout.setTitle(titleTxt);
        mTitleLayout.setOnClickBack(this);

        mSelectPanel = findViewById(R.id.layout_select_top_panel);
        mManagePanel = findViewById(R.id.layout_operate_bottom_panel);

        // 设置根布局，用于相关执行动作后的提示信息
        mRootView = mTitleLayout;

        mGridLayout = findViewById(R.id.include_file_grid);
        mGridPullToRefreshView = findViewById(R.id.layout_pull_refresh_grid);
        // 设置监听
        mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        // 获取组件
        mGridView = findViewById(R.id.gridview_timeline);
        // 设置监听
        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnItemLongClickListener(mFileItemLongClickListener);
        // 创建适配器
        mGridAdapter = new OneOSFileGridAdapter(this, mFileList, mSelectedList, mLoginSession);
        mGridView.setAdapter(mGridAdapter);

    }

    /**
     * @return
     * @Title: getFileAdapter
     * @Description: 获取列表适配器
     */
    public OneOSFileBaseAdapter getFileAdapter() {
        return mGridAdapter;
    }

    /**
     * @return void
     * @throws
     * @Title: autoPullToRefresh
     * @Description: 自动刷新数据
     */
    protected void autoPullToRefresh() {
        // Delays the header refresh by 350 ms on a handler of the calling thread's looper, giving
        // the layout time to settle before the pull view starts refreshing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGridPullToRefreshView.headerRefreshing();
            }
        }, 350);
    }


    /**
     * @param needShowAnim 传给适配器的刷新标志
     * @return void
     * @throws
     * @Title: notifyRefreshComplete
     * @Description: 刷新完成后的处理
     */
    private void notifyRefreshComplete(boolean needShowAnim) {
        int len = timeList.size();
        String[] tempList = new String[len];
        String dateFormat = getResources().getString(R.string.fmt_time_line);

        for (int i = 0; i < len; i++) {
            try {
                tempList[i] = FileUtils
                        .formatTime(Long.parseLong(String.valueOf(timeList.get(i))) * 1000, dateFormat);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 对列表按时间排序
        Collections.sort(mFileList, new OneOSFileCTTimeComparator());

        mGridLayout.setVisibility(View.VISIBLE);
        mGridAdapter.notifyDataSetChanged(needShowAnim);
        // 切换后回到以前位置
        if (isSelectionLastPosition) {
            mGridView.setSelection(mLastClickPosition);
            isSelectionLastPosition = false;
        }

        // Closes whichever indicator started the load; a failed load also passes through here, so
        // the spinner never stays stuck.
        if (isPullDownRefresh) {
            mGridPullToRefreshView.onHeaderRefreshComplete();
        } else {
            mGridPullToRefreshView.onFooterRefreshComplete();
        }

        dismissLoading();
    }

    /**
     * @param isShow
     * @return void
     * @throws
     * @Title: showSelectAndOperatePanel
     * @Description: 展示操作面板
     */
    private void showSelectAndOperatePanel(boolean isShow) {
        Log.d(TAG, "showSelectAndOperatePanel: isShow = " + isShow);
        if (isShow) {
            mSelectPanel.showPanel(true);
            mManagePanel.showPanel(true);
        } else {
            mSelectPanel.hidePanel(true);
            // The bottom panel is hidden through its two-flag form, while the top one takes a
            // single flag.
            mManagePanel.hidePanel(false, true);
        }
    }

    /**
     * @param isManageMore
     * @return void
     * @throws
     * @Title: updateSelectAndManagePanel
     * @Description: 更新操作面板(选中数目, Item等)
     */
    private void updateSelectAndManagePanel(boolean isManageMore) {
        // 设置选中(全选与反选)
        mSelectPanel.setOnSelectListener(mFileSelectListener);
        // 更新数目
        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        // 设置操作列表
        mManagePanel.setOnOperateListener(mFileManageListener);
        // 更动态更新按钮
        mManagePanel.updatePanelItems(mFileType, isManageMore, mSelectedList);
    }


    /**
     * Switches the adapter between single and multi-select mode and returns false when it is
     * already in the asked mode. When entering, position must be a valid index into mFileList,
     * since that file is added to the selection; e.g. a long press on item 5 adds
     * mFileList.get(5). When leaving, position is ignored and mSelectedList is not cleared here.
     */
    private boolean setMultiModel(boolean isMultiModel, int position) {
        if (getFileAdapter().isMultiChooseModel() == isMultiModel) {
            return false;
        }

        if (isMultiModel) {
            // 显示面板,设置相关监听
            updateSelectAndManagePanel(false);
            // 显示相关图标
            showSelectAndOperatePanel(true);
            // 设置已选图标
            mGridAdapter.setIsMultiModel(true);
            // 设置长按项被选中
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();
        } else {
            // 隐藏相关图标
            showSelectAndOperatePanel(false);
            // 隐藏选择按钮
            mGridAdapter.setIsMultiModel(false);
            getFileAdapter().notifyDataSetChanged();
        }
        return true;
    }

    /**
     * @param isRecursive
     * @return void
     * @throws
     * @Title: getTimelineFileList
     * @Description: 获取时间线下的列表
     */
    private void getTimelineFileList(int isRecursive) {
        // Results arrive through the listener; both paths end in notifyRefreshComplete, which
        // sorts and redraws.
        OneOSListTimeFileAPI timeFileAPI = new OneOSListTimeFileAPI(mLoginSession);
        timeFileAPI.setOnFileListListener(new OneOSListTimeFileAPI.OnFileListListener() {

            @Override
            public void onFailure(String response, int errorNo, String strMsg) {
                // On failure the old contents of mFileList are kept and only the refresh indicator
                // is closed.
                notifyRefreshComplete(true);
            }

            @Override
            public void onSuccess(String path, ArrayList<OneOSFile> files) {
                // A success replaces the whole list; an empty or null result leaves the grid
                // empty.
                mFileList.clear();
                if (!EmptyUtils.isEmpty(files)) {
                    mFileList.addAll(files);
                }

                notifyRefreshComplete(true);
            }

        });
        // Asks for up to 1000 entries keyed by titleInt for page mPage.
        timeFileAPI.list(0, titleInt, 1000, mPage);
    }

    /**
     * @return void
     * @throws
     * @Title: getCityFileList
     * @Description: 获取同城下的列表
     */
    private void getCityFileList() {
        OneOSListCityFileAPI cityFileAPI = new OneOSListCityFileAPI(mLoginSession);
        cityFileAPI.setOnFileListListener(new OneOSListCityFileAPI.OnFileListListener() {

            @Override
            public void onFailure(String response, int errorNo, String strMsg) {
                notifyRefreshComplete(true);
            }

            @Override
            public void onSuccess(String path, ArrayList<OneOSFile> files) {
                mFileList.clear();
                if (!EmptyUtils.isEmpty(files)) {
                    Log.d(TAG, "onSuccess: files ====" + files);
                    mFileList.addAll(files);
                }

                notifyRefreshComplete(true);
            }

        });
        // Same request shape as the timeline list but keyed by the title text.
        cityFileAPI.list(0, titleTxt, 1000, mPage);
    }

    private OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Remembers the tapped item so the grid can return to it after the next refresh.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            OneOSFileBaseAdapter adapter = getFileAdapter();
            // 多选模式下
            if (adapter.isMultiChooseModel()) {
                CheckBox cb = view.findViewById(R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                // The checkbox's current state decides the direction: a checked item is removed
                // from the selection, an unchecked one is added, and then the box is flipped to
                // match.
                if (cb.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cb.toggle();
                adapter.notifyDataSetChanged();
                // 更新底部按钮栏状态
                updateSelectAndManagePanel(false);
            } else {
                // Opening a file leaves this screen, so the flag makes the refresh on return
                // restore the scroll position.
                isSelectionLastPosition = true;
                // Passes the whole list and the index so the opener can browse from the tapped
                // file.
                FileUtils.openOneOSFile(mLoginSession, PhotoListActivity.this, position, mFileList, mFileType);
            }

        }
    };

    private OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            OneOSFileBaseAdapter adapter = getFileAdapter();
            // 长按事件
            if (!adapter.isMultiChooseModel()) {
                // Enters multi-select with the pressed item already selected, then syncs the panel
                // counts and buttons.
                setMultiModel(true, position);
                // 更新底部按钮栏状态
                updateSelectAndManagePanel(false);
            } else {
                // 更新Item选中状态
                CheckBox cb = view.findViewById(R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (cb.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cb.toggle();
                adapter.notifyDataSetChanged();
                // 更新底部按钮栏状态
                updateSelectAndManagePanel(false);
            }
            // Returning true consumes the long press so the grid does not also deliver a click for
            // the same touch.
            return true;
        }
    };

    /**
     * @Description: 文件选择监听(全选与取消)
     */
    private OnFileSelectListener mFileSelectListener = new OnFileSelectListener() {
        @Override
        public void onSelect(boolean isSelectAll) {
            // 设置全部选中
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
     * @Description: 文件管理监听
     */
    private OnFileManageListener mFileManageListener = new OnFileManageListener() {

        @Override
        public void onDismiss() {
        }

        @Override
        public void onClick(View v, ArrayList<?> elements, FileManageAction action) {
            // An empty selection only shows a hint; no manage object is used and no action runs.
            if (EmptyUtils.isEmpty(elements)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                isSelectionLastPosition = true;
                // 创建管理对象
                OneOSFileManage fileManage = new OneOSFileManage(PhotoListActivity.this, mLoginSession,
                        mRootView, new OnManageCallback() {
                    @Override
                    public void onComplete(boolean success, String msg) {
                        // Every finished action except the attribute view reloads the list,
                        // whether it succeeded or failed.
                        if (!action.equals(FileManageAction.ATTR)) {
                            autoPullToRefresh();
                        }
                    }
                });
                // MORE and BACK only swap the panel's button set; other actions hand the selected
                // files to OneOSFileManage.
                if (action.equals(FileManageAction.MORE)) {
                    Log.d(TAG, "Manage More======");
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) elements);
                }
            }
        }
    };

    /**
     * @ClassName: PullToRefreshView.OnHeaderRefreshListener
     * @Description: 下拉刷新监听
     */
    private OnHeaderRefreshListener mHeaderRefreshListener = new OnHeaderRefreshListener() {

        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            // Header pulls always close the header indicator and leave multi-select mode before
            // loading, so a stale selection is not shown against new data.
            isPullDownRefresh = true;
            setMultiModel(false, 0);
            if (isTimeLine) {
                getTimelineFileList(0);
            } else {
                getCityFileList();
            }
        }
    };

    /**
     * @ClassName: PullToRefreshView.OnFooterRefreshListener
     * @Description: 上拉刷新监听
     */
    private OnFooterRefreshListener mFooterRefreshListener = new OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            // No more pages are fetched: a footer pull only shows the all-loaded tip and closes
            // the footer indicator at once.
            isPullDownRefresh = false;
            setMultiModel(false, 0);
            showTipView(R.string.all_loaded, true);
            mGridPullToRefreshView.onFooterRefreshComplete();
        }
    };


    public class OneOSFileGridAdapter extends OneOSFileBaseAdapter {

        public OneOSFileGridAdapter(Context context, List<OneOSFile> files,
                                    ArrayList<OneOSFile> selectedList, LoginSession loginSession) {
            super(context, files, selectedList, null, loginSession);
        }

        class ViewHolder {
            ImageView mIconView;
            CheckBox mSelectCb;
        }

        @Override
        public int getCount() {
            // Counts read the activity's mFileList directly rather than a list kept by the base
            // adapter.
            return mFileList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the file; callers look files up in mFileList by
            // index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycles rows with a ViewHolder so findViewById runs only when a row view is first
            // inflated.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_gridview_filelist_photo, null);
                holder = new ViewHolder();
                holder.mIconView = view.findViewById(R.id.iv_icon);
                holder.mSelectCb = view.findViewById(R.id.cb_select);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            OneOSFile file = mFileList.get(position);
            // Tags the icon with the file name, which lets a recycled row tell which file its
            // image belongs to.
            holder.mIconView.setTag(file.getName());
            // Encrypted files always get the lock icon, even when they are pictures or videos;
            // plain pictures and videos get a loaded preview, and anything else gets the type
            // icon.
            if (file.isEncrypt()) {
                holder.mIconView.setImageResource(R.drawable.icon_file_encrypt);
            } else if (FileUtils.isPictureFile(file.getName())) {
                showPicturePreview(holder.mIconView, file, false);
            } else if (file.isVideo()) {
                showPicturePreview(holder.mIconView, file, false);
            } else {
                holder.mIconView.setImageResource(file.getIcon());
            }

            // 多选显示模式
            if (isMultiChooseModel()) {
                holder.mSelectCb.setVisibility(View.VISIBLE);
                boolean isSelected = getSelectedList().contains(file);
                holder.mSelectCb.setChecked(isSelected);
            } else {
                holder.mSelectCb.setVisibility(View.GONE);
            }

            return view;
        }

    }

}
