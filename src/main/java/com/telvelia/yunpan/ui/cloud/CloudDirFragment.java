/*
 * Browses one folder tree on the device for the file type given to setFileType and shows its
 * entries in a pull-to-refresh list or grid, picked from the user's viewer setting. A refresh
 * calls getOneOSFileList, whose listener fills mFileList and then calls notifyRefreshComplete;
 * that method shows the matching view, updates its adapter and shows or hides the empty layout. A
 * tap moves curPath into a folder or opens a file, and a long press starts multi-select, where
 * mSelectedList is shared by both adapters and by the parent fragment's select and manage bars.
 * While the fragment is resumed, a background thread posts a message about every two seconds so
 * the handler can update the transfer badge, and copy events from the service drive a progress
 * bar. Back walks curPath up until it reaches the root for the file type.
 */
package com.telvelia.yunpan.ui.cloud;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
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
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.telvelia.yunpan.model.FileViewerType;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileBaseAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileGridAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileListAdapter;
import com.telvelia.yunpan.model.oneos.api.OneOSListDirAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSUsbAPI;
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

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * curPath holds the folder on screen and mRootPath the folder it started from. The list adapter
 * and the grid adapter are built on the same mFileList and mSelectedList, so switching viewers
 * keeps both the entries and the selection.
 */
public class CloudDirFragment extends BaseCloudFragment {
    private static final String TAG = CloudDirFragment.class.getSimpleName();
    private CloudActivity mMainActivity;
    private RelativeLayout mProgressLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressTxt;
    /**
     * Cleared together with mFileList after each successful listing.
     */
    private ArrayList<OneOSFile> mCurFileList = new ArrayList<OneOSFile>();
    /**
     * Starting path passed to setFileType. For the ALL type, back navigation stops when curPath
     * equals it.
     */
    private String mRootPath;
    private EmptyLayout mEmptyLayout;
    private RelativeLayout searchLayout;
    private TitleBackLayout mTitleLayout;

    private RelativeLayout mTopLayout;
    private ImageButton mSortBtn;

    private GridView mGridView;
    private ListView mListView;
    private PullToRefreshGridView mPullRefreshGridView;
    private PullToRefreshListView mPullRefreshListView;
    private OneOSFileListAdapter mListAdapter;
    private OneOSFileGridAdapter mGridAdapter;

    /**
     * Handles a tap in either view. In multi-select it toggles the tapped entry in mSelectedList;
     * otherwise it enters a folder or opens a file.
     */
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent instanceof ListView) {
                // For example, the row at list position 3 is mFileList index 2. Grid positions
                // need no such shift.
                position -= 1; // account for the header
            }
            // Stored so that notifyRefreshComplete can scroll back to this entry when
            // isSelectionLastPosition is set.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            OneOSFileBaseAdapter fileAdapter = getFileAdapter();
            if (fileAdapter.isMultiChooseModel()) {
                CheckBox cb = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                // The checkbox is read before it is toggled, so checked means the file is already
                // selected and is removed, and unchecked means it is added.
                if (cb.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cb.toggle();
                fileAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                OneOSFile file = mFileList.get(position);
                if (file.isDirectory()) {
                    // Entering a folder only changes curPath and the title. autoPullToRefresh then
                    // starts the view's refresh, and the refresh listeners from initAdapter reload
                    // curPath.
                    curPath = file.getPath();
                    updateTitle(file.getName());
                    autoPullToRefresh();
                } else {
                    // Makes the next reload scroll back to the opened file's position.
                    isSelectionLastPosition = true;
                    FileUtils.openOneOSFile(mLoginSession, mMainActivity, position, mFileList, mFileType);
                }
            }
        }
    };

    /**
     * A long press starts multi-select with the pressed entry as the first selection. If
     * multi-select is already on, it toggles the entry just as a tap does. Returning true consumes
     * the press, so no click follows it.
     */
    private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent instanceof ListView) {
                position -= 1; // account for the header
            }

            OneOSFileBaseAdapter fileAdapter = getFileAdapter();
            if (!fileAdapter.isMultiChooseModel()) {
                // setMultiModel adds the entry at this position to mSelectedList. The panel update
                // that follows then counts it.
                setMultiModel(true, position);
                updateSelectAndManagePanel(false);
            } else {
                CheckBox cb = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (cb.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cb.toggle();
                fileAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            }
            return true;
        }
    };

    /**
     * Select-all and dismiss events come from the parent's select bar. Select-all goes through
     * whichever adapter is showing, and dismiss leaves multi-select.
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
            // When leaving multi-select the position argument is not read, so 0 is only a
            // placeholder.
            setMultiModel(false, 0);
        }
    };

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onDismiss() {

        }
        @Override
        public void onClick(View view, ArrayList<?> fileList, final FileManageAction action) {
            // With an empty selection the user only sees a hint, and no manage operation is
            // created.
            if (EmptyUtils.isEmpty(fileList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                isSelectionLastPosition = true;
                // After every action except ATTR the callback refreshes the listing. For
                // CLEAN_RECYCLE it first sets curPath to /.recycle/ and gives the screen the
                // recycle title.
                OneOSFileManage manage = new OneOSFileManage(mMainActivity, mLoginSession, mGridView, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isRefresh, String successMsg) {
                        Log.d(TAG, "onComplete: cmd = " + isRefresh);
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
                // MORE and BACK only redraw the manage bar, with isShowSelectMenu set to true or
                // false. Every other action is handed to OneOSFileManage with the file list from
                // the bar.
                if (action.equals(FileManageAction.MORE)) {
                    Log.d(TAG, "Manage More======");
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    manage.manage(mFileType, action, (ArrayList <OneOSFile>)fileList);
                }
            }
        }
    };
    /**
     * Size of the upload queue at the previous refreshTransferList call. If the queue gets
     * smaller, the folder is reloaded.
     */
    private int uploadCount = 0;
    /**
     * Added to uploadCount to give the number on the transfer badge.
     */
    private int downloadCount = 0;
    private OneSpaceService oneSpaceService;
    private static final int MSG_REFRESH_UI = 10;
    /**
     * Null when no polling thread exists. startRefreshUIThread creates one, and
     * stopRefreshUIThread stops it and clears this field.
     */
    private UIThread mThread = null;
    /**
     * Bound to the looper of the thread that constructs the fragment, so refreshTransferList runs
     * there and not on UIThread, which sends the messages.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Only messages on the "file" channel for the logged-in user get past the first check, and
     * among those only "copy" actions change the UI. A missing key throws JSONException; it is
     * printed and the message is dropped.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject msgObject) {
            try {
                String channel = msgObject.getString("channel");
                String user = msgObject.getString("user");
                String username = mLoginSession.getUserInfo().getName();
                Log.d(TAG, "Receive channel: " + channel);
                if (!channel.toString().equals("file") || !user.equals(username)) {
                    return;
                }

                String action = msgObject.getString("action");

                Log.d(TAG, "onEventMsg: action = " + action);
                if (action.equals("copy")) {
                    JSONObject content = msgObject.getJSONObject("content");
                    // Devices whose version number is below 5010201 send a progress value and a
                    // source path. Newer ones send a byte size and length, and the percentage is
                    // computed from those.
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
                        // Example: a length of 250 out of a size of 1000 gives 250*100/1000 = 25.
                        // The multiplication is done in long before the division, and a size of 0
                        // gives 0.
                        int progress = size > 0 ? (int) ((length * 100) / size) : 0;
                        Log.e(TAG, "onEventMsg: size is " + size);
                        Log.e(TAG, "onEventMsg: length is " + length);
                        Log.e(TAG, "onEventMsg: progress is " + progress);
                        int state = content.getInt("state");
                        // State 1 forces the value to 100, and the three-argument updateUI hides
                        // the progress bar at 100.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "On Create View");
        View view = inflater.inflate(R.layout.fragment_nav_cloud_dir, container, false);
        initLoginSession();
        mMainActivity = (CloudActivity) getActivity();
        oneSpaceService = MyApplication.getService();
        mParentFragment = (BaseNavFileFragment) this.getParentFragment();
        initView(view);
        initTransViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.showLoading(R.string.loading, true);
        getOneOSFileList(curPath);
        startRefreshUIThread();
        if (oneSpaceService != null)
            oneSpaceService.addOnEventMsgListener(eventMsgListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops multi-select, which also hides the parent's select and manage
        // bars.
        setMultiModel(false, 0);
        stopRefreshUIThread();
        if (oneSpaceService != null)
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
        if (oneSpaceService != null)
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
    }

    // init all views
    private void initView(View view) {
        searchLayout = mMainActivity.$(view, R.id.layout_search);
        initTitleLayout(view);
        initEmptyLayout(view);
        initAdapter(view);

        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);

        showSearchLayout(view);

        // Stays hidden until a copy event arrives through updateUI.
        mProgressLayout = mMainActivity.$(view, R.id.layout_progress, View.GONE);
        mProgressBar = mMainActivity.$(view, R.id.progress_copy);
        mProgressTxt = mMainActivity.$(view, R.id.tv_progress);

        // For USB, the top bar gets the unmount icon and label. notifyRefreshComplete shows the
        // bar only at /sata/usbdisk/ when files are present, and tapping the bar asks whether to
        // unmount.
        if (mFileType == OneOSFileType.USB) {
            ImageView imageView = mMainActivity.$(view, R.id.iv_icon);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_umount));
            TextView usbText = mMainActivity.$(view, R.id.txt_name);
            usbText.setText(R.string.uninstall);
        }
        mTopLayout = mMainActivity.$(view, R.id.layout_aria_task, View.GONE);
        mTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUmountView();
            }
        });
        mSortBtn = mMainActivity.$(view, R.id.ibtn_sort, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });
    }

    /**
     * Back climbs one folder and closes the activity only when tryBackToParentDir reports the
     * root. The left text closes the activity at any depth.
     */
    private void initTitleLayout(View view) {
        mTitleLayout = mMainActivity.$(view, R.id.cloud_title);

        mTitleLayout.setRightButton(R.drawable.nav_transmission_black);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tryBackToParentDir()) mMainActivity.finish();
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

        // For download tasks the transfer button is hidden and a text label shows instead. The
        // click listener below is attached in every case.
        if (mFileType.equals(OneOSFileType.ARIADOWNLOAD)) {
            mTitleLayout.setRightButtonVisible(View.GONE);
            mTitleLayout.setRightTxt(R.string.title_aria_download);
            mTitleLayout.setLeftTextVisible(true);
        }

        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mMainActivity, TransferActivity.class);
                mMainActivity.startActivity(intent);
            }
        });
    }

    /**
     * Chooses the empty-state picture and text for each file type, starting from the generic file
     * ones. RECYCLE changes only the picture, and both RECYCLE and USB also hide the search field.
     */
    private void initEmptyLayout(View view) {
        mEmptyLayout = mMainActivity.$(view, R.id.layout_empty, View.GONE);
        int emptyImage = R.drawable.pic_file_empty;
        int emptyText = R.string.txt_empty_filelist;
        if (mFileType.equals(OneOSFileType.PRIVATE) ||
                mFileType.equals(OneOSFileType.PUBLIC)) {
            emptyImage = R.drawable.pic_file_empty;
            emptyText = R.string.txt_empty_filelist;
        } else if (mFileType.equals(OneOSFileType.PICTURE)) {
            emptyImage = R.drawable.pic_picture_empty;
            emptyText = R.string.txt_empty_pic;
        } else if (mFileType.equals(OneOSFileType.VIDEO)) {
            emptyImage = R.drawable.pic_video_empty;
            emptyText = R.string.txt_empty_video;
        } else if (mFileType.equals(OneOSFileType.AUDIO)) {
            emptyImage = R.drawable.pic_music_empty;
            emptyText = R.string.txt_empty_audio;
        } else if (mFileType.equals(OneOSFileType.DOC)) {
            emptyImage = R.drawable.pic_document_empty;
            emptyText = R.string.txt_empty_doc;
        } else if (mFileType.equals(OneOSFileType.ARIADOWNLOAD)) {
            emptyImage = R.drawable.pic_cloud_download_empty;
            emptyText = R.string.txt_empty_aria_filelist;
        } else if (mFileType.equals(OneOSFileType.RECYCLE)) {
            emptyImage = R.drawable.pic_trash_empty;
            searchLayout.setVisibility(View.GONE);
        }else if (mFileType.equals(OneOSFileType.USB)) {
            searchLayout.setVisibility(View.GONE);
        }

        mEmptyLayout.setEmptyImage(emptyImage);
        mEmptyLayout.setEmptyContent(emptyText);
    }

    /**
     * Both viewers are built on the same lists and listeners. notifyRefreshComplete decides which
     * one is visible.
     */
    private void initAdapter(View view) {
        // filelist
        mPullRefreshListView = mMainActivity.$(view, R.id.listview_filelist);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Pulling down, or a refresh started by autoPullToRefresh, leaves multi-select and
                // reloads curPath.
                setMultiModel(false, 0);
                getOneOSFileList(curPath);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Pull-up loads nothing. After 200 ms it leaves multi-select, shows the all-loaded
                // tip and stops the refresh animation.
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
        // Only the list adapter gets this listener. The clicked view's tag is used as the entry's
        // position, which setMultiModel takes for the first selection after a short vibration.
        mListAdapter = new OneOSFileListAdapter(getContext(), mFileList,
                mSelectedList, new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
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

        // filepic
        mPullRefreshGridView = mMainActivity.$(view, R.id.gridview_filelist);
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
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
        // The grid adapter is built without the multi-choose listener, so in grid view
        // multi-select starts only by long press.
        mGridAdapter = new OneOSFileGridAdapter(getContext(), mFileList,
                mSelectedList, mLoginSession);
        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridView.setAdapter(mGridAdapter);
    }

    private void switchViewer(boolean isList) {
        if (isList) {
            mPullRefreshGridView.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
        } else {
            mPullRefreshListView.setVisibility(View.GONE);
            mPullRefreshGridView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setFileType(OneOSFileType type, String curPath) {
        mFileType = type;
        this.curPath = curPath;
        mRootPath = curPath;
    }

    /**
     * Drops one trailing separator and then cuts just after the last separator left. Example:
     * '/a/b/' becomes '/a/b' and then '/a/'; 'public/x/' gives 'public/'. If no separator remains,
     * lastIndexOf returns -1 and the result is empty.
     */
    private String getParentPath(String curPath) {
        if (curPath.endsWith(File.separator)) {
            curPath = curPath.substring(0, curPath.length() - 1);
        }
        return curPath.substring(0, curPath.lastIndexOf(File.separator) + 1);
    }

    /**
     * Known root folders get fixed titles. Any other folder is titled with its last segment:
     * '/a/b/' splits to ['', 'a', 'b'] and gives 'b'. isSelectionLastPosition makes the coming
     * reload scroll to mLastClickPosition.
     */
    private void backToParentDir(String curPath) {
        String parent = getParentPath(curPath);
        Log.d(TAG, "----Parent Path: " + parent + "------");
        isSelectionLastPosition = true;

        this.curPath = parent;
        String title = "";
        if (this.curPath.equals("/")) {
            title = getResources().getString(R.string.item_type_myFile);
        } else if (this.curPath.equals("public/")) {
            title = getResources().getString(R.string.item_type_public);
        } else if (this.curPath.equals("/.recycle/") ||
                this.curPath.equals("public/.recycle/")
                || this.curPath.equals("/sata/download/.recycle/")) {
            title = getResources().getString(R.string.item_type_recycle);
        } else if (this.curPath.equals("/sata/download/complete/")) {
            title = getResources().getString(R.string.item_type_aria2);
        } else if (this.curPath.equalsIgnoreCase("/sata/usbdisk/")) {
            title = getResources().getString(R.string.item_tool_usb);
        } else {
            String [] list = this.curPath.split("/");
            title = list[list.length - 1];
        }
        mTitleLayout.setTitle(title);
        autoPullToRefresh();
    }

    /**
     * Returns true after moving up one level and false at the root for the file type; callers
     * treat false as leaving the screen. The roots are '/' for PRIVATE, 'public/' for PUBLIC, any
     * of three recycle folders for RECYCLE, mRootPath for ALL, the completed-download folder and
     * the USB folder. Any type not tested here, such as PICTURE, gets false.
     */
    private boolean tryBackToParentDir() {
        Log.d(TAG, "=====Current Path: " + curPath + "========");
        if (mFileType == OneOSFileType.PRIVATE
                && !curPath.equals("/")) {
            backToParentDir(curPath);
            return true;
        } else if (mFileType == OneOSFileType.PUBLIC
                && !curPath.equals("public/")) {
            backToParentDir(curPath);
            return true;
        } else if (mFileType == OneOSFileType.RECYCLE) {
            Log.d(TAG, "tryBackToParentDir: parent == " + curPath);
            if (!curPath.equals("/.recycle/") &&
                    !curPath.equals("public/.recycle/")
                    && !curPath.equals("/sata/download/.recycle/")) {
                backToParentDir(curPath);
                return true;
            }
        } else if (mFileType == OneOSFileType.ARIADOWNLOAD
                && !curPath.equals("/sata/download/complete/")) {
            backToParentDir(curPath);
            return true;
        } else if (mFileType == OneOSFileType.ALL
                && !curPath.equals(mRootPath)) {
            backToParentDir(curPath);
            return true;
        } else if (mFileType == OneOSFileType.USB
                && !curPath.equals("/sata/usbdisk/")) {
            backToParentDir(curPath);
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        if (getFileAdapter().isMultiChooseModel()) {
            showSelectAndOperatePanel(false);
            return true;
        } else {
            return tryBackToParentDir();
        }
    }

    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        return isListShown ? mListAdapter : mGridAdapter;
    }

    /**
     * Waits 350 ms and then starts the refresh animation on the visible view. The refresh
     * listeners set in initAdapter reload curPath in response.
     */
    public void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isListShown)
                    mPullRefreshListView.setRefreshing();
                else
                    mPullRefreshGridView.setRefreshing();
            }
        }, 350);
    }

    /**
     * Runs after every listing attempt, whether it succeeded, failed or was skipped. It stops the
     * loading dialog and the refresh animation and redraws the adapter.
     */
    private void notifyRefreshComplete(boolean isDataChanged) {
        // At the USB root the floating button is hidden, and the unmount bar shows only when files
        // exist; with no files the empty text changes to the USB message. In every other folder
        // the floating button is shown.
        if (!EmptyUtils.isEmpty(curPath) && curPath.equals("/sata/usbdisk/")) {
            mMainActivity.showFabButton(false);
            if (EmptyUtils.isEmpty(mFileList)) {
                mTopLayout.setVisibility(View.GONE);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_usb);
            } else {
                mTopLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mMainActivity.showFabButton(true);
        }

        mMainActivity.dismissLoading();
        // Without user settings the viewer type is unknown. Only the grid's refresh animation is
        // stopped, and the adapters and the empty layout are left as they were.
        if (mUserSettings == null) {
            mPullRefreshGridView.onRefreshComplete();
            return;
        }

        // The viewer is read from the settings on every refresh, so a change to the setting
        // applies on the next reload.
        isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());
        switchViewer(isListShown);

        if (isListShown) {
            mListAdapter.notifyDataSetChanged(isDataChanged);
            mPullRefreshListView.onRefreshComplete();
            // Scrolls back once to the last tapped position and then clears the flag, so later
            // reloads keep the scroll position.
            if (isSelectionLastPosition) {
                mListView.setSelection(mLastClickPosition);
                isSelectionLastPosition = false;
            }
        } else {
            mGridAdapter.notifyDataSetChanged(isDataChanged);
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

    private void showSelectAndOperatePanel(boolean isShow) {
        mParentFragment.showSelectBar(isShow);
        mParentFragment.showManageBar(isShow);
    }

    /**
     * Gives the select bar the total and selected counts, for example 10 and 3, and gives the
     * manage bar the selection. The flag is passed on as isShowSelectMenu.
     */
    private void updateSelectAndManagePanel(boolean isShowSelectMenu) {
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(),
                mFileSelectListener);
        mParentFragment.updateManageBar(mFileType, mSelectedList, isShowSelectMenu,
                mFileManageListener);
    }

    /**
     * Returns false without changing anything if the adapter is already in the requested mode, or
     * if curPath is the USB root, so multi-select cannot be entered there. Both adapters are
     * switched together, so the mode stays the same across viewers. When entering, the panels are
     * updated before the first entry is added, which is why callers call
     * updateSelectAndManagePanel again afterwards.
     */
    private boolean setMultiModel(boolean isMulti, int position) {
        if (getFileAdapter().isMultiChooseModel() == isMulti) return false;
        if (curPath.equalsIgnoreCase("/sata/usbdisk/")) {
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
            return true;
        }
    }

    public void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    /**
     * While the activity needs a new token, the call is put off and retried every 2 s with the
     * same path until no refresh is needed.
     */
    private void getOneOSFileList(final String path) {
        if (mMainActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(path);
                }
            }, 2000);
            return;
        }
        // Only folder-based types are listed. For any other type the loading dialog is dismissed
        // and nothing is requested.
        if (mFileType == OneOSFileType.ALL ||
                mFileType == OneOSFileType.PRIVATE ||
                mFileType == OneOSFileType.PUBLIC ||
                mFileType == OneOSFileType.RECYCLE ||
                mFileType == OneOSFileType.ARIADOWNLOAD
                || mFileType == OneOSFileType.USB) {

            // An empty path sends no request. After 350 ms the refresh is completed with the
            // current list.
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

            // The session is read again on every call, but the settings are taken from it only
            // while mUserSettings is null.
            mLoginSession = LoginManage.getInstance().getLoginSession();
            if (mUserSettings == null) {
                mUserSettings = mLoginSession.getUserSettings();
            }

            OneOSListDirAPI api;
            ArrayList<String> paths = new ArrayList<>();
            // A request for any of the three recycle folders lists all three together, so the
            // recycle screen shows them merged.
            if (path.equals("/.recycle/") ||
                    path.equals("public/.recycle/")
                    || path.equals("/sata/download/.recycle/")) {
                paths.add("/.recycle/");
                paths.add("public/.recycle/");
                paths.add("/sata/download/.recycle/");
                api = new OneOSListDirAPI(mLoginSession, paths);
            } else {
                api = new OneOSListDirAPI(mLoginSession, path);
            }
            api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                @Override
                public void onStart(String requestId) {
                }
                @Override
                public void onSuccess(String requestId, String curPaths, ArrayList<OneOSFile> fileList) {
                    Log.d(TAG, "onSuccess: onSuccess: curPath is =============================== " + curPaths);
                    // For recycle requests curPath keeps the folder that was asked for; otherwise
                    // it takes the path reported in the reply.
                    if (!(path.equals("/.recycle/") || path.equals("public/.recycle/") || path.equals("/sata/download/.recycle/"))) {
                        curPath = curPaths;
                    }
                    // The list is replaced rather than appended to, and a null or empty reply
                    // leaves it empty.
                    mFileList.clear();
                    mCurFileList.clear();
                    if (!EmptyUtils.isEmpty(fileList))
                        mFileList.addAll(fileList);

                    notifyRefreshComplete(true);
                }
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                public void onFailure(String requestId, int errorNo, String strMsg) {
                    // A refused connection or an unknown host shows a dialog that leads to the
                    // device screen, unless the activity is already destroyed.
                    // Activity.isDestroyed needs API 17, which is what the annotation marks.
                    if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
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
                    } else if (errorNo == -40001) {
                        // For error code -40001 the token is refreshed and the same path is asked
                        // for again 2 s later.
                        TokenManage tokenManage = TokenManage.getInstance();
                        tokenManage.refreshToken();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneOSFileList(path);
                            }
                        }, 2000);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, strMsg));
                    }
                    // The refresh is completed after every failure, so the loading dialog and the
                    // animations stop even when a retry is pending.
                    notifyRefreshComplete(true);
                }
            });

            // The order saved in the user settings goes to the request as the FileOrderType name.
            mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
            api.setOrder(mOrderType.toString());
            api.list();
        } else {
            mMainActivity.dismissLoading();
        }
    }

    /**
     * Tapping the search field opens SearchActivity with the file type in the extra "mFileType".
     * PRIVATE and PUBLIC get their own hint text.
     */
    private void showSearchLayout(View view) {
        ClearEditText search = mMainActivity.$(view, R.id.search_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " go to search view ");
                Intent intent = new Intent(mMainActivity, SearchActivity.class);
                intent.putExtra("mFileType", mFileType);
                startActivity(intent);
            }
        });
        if (mFileType.equals(OneOSFileType.PRIVATE)) {
            search.setHint(R.string.hint_search_private);
        } else if (mFileType.equals(OneOSFileType.PUBLIC)) {
            search.setHint(R.string.hint_search_public);
        }
    }

    private BadgeView mTransferBadgeView;

    /**
     * The badge is attached to the title's right button and starts hidden. refreshTransferList
     * sets its number and shows it.
     */
    private void initTransViews(View view) {
        ImageButton mTransferBtn = mMainActivity.$(view, R.id.ibtn_title_right);
        mTransferBadgeView = new BadgeView(getActivity());
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 31, 0);
        mTransferBadgeView.setTargetView(mTransferBtn);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * A new thread is created only when none exists or the previous one has ended, so resuming
     * twice does not start a second poller.
     */
    private void startRefreshUIThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * Used around the USB-offline dialog, so polling stops while that dialog is open.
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
     * mThread is cleared because a finished Thread cannot be started again; the next onResume then
     * creates a new one.
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Sends MSG_REFRESH_UI and sleeps 2 s, repeating until stopped. While paused it waits on its
     * own monitor until resumeThread clears the flag and calls notify.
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
                    // stopThread's interrupt cuts this sleep short, and the catch below logs it.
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
                this.notify();
            }
        }

        public void pauseThread() {
            // Takes effect at the top of the next pass of the loop; a message that has already
            // been sent is still handled.
            this.pause = true;
        }
        public void stopThread() {
            // The interrupt wakes a sleeping or waiting thread so the stop flag is seen without
            // waiting out the 2 s.
            this.stop = true;
            this.interrupt();
        }
    }

    /**
     * Runs on the handler's thread at each poll, and returns early with no service, no upload list
     * or no curPath. If the upload queue has shrunk since the last poll, for example from 3 to 1,
     * the folder is reloaded. The badge shows uploads plus downloads and is hidden at 0.
     */
    private synchronized void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        if (service == null || service.getUploadList() == null || EmptyUtils.isEmpty(curPath)) {
            return;
        }

        if (uploadCount - service.getUploadList().size() > 0) {
            refreshFilelist();
        }
        downloadCount = service.getDownloadList().size();
        uploadCount = service.getUploadList().size();

        int unCompleteTransferCount = uploadCount + downloadCount;
        if (unCompleteTransferCount > 0) {
            mTransferBadgeView.setText(String.valueOf(unCompleteTransferCount));
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    private synchronized void refreshFilelist() {
            // Reloading is skipped during multi-select, so the list that the selection refers to
            // stays in place.
            if (!this.getFileAdapter().isMultiChooseModel())
                getOneOSFileList(curPath);
    }

    /**
     * Checks whether the drive folder is still there when curPath starts with public/USBDISK,
     * compared without case.
     */
    private void refreshUsbStatus() {
        if ((curPath != null) && curPath.toLowerCase().startsWith("public/USBDISK".toLowerCase())) {
            getUsbList();
        }
    }

    /**
     * Lists 'public/' and stops if any folder name starts with usbName. Otherwise it pauses
     * polling and shows an offline dialog whose confirm button moves to 'public/', reloads it,
     * sets the title and resumes polling. Failures are ignored.
     */
    private void getUsbList() {
        mLoginSession = LoginManage.getInstance().getLoginSession();
        OneOSListDirAPI listUsbAPI = new OneOSListDirAPI(mLoginSession, "public/");
        listUsbAPI.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String requestId) {

            }

            @Override
            public void onSuccess(String requestId, String dirPath, ArrayList<OneOSFile> fileList) {
                String usbName = "U盘";
                for (OneOSFile file : fileList) {
                    if (file.isDirectory() && file.getName().startsWith(usbName)) {
                        return;
                    }
                }
                pauseRefreshUIThread();
                new MiDialog.Builder(mMainActivity)
                        .title(R.string.tips)
                        .content(R.string.tips_usb_offline)
                        .neutral(R.string.confirm)
                        .onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                curPath = "public/";
                                getOneOSFileList(curPath);
                                updateTitle(getResources().getString(R.string.item_type_public));
                                dialog.dismiss();
                                resumeRefreshUIThread();
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(String requestId, int errorNo, String strMsg) {

            }
        });
        listUsbAPI.list();
    }

    /**
     * Used for older devices, and posted with runOnUiThread so that view changes happen on the
     * main thread. An empty source path hides the bar. Otherwise the bar shows count*100/total,
     * for example 3 of 4 gives 75. With count 0 and total 1 the device's progress value is used
     * instead, since 0*100/1 would stay at 0.
     */
    private void updateUI(final int count, final int total, final int progress, final String srcpath) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (srcpath.isEmpty()) {
                    mProgressLayout.setVisibility(View.GONE);
                } else  {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    int value = count * 100 / total;
                    if (count == 0 && total == 1) value = progress;
                    mProgressBar.setProgress(value);
                    String format = count + "/" + total;
                    mProgressTxt.setText(String.format(getString(R.string.txt_progress_copy), format));
                }
            }
        });
    }

    /**
     * Used for newer devices. A progress of exactly 100 hides the bar; any other value is set on
     * the bar directly, with count/total text such as "3/4".
     */
    private void updateUI(final int count, final int total, final int progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (100 == progress) {
                    mProgressLayout.setVisibility(View.GONE);
                } else  {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                    String format = count + "/" + total;
                    mProgressTxt.setText(String.format(getString(R.string.txt_progress_copy), format));
                }
            }
        });
    }

    /**
     * Confirming unmounts the USB drive; cancelling only closes the dialog.
     */
    private void showUmountView() {
        new MiDialog.Builder(mMainActivity).title(R.string.tip_usb_umount_info)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        umountUsb();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * On success the loading dialog is dismissed, a success toast is shown and the activity
     * closes. On failure only a toast is shown and the screen stays open.
     */
    private void umountUsb() {
        mLoginSession = LoginManage.getInstance().getLoginSession();
        OneOSUsbAPI api = new OneOSUsbAPI(mLoginSession);
        api.setListener(new OneOSUsbAPI.OnUsbListener() {
            @Override
            public void onStart(String requestId) {
            }

            @Override
            public void onSuccess(String requestId) {
                mMainActivity.dismissLoading();
                ToastHelper.showToast(R.string.tip_usb_umount_success);
                mMainActivity.finish();
            }

            @Override
            public void onFailure(String requestId, int errorNo, String strMsg) {
                ToastHelper.showToast(R.string.tip_usb_umount_failed);
            }
        });
        api.action();
    }

    /**
     * Builds six order options whose use value is the FileOrderType name. The colours passed here
     * are replaced below, so only the current order is highlighted.
     */
    private void showSortDialog() {
        final ArrayList<ListItemGenerator> items = new ArrayList<>();
        ListItemGenerator nameAsc = new ListItemGenerator(getString(R.string.file_sort_name_asc),
                FileOrderType.NAME_ASC.toString(),
                R.color.primary, true);
        ListItemGenerator nameDesc = new ListItemGenerator(getString(R.string.file_sort_name_desc),
                FileOrderType.NAME_DESC.toString(),
                R.color.tab_text, true);
        ListItemGenerator timeAsc = new ListItemGenerator(getString(R.string.file_sort_time_asc),
                FileOrderType.TIME_ASC.toString(),
                R.color.primary, true);
        ListItemGenerator timeDesc = new ListItemGenerator(getString(R.string.file_sort_time_desc),
                FileOrderType.TIME_DESC.toString(),
                R.color.primary, true);
        ListItemGenerator sizeAsc = new ListItemGenerator(getString(R.string.file_sort_size_asc),
                FileOrderType.SIZE_ASC.toString(),
                R.color.primary, true);
        ListItemGenerator sizeDesc = new ListItemGenerator(getString(R.string.file_sort_size_desc),
                FileOrderType.SIZE_DESC.toString(),
                R.color.tab_text, true);
        items.add(nameAsc);
        items.add(nameDesc);
        items.add(timeAsc);
        items.add(timeDesc);
        items.add(sizeAsc);
        items.add(sizeDesc);

        // The saved order is compared with each option's use value without case. A match gets the
        // primary colour and every other option the tab text colour.
        String orderString = FileOrderType.getType(mUserSettings.getFileOrderType()).toString();
        for (ListItemGenerator item : items) {
            if (orderString.equalsIgnoreCase(item.getUseValue())) {
                item.setTextColor(R.color.primary);
            } else {
                item.setTextColor(R.color.tab_text);
            }
        }

        new MiDialog.Builder(mMainActivity).title(R.string.txt_file_sort_setting)
                .itemsGravity(DialogGravity.CENTER)
                .itemsTextSize(R.dimen.text_size_sm)
                .itemsCuston(items)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int position, CharSequence text) {
                        // valueOf needs the exact enum name, which is what the use values were
                        // built from. The choice is stored in the session and in the database
                        // before the folder is reloaded with the new order.
                        String orderString = items.get(position).getUseValue();
                        mOrderType = FileOrderType.valueOf(orderString);
                        mUserSettings.setFileOrderType(FileOrderType.getTypeInter(mOrderType));
                        LoginManage.getInstance().getLoginSession().setUserSettings(mUserSettings);
                        UserSettingDao.update(mUserSettings);
                        dialog.dismiss();
                        getOneOSFileList(curPath);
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
