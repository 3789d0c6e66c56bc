/*
 * Shows one category of cloud files, such as private, public, picture, video, audio, document,
 * offline download or recycle, as a list or a grid that share the same data. It loads the files
 * page by page from OneOSListDBAPI. onResume loads the files, starts UIThread, which posts
 * MSG_REFRESH_UI every 2000 ms so the handler can update the transfer badge, and registers a
 * listener that turns "copy" event messages into a progress bar. Taps and long presses open files
 * or toggle items in mSelectedList, and setMultiModel keeps both adapters and the parent
 * fragment's select and manage bars in step. Requests wait 2000 ms and retry while the activity
 * reports that the token needs refreshing.
 */
package com.telvelia.yunpan.ui.cloud;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.dao.UserSettingDao;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.FileOrderType;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileBaseAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileGridAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileListAdapter;
import com.telvelia.yunpan.model.oneos.api.OneOSListDBAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseNavFileFragment;
import com.telvelia.yunpan.ui.tansfer.TransferActivity;
import com.telvelia.yunpan.utils.AnimUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.widget.BadgeView;
import com.telvelia.yunpan.widget.ClearEditText;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshBase;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshGridView;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the five document-type tab buttons that initDocTypeview
 * wires to this fragment.
 */
public class CloudDbFragment extends BaseCloudFragment implements View.OnClickListener{

    private static final String TAG = "CloudDbFragment";
    /**
     * The `what` code that UIThread sends and the handler checks before calling
     * refreshTransferList.
     */
    private static final int MSG_REFRESH_UI = 10;

    /**
     * Taken from MyApplication in onCreateView and may be null, so every listener add or remove is
     * guarded.
     */
    private OneSpaceService oneSpaceService;

    /**
     * Zero-based index of the last page loaded; pull-up asks for page mPage + 1 only while mPage <
     * mPages - 1, so with mPages = 3 it loads pages 1 and 2, then shows the all-loaded tip.
     */
    private int mPage = 0;
    /**
     * Page count reported by the last non-empty first-page or paged response; an empty response
     * leaves both mPage and mPages unchanged.
     */
    private int mPages = 0;

    /**
     * The list and grid views share the mFileList and mSelectedList data; notifyRefreshComplete
     * shows only one of them, chosen by isListShown.
     */
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    private OneOSFileListAdapter mListAdapter;

    private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGridView;
    private OneOSFileGridAdapter mGridAdapter;

    private EmptyLayout mEmptyLayout;
    private TitleBackLayout mTitleLayout;

    private BadgeView mTransferBadgeView;

    /**
     * Copy progress views; only the two updateUI methods change them, from event messages.
     */
    private RelativeLayout mProgressLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressTxt;

    /**
     * Cast from getActivity() in onCreateView, so this fragment must be hosted by a CloudActivity.
     */
    private CloudActivity mMainActivity;

    /**
     * Shared by the list and grid views; in multi-choose mode a tap toggles selection, otherwise
     * it opens the file.
     */
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 列表是头布局，需要处理的position-1
            if (parent instanceof ListView) {
                // Grid positions already match mFileList indexes, so only the list position is
                // shifted.
                position--;
            }
            // The stored position is restored by notifyRefreshComplete through setSelection when
            // isSelectionLastPosition is set.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            OneOSFileBaseAdapter adapter = getFileAdapter();
            if (adapter.isMultiChooseModel()) { // 多选模式
                CheckBox checkBox = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                OneOSFile oneosFile = mFileList.get(position);
                // Reading the checkbox before toggling it decides add or remove, so mSelectedList
                // and the checkbox stay in step.
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneosFile);
                } else {
                    mSelectedList.add(oneosFile);
                }
                checkBox.toggle();
                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Makes the next refresh scroll back to the opened item, since opening may change
                // the list.
                isSelectionLastPosition = true;
                FileUtils.openOneOSFile(mLoginSession, mMainActivity, position, mFileList, mFileType);
            }

        }
    };


    /**
     * A long press enters multi-choose mode with the pressed item selected; once in that mode it
     * toggles the item just as a tap does.
     */
    private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // 列表是头布局，需要处理的position-1
            if (parent instanceof ListView) {
                position--;
            }
            OneOSFileBaseAdapter adapter = getFileAdapter();
            if (!adapter.isMultiChooseModel()) {
                setMultiModel(true, position);  // 长按切换为多选模式
                updateSelectAndManagePanel(false);
            } else {
                CheckBox checkBox = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                OneOSFile oneosFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneosFile);
                } else {
                    mSelectedList.add(oneosFile);
                }
                checkBox.toggle();

                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            }
            // Returning true consumes the long press, so the list does not also handle it as an
            // ordinary long click.
            return true;
        }
    };

    /**
     * Callbacks from the parent fragment's select bar: select or clear all through the adapter, or
     * leave multi-choose mode when the bar is dismissed.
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
     * Callbacks from the manage bar; an empty selection only shows a tip and runs no action.
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onDismiss() {
        }

        @Override
        public void onClick(View view, ArrayList<?> selectList, final FileManageAction action) {
            if (EmptyUtils.isEmpty(selectList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                // After any action, the refresh it triggers returns the view to the last clicked
                // item.
                isSelectionLastPosition = true;
                final OneOSFileManage manage = new OneOSFileManage(mMainActivity, mLoginSession, mTitleLayout,
                        new OneOSFileManage.OnManageCallback() {
                            @Override
                            public void onComplete(boolean success, String msg) {
                                // The list is refreshed after every completed action except ATTR,
                                // whether or not the action succeeded.
                                if (!action.equals(FileManageAction.ATTR)) { // 查看属性不需要刷新List
                                    autoPullToRefresh();
                                }
                            }
                        });
                // MORE and BACK only redraw the manage bar with the extra actions shown or hidden;
                // every other action goes to OneOSFileManage with the selection cast to OneOSFile
                // items.
                if (action.equals(FileManageAction.MORE)) {
                    Log.d(TAG, "Manage More======");
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    manage.manage(mFileType, action, (ArrayList<OneOSFile>) selectList);
                }
            }
        }
    };


    //interface for upload and download files
    private int uploadCount = 0;
    /**
     * Transfer list sizes seen at the last poll; refreshTransferList compares the old upload count
     * with the new one to detect finished uploads.
     */
    private int downloadCount = 0;

    /**
     * Created by startRefreshUIThread and set to null by stopRefreshUIThread, so a resumed
     * fragment always gets a fresh thread.
     */
    private UIThread mThread;
    /**
     * Bound to the looper of the thread that creates the fragment; UIThread sends messages here so
     * the badge and list updates run on that thread, not on the polling thread.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {// handle message
            if(msg.what == MSG_REFRESH_UI){
                refreshTransferList();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Acts only on messages whose channel is "file" and whose user matches the logged-in name, and
     * among those only on the "copy" action.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject msg) {
            try {
                String channel = msg.getString("channel");
                String user = msg.getString("user");
                String username = mLoginSession.getUserInfo().getName();
                Log.d(TAG, "Receive channel: " + channel);
                if (channel.toString().equals("file") && user.equals(username)) {
                    String action = msg.getString("action");
                    Log.d(TAG, "onEventMsg: action = " + action);
                    if (action.equals("copy")) {
                        JSONObject content = msg.getJSONObject("content");
                        // Devices with verno below 5010201 send item counts, a percent and a
                        // source path; newer ones send byte totals and a finished state.
                        if (mLoginSession.getOneOSInfo().getVerno() < 5010201) {
                            int count = content.getInt("count");
                            int total = content.getInt("total");
                            int progress = content.getInt("progress");
                            String srcPath = content.getString("src_path");
                            updateUI(total, count, progress, srcPath);
                        } else {
                            // Here the "size" key holds the total bytes and "length" the bytes
                            // copied so far, e.g. size 200 and length 50 give 50 * 100 / 200 = 25
                            // percent; the multiply is done in long before the cast, and a zero
                            // total gives 0.
                            int size = content.getInt("count");
                            int total = content.getInt("total");
                            long length = content.getLong("size");
                            long progress_size = content.getLong("length");
                            int progress = length > 0 ? (int) (progress_size * 100 / length) : 0;
                            Log.e(TAG, "onEventMsg: size is " + length);
                            Log.e(TAG, "onEventMsg: length is " + progress_size);
                            Log.e(TAG, "onEventMsg: progress is " + progress);
                            // State 1 forces 100, which makes the three-argument updateUI hide the
                            // progress layout.
                            if (content.getInt("state") == 1) {
                                progress = 100;
                            }
                            updateUI(size, total, progress);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * mMainActivity and mParentFragment must be set before the init calls, which use them.
     * initView runs initEmptyLayout first, which replaces a null mFileType with PRIVATE before
     * showSearchLayout and initDocTypeview call equals on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, ">>>>>>>>On Create>>>>>>>");
        View rootView = inflater.inflate(R.layout.fragment_nav_cloud_db, container, false);

        mMainActivity = (CloudActivity) getActivity();
        mParentFragment = (BaseNavFileFragment) getParentFragment();
        oneSpaceService = MyApplication.getService();

        initLoginSession();
        initView(rootView);
        initTransViews(rootView);//for transfer

        initDocTypeview(rootView);

        return rootView;
    }

    /**
     * After a previous paged load (mPage > 0), the no-argument request reloads up to the current
     * page; otherwise only page 0 is requested. The polling thread and event listener started here
     * are undone in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.showLoading(R.string.loading, true);
        if(mPage > 0){
            getOneOSFileList(); //分页请示
        }else{
            getOneOSFileList(0); //重新请求第一页
        }
        startRefreshUIThread();

        if (oneSpaceService != null) {
            oneSpaceService.addOnEventMsgListener(eventMsgListener);
        }

        Log.d(TAG, ">>>>>>>>On Resume>>>>>>>");
    }

    /**
     * Leaves multi-choose mode and stops polling and event handling while the fragment is not in
     * front.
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
     * Repeats the cleanup from onPause; both steps are safe to run again because the thread is
     * nulled and removal is guarded.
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
     * Besides building the views, loads the slide animations and binds the sort button to
     * showSortDialog.
     */
    private void initView(View rootView) {
        initTitleLayout(rootView);
        initEmptyLayout(rootView);
        initAdapter(rootView);
        showSearchLayout(rootView);

        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);
        mProgressLayout = (RelativeLayout) mMainActivity.$(rootView, R.id.layout_progress, View.GONE);
        mProgressBar = (ProgressBar) mMainActivity.$(rootView, R.id.progress_copy);
        mProgressTxt = (TextView) mMainActivity.$(rootView, R.id.tv_progress);

        ImageButton BtnSort = (ImageButton) mMainActivity.$(rootView, R.id.ibtn_sort, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });
    }

    /**
     * The right button opens the transfer screen; the back action and the left text both go to the
     * host activity, and the left text closes it.
     */
    private void initTitleLayout(View rootView) {
        mTitleLayout = (TitleBackLayout) mMainActivity.$(rootView, R.id.cloud_title);
        mTitleLayout.setRightButton(R.drawable.nav_transmission_black);
        mTitleLayout.setOnClickBack(mMainActivity);
        mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));
        mTitleLayout.setLeftTextVisible(true);
        mTitleLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainActivity.finish();
            }
        });
        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mMainActivity, TransferActivity.class);
                mMainActivity.startActivity(intent);
            }
        });
    }

    /**
     * Defaults a missing file type to PRIVATE, then picks the empty-state image and text for it;
     * RECYCLE reuses the generic file-list text, and a type not listed here passes 0 for both ids.
     */
    private void initEmptyLayout(View rootView) {
        mEmptyLayout = (EmptyLayout) mMainActivity.$(rootView, R.id.layout_empty, View.GONE);
        int imageResId = 0;
        int textResId = 0;
        if(mFileType == null){
            mFileType = OneOSFileType.PRIVATE;
        }
        if (mFileType.equals(OneOSFileType.PRIVATE) || mFileType.equals(OneOSFileType.PUBLIC)) {
            imageResId = R.drawable.pic_file_empty;
            textResId = R.string.txt_empty_filelist;
        } else if (mFileType.equals(OneOSFileType.PICTURE)) {
            imageResId = R.drawable.pic_picture_empty;
            textResId = R.string.txt_empty_pic;
        } else if (mFileType.equals(OneOSFileType.VIDEO)) {
            imageResId = R.drawable.pic_video_empty;
            textResId = R.string.txt_empty_video;
        } else if (mFileType.equals(OneOSFileType.AUDIO)) {
            imageResId = R.drawable.pic_music_empty;
            textResId = R.string.txt_empty_audio;
        } else if (mFileType.equals(OneOSFileType.DOC)) {
            imageResId = R.drawable.pic_document_empty;
            textResId = R.string.txt_empty_doc;
        } else if(mFileType.equals(OneOSFileType.ARIADOWNLOAD)){
            imageResId = R.drawable.pic_cloud_download_empty;
            textResId = R.string.txt_empty_aria_filelist;
        } else if(mFileType.equals(OneOSFileType.RECYCLE)){
            imageResId = R.drawable.pic_trash_empty;
            textResId = R.string.txt_empty_filelist;
        }
        mEmptyLayout.setEmptyImage(imageResId);
        mEmptyLayout.setEmptyContent(textResId);
    }

    /**
     * Sets up the list and grid the same way: both pull directions are on, pull-down leaves
     * multi-choose mode and reloads page 0, and pull-up waits 200 ms before loading the next page
     * or showing the all-loaded tip.
     */
    @SuppressWarnings("unchecked")
    private void initAdapter(View rootView) {
        // 列表
        mPullRefreshListView = (PullToRefreshListView) mMainActivity.$(rootView, R.id.listview_filelist);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // 下拉刷新
                setMultiModel(false, 0);
                getOneOSFileList(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // 上拉加载
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    setMultiModel(false, 0);
                    if (mPage < mPages - 1) {
                        // mPage is incremented before the request, so the counter moves to the new
                        // page even if that response comes back empty.
                        getOneOSFileList(++mPage);
                    } else {
                        mMainActivity.showTipView(R.string.all_loaded, true);
                        // Ends the pull animation here because no request is sent, so no callback
                        // will end it.
                        mPullRefreshListView.onRefreshComplete();
                    }
                    }
                }, 200);
            }
        });
        mListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(mListView);
        // Only the list adapter gets a multi-choose click callback; it vibrates and enters
        // multi-choose mode at the position stored as the view's Integer tag.
        mListAdapter = new OneOSFileListAdapter(getContext(), mFileList, mSelectedList,
                new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnimUtils.shortVibrator();
                        setMultiModel(true, (Integer) view.getTag());
                        updateSelectAndManagePanel(false);
                    }
                }, mLoginSession);
        mListView.setOnItemClickListener(mFileItemClickListener);
        mListView.setOnItemLongClickListener(mFileItemLongClickListener);
        mListView.setAdapter(mListAdapter);

        // 缩略图
        mPullRefreshGridView = (PullToRefreshGridView) mMainActivity.$(rootView, R.id.gridview_filelist);
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // 下拉刷新
                setMultiModel(false, 0);
                getOneOSFileList(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // 上拉加载
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        if (mPage < mPages - 1) {
                            getOneOSFileList(++mPage);
                        } else {
                            mMainActivity.showTipView(R.string.all_loaded, true);
                            mPullRefreshGridView.onRefreshComplete();
                        }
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
     * Stores the category used when views are built and on every list request; groupUser is not
     * used here.
     */
    @Override
    public void setFileType(OneOSFileType fileType, String groupUser) {
        mFileType = fileType;
        Log.d(TAG,"========Set FileType: " + fileType);
    }

    /**
     * In multi-choose mode, back only hides the select and manage bars and returns true so the
     * host does not handle it further.
     */
    @Override
    public boolean onBackPressed() {
        if (getFileAdapter().isMultiChooseModel()) {
            showSelectAndOperatePanel(false);
            return true;
        }
        return false;
    }

    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        // isListShown is set by notifyRefreshComplete from the file type, so this returns the grid
        // adapter for pictures and videos.
        return isListShown ? mListAdapter : mGridAdapter;
    }

    /**
     * 显示选项栏和操作栏
     *
     * @param isShow
     */
    private void showSelectAndOperatePanel(boolean isShow) {
        mParentFragment.showSelectBar(isShow);
        mParentFragment.showManageBar(isShow);
    }

    /**
     * 更新选项栏和操作栏
     */
    private void updateSelectAndManagePanel(boolean isMore) {
        // Sends the total and selected counts, the selection itself and both listeners to the
        // parent fragment; isMore is true only for the MORE action.
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        mParentFragment.updateManageBar(mFileType, mSelectedList, isMore, mFileManageListener);
    }

    /**
     * 设置多选模式
     *
     * @param isMultiModel
     * @param position
     */
    private boolean setMultiModel(boolean isMultiModel, int position) {
        // Returns false without doing anything when the adapter is already in the requested mode.
        OneOSFileBaseAdapter adapter = getFileAdapter();
        if (adapter.isMultiChooseModel() == isMultiModel) {
            return false;
        }
        if (isMultiModel) {
            // The bar is redrawn before the pressed item is added, so callers call
            // updateSelectAndManagePanel again to show the new count.
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            // Both adapters are switched, so whichever view is shown agrees on the mode.
            mListAdapter.setIsMultiModel(true);
            mGridAdapter.setIsMultiModel(true);
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setIsMultiModel(false);
            mGridAdapter.setIsMultiModel(false);
            getFileAdapter().notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Loads one page of the current category; page 0 replaces mFileList, and later pages append to
     * it.
     */
    private void getOneOSFileList(final int page) {
        // While the token is being refreshed, the same page is retried every 2000 ms and nothing
        // is requested.
        if(mMainActivity.isNeedRefreshToken()){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000);
            return;
        }

        Log.d(TAG, "---------File type: " + mFileType);

        // The session is read again on each call; without a session the method returns without
        // sending a request or dismissing the loading view.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null) {
            return;
        }
        if (mUserSettings == null) {
            mUserSettings = mLoginSession.getUserSettings();
        }
        OneOSListDBAPI listDBAPI = new OneOSListDBAPI(mLoginSession, mFileType);
        listDBAPI.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String requestCode) {
            }

            @Override
            public void onSuccess(String requestCode, OneOSFileType fileType, int total, int pages,
                                  int currentPage, ArrayList<OneOSFile> objs) {
                if (currentPage == 0) {
                    mFileList.clear();
                }
                // An empty or null page leaves mPage and mPages as they were but still refreshes
                // the view, so a cleared page 0 shows the empty layout.
                if (!EmptyUtils.isEmpty(objs)) {
                    mFileList.addAll(objs);
                    mPage = currentPage;
                    mPages = pages;
                }
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String requestCode, int errorNo, String strMsg) {
                // Connection refused or unknown host shows a dialog whose confirm button sends the
                // user to the device screen.
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    // 提示重新连接设备
                    new MiDialog.Builder(mMainActivity)
                            .title(R.string.tips)
                            .content(R.string.connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    mMainActivity.gotoDeviceActivity(false);
                                }
                            })
                            .show();
                } else if (errorNo == -40001) {
                    // token expired: refresh it and retry
                    TokenManage.getInstance().refreshToken();
                    // Retries the same page 2000 ms after asking TokenManage for a new token.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page);
                        }
                    }, 2000);
                } else {
                    String msg = HttpErrorNo.getResultMsg(true, errorNo, strMsg);
                    ToastHelper.showToast(msg);
                }
                // Runs after every failure branch so the loading view and pull animation end even
                // when a retry is pending.
                notifyRefreshComplete(true);
            }
        });

        // Document extensions are sent only for DOC; mDocumentType is empty until a document tab
        // is tapped.
        if (mFileType.equals(OneOSFileType.DOC)) {
            listDBAPI.setDocumentType(mDocumentType);//文件类型
        }
        // 取出用户设置的排序方式
        mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        listDBAPI.setOrder(mOrderType.toString());
        listDBAPI.list(page);
    }

    /**
     * 显示搜索框
     *
     * @param rootView
     */
    private void showSearchLayout(View rootView) {
        RelativeLayout searchLayout = (RelativeLayout) mMainActivity.$(rootView, R.id.layout_search);
        ClearEditText searchEditText = (ClearEditText) mMainActivity.$(rootView, R.id.search_edit);

        if (mFileType.equals(OneOSFileType.ARIADOWNLOAD) || mFileType.equals(OneOSFileType.RECYCLE)) {
            searchLayout.setVisibility(View.GONE);
        } else if (mFileType.equals(OneOSFileType.PICTURE)) {
            searchEditText.setHint(R.string.hint_search_pic);
        } else if (mFileType.equals(OneOSFileType.VIDEO)) {
            searchEditText.setHint(R.string.hint_search_video);
        } else if (mFileType.equals(OneOSFileType.AUDIO)) {
            searchEditText.setHint(R.string.hint_search_audio);
        } else if (mFileType.equals(OneOSFileType.DOC)) {
            searchEditText.setHint(R.string.hint_search_doc);
        }

        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening search hands the current file type to SearchActivity and closes the host
                // activity.
                Intent intent = new Intent(mMainActivity, SearchActivity.class);
                intent.putExtra("mFileType", mFileType);
                startActivity(intent);
                mMainActivity.finish();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void notifyRefreshComplete(boolean isSimpleStyle) {
        mMainActivity.dismissLoading();
        if (mFileType.equals(OneOSFileType.PICTURE) || mFileType.equals(OneOSFileType.VIDEO)) {
            isListShown = false;
        } else {
            isListShown = true;
        }

        switchViewer(isListShown);
        // 列表
        if (isListShown) {
            mListAdapter.notifyDataSetChanged(isSimpleStyle);
            mPullRefreshListView.onRefreshComplete();
            // The saved tap position is restored once and the flag is cleared, so later refreshes
            // keep the user's scroll.
            if (isSelectionLastPosition) {
                mListView.setSelection(mLastClickPosition);
                isSelectionLastPosition = false;
            }

        } else { // 缩略图
            mGridAdapter.notifyDataSetChanged(isSimpleStyle);
            mPullRefreshGridView.onRefreshComplete();
            if (isSelectionLastPosition) {
                mGridView.setSelection(mLastClickPosition);
                isSelectionLastPosition = false;
            }
        }

        // Shows the empty layout whenever mFileList has no items after the update.
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 切换布局方式
     *
     * @param isListShown
     */
    private void switchViewer(boolean isListShown) {
        // 列表
        if (isListShown) {
            mPullRefreshListView.setVisibility(View.VISIBLE);
            mPullRefreshGridView.setVisibility(View.GONE);
        } else {
            mPullRefreshListView.setVisibility(View.GONE);
            mPullRefreshGridView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Waits 350 ms, then calls setRefreshing on whichever view isListShown marks as visible.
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
     * The badge is attached to the title's right button and stays hidden until refreshTransferList
     * finds transfers.
     */
    private void initTransViews(View rootView) {
        ImageButton ibtnTransmission = (ImageButton) mMainActivity.$(rootView, R.id.ibtn_title_right);
        mTransferBadgeView = new BadgeView(getActivity());
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 31, 0);
        mTransferBadgeView.setTargetView(ibtnTransmission);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * the thread for to refresh the transfer UI.
     */
    private void startRefreshUIThread() {
        // Starts a new thread only if none exists or the old one has ended, so repeated resumes do
        // not start a second poller.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * Sets the pause flag; the thread blocks at the top of its next loop until
     * resumeRefreshUIThread is called.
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
     * Sets the stop flag, interrupts the thread and drops the reference so the next start creates
     * a new thread.
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Runs on the handler's thread about every 2000 ms. If the upload list shrank since the last
     * poll, for example from 3 to 1, a finished upload is assumed and the file list is reloaded.
     * The counts are saved for the next comparison and the badge shows their sum.
     */
    private synchronized void refreshTransferList() {
        OneSpaceService mService = MyApplication.getService();
        if (mService != null && mService.getUploadList() != null) {
            // On the first poll uploadCount is 0, so no reload happens until an upload count has
            // been recorded.
            if (uploadCount - mService.getUploadList().size() > 0) {
                refreshFilelist();
            }
            downloadCount = mService.getDownloadList().size();
            uploadCount = mService.getUploadList().size();
            int count = downloadCount + uploadCount;
            if (count > 0) {
                mTransferBadgeView.setText(String.valueOf(count));
                mTransferBadgeView.setVisibility(View.VISIBLE);
            } else {
                mTransferBadgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Skipped in multi-choose mode so a reload does not happen under an active selection; the
     * token check is done here because the no-argument getOneOSFileList does not wait for it.
     */
    private void refreshFilelist() {
        if (!getFileAdapter().isMultiChooseModel()){
            if(mMainActivity.isNeedRefreshToken()){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getOneOSFileList();
                    }
                }, 2000);
            }else {
                getOneOSFileList();
            }
        }
    }

    /**
     * Reloads the current category with list(0, mPage); unlike the paged version, onSuccess does
     * not change mPage or mPages, so the paging position stays where it was.
     */
    private void getOneOSFileList() {

        Log.d(TAG, "---------File type: " + mFileType);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null) {
            return;
        }
        if (mUserSettings == null) {
            mUserSettings = mLoginSession.getUserSettings();
        }
        OneOSListDBAPI listAPI = new OneOSListDBAPI(mLoginSession, mFileType);
        listAPI.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String requestCode) {
            }

            @Override
            public void onSuccess(String requestCode, OneOSFileType fileType, int total,
                                  int pages, int currentPage, ArrayList<OneOSFile> objs) {
                // A response for page 0 clears the list before its items are appended.
                if (currentPage == 0) {
                    mFileList.clear();
                }
                if (!EmptyUtils.isEmpty(objs)) {
                    mFileList.addAll(objs);
                }
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String requestCode, int errorNo, String strMsg) {
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    // 提示重新连接设备
                    new MiDialog.Builder(mMainActivity)
                            .title(R.string.tips)
                            .content(R.string.connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    mMainActivity.gotoDeviceActivity(false);
                                }
                            })
                            .show();
                } else if (errorNo == -40001) {
                    // token expired: refresh it and retry
                    TokenManage.getInstance().refreshToken();
                    // The retry calls this same method again, so the paging position is kept.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList();
                        }
                    }, 2000);
                } else {
                    String msg = HttpErrorNo.getResultMsg(true, errorNo, strMsg);
                    ToastHelper.showToast(msg);
                }
                notifyRefreshComplete(true);
            }
        });

        if (mFileType.equals(OneOSFileType.DOC)) {
            listAPI.setDocumentType(mDocumentType);//文件类型
        }
        // 取出用户设置的排序方式
        mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        listAPI.setOrder(mOrderType.toString());
        listAPI.list(0, mPage);
    }

    /**
     * Set progress Dialog on copy
     *
     * @param total
     * @param count
     * @param progress
     * @param srcPath
     */
    private void updateUI(final int total, final int count, final int progress, final String srcPath) {
        //update UI must in main thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty source path hides the progress layout.
                if (srcPath.isEmpty()) {
                    mProgressLayout.setVisibility(View.GONE);
                } else {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    // Percent from items copied, e.g. 3 of 4 gives 75; a single file not yet
                    // counted (0 of 1) uses the device's own progress value instead.
                    int progressBar = count * 100 / total;
                    if (count == 0 && total == 1) {
                        progressBar = progress;
                    }
                    mProgressBar.setProgress(progressBar);
                    String tips = count + "/" + total;
                    mProgressTxt.setText(String.format(getString(R.string.txt_progress_copy), tips));
                }
            }
        });
    }

    /**
     * Set progress Dialog on copy when verno>=5010201
     *
     * @param size
     * @param total
     * @param progress
     */
    private void updateUI(final int size, final int total, final int progress) {
        //update UI must in main thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exactly 100 hides the layout; any other value shows the bar with that percent
                // and the "size/total" count text.
                if (100 == progress) {
                    mProgressLayout.setVisibility(View.GONE);
                } else {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                    String tips = size + "/" + total;
                    mProgressTxt.setText(String.format(getString(R.string.txt_progress_copy), tips));
                }
            }
        });
    }

    /**
     * Description:refresh UI thread for refresh UI
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // The wait is inside a loop on the pause flag, so the thread sleeps until
                // resumeThread clears the flag and calls notify.
                if (pause) {
                    try {
                        synchronized (this) {
                            while (pause) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // An interrupt from stopThread ends the sleep through the catch below, and the
                    // loop then sees the stop flag and exits.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Must hold the monitor to call notify, which wakes the wait in run.
         */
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
            // The interrupt wakes the thread from sleep or wait, so it does not finish a full 2000
            // ms sleep before it stops.
            interrupt();
        }
    }

    //  for Document manager

    private Button mTypeALLBtn;
    private Button mTypeDOCBtn;
    private Button mTypeXLSBtn;
    private Button mTypePPTBtn;
    private Button mTypePDFBtn;

    /**
     * File extensions sent with DOC list requests; each tab click in onClick replaces its
     * contents.
     */
    private ArrayList mDocumentType = new ArrayList<>();
    /**
     * The tab bar is shown only for DOC. The "all" tab is highlighted at start, but mDocumentType
     * stays empty until a tab is tapped.
     */
    private void initDocTypeview(View rootView) {
        RelativeLayout docTypeLayout = (RelativeLayout) mMainActivity.$(rootView, R.id.layout_doc_type);

        mTypeALLBtn = (Button) mMainActivity.$(rootView, R.id.tab_file_all, CloudDbFragment.this);
        mTypeDOCBtn = (Button) mMainActivity.$(rootView, R.id.tab_file_doc, CloudDbFragment.this);
        mTypeXLSBtn = (Button) mMainActivity.$(rootView, R.id.tab_file_xls, CloudDbFragment.this);
        mTypePPTBtn = (Button) mMainActivity.$(rootView, R.id.tab_file_ppt, CloudDbFragment.this);
        mTypePDFBtn = (Button) mMainActivity.$(rootView, R.id.tab_file_pdf, CloudDbFragment.this);

        initTabView(mTypeALLBtn);

        if (mFileType.equals(OneOSFileType.DOC)) {
            docTypeLayout.setVisibility(View.VISIBLE);
        }else{
            docTypeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab replaces the extension list and highlights itself; "all" also includes txt,
        // which has no tab of its own.
        switch (v.getId()){
            case R.id.tab_file_all:
                mDocumentType.clear();
                mDocumentType.add("txt");
                mDocumentType.add("doc");
                mDocumentType.add("xls");
                mDocumentType.add("pdf");
                mDocumentType.add("ppt");
                initTabView(mTypeALLBtn);
                break;
            case R.id.tab_file_doc:
                mDocumentType.clear();
                mDocumentType.add("doc");
                initTabView(mTypeDOCBtn);
                break;
            case R.id.tab_file_xls:
                mDocumentType.clear();
                mDocumentType.add("xls");
                initTabView(mTypeXLSBtn);
                break;
            case R.id.tab_file_ppt:
                mDocumentType.clear();
                mDocumentType.add("ppt");
                initTabView(mTypePPTBtn);
                break;
            case R.id.tab_file_pdf:
                mDocumentType.clear();
                mDocumentType.add("pdf");
                initTabView(mTypePDFBtn);
                break;
        }
        // Reloads from page 0 after every click, including an id not listed in the switch.
        getOneOSFileList(0);
        Log.d(TAG, "onClick: --------------------------------------------------");
    }

    /**
     * Clears the selected state of all five tabs, then marks the given button, so exactly one tab
     * is highlighted.
     */
    private void initTabView(Button buttonSeleted){
        mTypeALLBtn.setSelected(false);
        mTypeDOCBtn.setSelected(false);
        mTypeXLSBtn.setSelected(false);
        mTypePPTBtn.setSelected(false);
        mTypePDFBtn.setSelected(false);

        buttonSeleted.setSelected(true);
    }


    // for sort Dialog
    /**
     * set sort type
     */
    private void showSortDialog() {
        // Each item stores its FileOrderType name as its use value; the colors given here are
        // replaced by the loop below.
        final ArrayList<ListItemGenerator> items = new ArrayList<>();
        ListItemGenerator nameAsc = new ListItemGenerator(getString(R.string.file_sort_name_asc),
                FileOrderType.NAME_ASC.toString(), R.color.primary, true);
        ListItemGenerator nameDesc = new ListItemGenerator(getString(R.string.file_sort_name_desc),
                FileOrderType.NAME_DESC.toString(), R.color.tab_text, true);
        ListItemGenerator timeAsc = new ListItemGenerator(getString(R.string.file_sort_time_asc),
                FileOrderType.TIME_ASC.toString(), R.color.primary, true);
        ListItemGenerator timeDesc = new ListItemGenerator(getString(R.string.file_sort_time_desc),
                FileOrderType.TIME_DESC.toString(), R.color.primary, true);
        ListItemGenerator sizeAsc = new ListItemGenerator(getString(R.string.file_sort_size_asc),
                FileOrderType.SIZE_ASC.toString(), R.color.primary, true);
        ListItemGenerator sizeDesc = new ListItemGenerator(getString(R.string.file_sort_size_desc),
                FileOrderType.SIZE_DESC.toString(), R.color.tab_text, true);
        items.add(nameAsc);
        items.add(nameDesc);
        items.add(timeAsc);
        items.add(timeDesc);
        items.add(sizeAsc);
        items.add(sizeDesc);
        String mCurOrdnerType = FileOrderType.getType(mUserSettings.getFileOrderType()).toString();
        // The current stored order is shown in the primary color and every other option in the tab
        // text color.
        for (ListItemGenerator listItemGenerator : items) {
            if (mCurOrdnerType.equalsIgnoreCase(listItemGenerator.getUseValue())) {
                listItemGenerator.setTextColor(R.color.primary);
            } else {
                listItemGenerator.setTextColor(R.color.tab_text);
            }
        }
        new MiDialog.Builder(mMainActivity)
                .title(R.string.txt_file_sort_setting)
                .itemsGravity(DialogGravity.CENTER)
                .itemsTextSize(R.dimen.text_size_sm)
                .itemsCuston(items)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int position, CharSequence text) {
                        // Turns the chosen name back into the enum, saves its int code in the user
                        // settings, the session and the database, then reloads from page 0 with
                        // the new order.
                        String mChoose = items.get(position).getUseValue();
                        mOrderType = FileOrderType.valueOf(mChoose);
                        mUserSettings.setFileOrderType(FileOrderType.getTypeInter(mOrderType));
                        LoginManage.getInstance().getLoginSession().setUserSettings(mUserSettings);
                        UserSettingDao.update(mUserSettings);
                        dialog.dismiss();
                        getOneOSFileList(0);
                    }
                })
                .neutral(R.string.cancel)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
