/*
 * Lets the user browse a Baidu cloud file listing page by page, select entries, and queue them for
 * download to the device. Listings come from getDBFileList, which fills mFileList (all entries)
 * and mCanSelectList (non-folders only). Selection is tracked in two places: mSelectedList here
 * and the adapter's mPositionSelectedList, with the counts sent to the select panel. The upload
 * button sends mSelectedList to one of two download calls, chosen by the enableFolder flag read
 * from the launching intent; the target path comes from a device folder tree popup.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.RecyclerViewAdapter.BaiduFileListAdapter;
import com.telvelia.yunpan.model.baidu.AddTaskBean;
import com.telvelia.yunpan.model.baidu.BaiduFileInfo;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDAddTaskAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDDownloadAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDFileListAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.ServerFileTreeView;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.io.File;
import java.util.ArrayList;

public class DownloadToDeviceActivity extends BaseActivity implements
        BaseHeaderView.OnRefreshListener,
        BaseFooterView.OnLoadListener,
        View.OnClickListener {

    private static final String TAG = "DownloadToDevice";

    private TitleBackLayout mTitleLayout;

    private EmptyLayout mEmptyLayout;

    private RecyclerView mRecyclerView;
    private BaiduFileListAdapter mAdapter;
    /**
     * Every entry loaded so far for mCurPath, across all pages; it is the same list object handed
     * to the adapter.
     */
    private ArrayList<BaiduFileInfo> mFileList = new ArrayList<>();

    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;

    private FileSelectPanel mSelectPanel;
    /**
     * True while the top select panel is shown; it changes what a tap does and what the back key
     * does.
     */
    private boolean isSelectView = false;
    /**
     * Path and page of the last listing that loaded successfully; onSuccess sets both, and
     * backToParentDir also sets mCurPath before its request returns.
     */
    private String mCurPath = "/";
    private int mCurPage = 0;
    private ArrayList<BaiduFileInfo> mSelectedList = new ArrayList<>();

    /**
     * Raw device target folder as returned by the folder tree, "/" by default; the button shows a
     * relabelled copy of it.
     */
    private String uploadPath = "/";
    private LoginSession mLoginsession;
    private Button mUploadPathBtn;

    private ArrayList<BaiduFileInfo> mCanSelectList = new ArrayList<>();  //可选择的文件（文件夹除外）

    private BaiduInfo mBaiduInfo;
    /**
     * Read from the intent extra "enableFolder", false when absent; when true, folders can be
     * selected and the upload button calls downloadByDevice instead of downloadToOneOS.
     */
    private boolean enableFolder = false;

    @Override
    public void onRefresh(final BaseHeaderView view) {
        // Reloads page 0 of the current path after a 300 ms delay; page 0 makes onSuccess clear
        // the lists rather than append.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDBFileList(mCurPath, 0);
            }
        }, 300);
    }

    @Override
    public void onLoad(final BaseFooterView view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Asks for the page after the last one loaded; onSuccess appends the result
                // because serverPage is not 0.
                getDBFileList(mCurPath, mCurPage + 1);
            }
        }, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_select_file);
        mLoginsession = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        //获取上个界面传过来的数据
        Intent intent = getIntent();
        if (intent != null) {
            // Read before initViews so initAdapter can pass the flag to the adapter.
            enableFolder = intent.getBooleanExtra("enableFolder", false);   //默认不能选择文件夹
        }
        initSystemBarStyle();
        initViews();
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
        //选择面板初始化
        mSelectPanel = $(R.id.layout_select_top_panel);
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean selectALl) {
                // Select-all and deselect-all from the panel go through doAll, which rebuilds both
                // mSelectedList and the adapter flags.
                doAll(selectALl);
            }

            @Override
            public void onDismiss() {
                // Closing the panel leaves select mode first, then clears every mark through
                // doAll(false).
                isSelectView = false;
                //清除所有选择标记
                doAll(false);
            }
        });
        //下拉刷新
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);
        mLoadMoreView = $(R.id.pull_load_more_footer);
        mLoadMoreView.setOnLoadListener(this);

        // The upload button uses this activity as its click listener, handled in onClick.
        Button upload = $(R.id.btn_upload, this);
        mUploadPathBtn = $(R.id.btn_upload_path);
        mUploadPathBtn.setText(getResources().getString(R.string.txt_upload_to) + getResources().getString(R.string.btn_my_oneos));
        mUploadPathBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOneOSTreeView();
            }
        });
    }


    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.title_baidu_yun_file);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title back arrow first climbs one folder level and closes the screen only at
                // the root "/".
                if (!tryBackToParentDir()) {
                    DownloadToDeviceActivity.this.finish();
                }
            }
        });
        mTitleLayout.setLeftTextVisible(true);
        mTitleLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left text closes the screen at once at any depth.
                finish();
            }
        });
        mTitleLayout.setRightTxtVisible(View.GONE);
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_file_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
    }

    private void initAdapter() {
        mAdapter = new BaiduFileListAdapter(this, mFileList);
        mAdapter.setFolderAble(enableFolder);
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                BaiduFileInfo info = mAdapter.getItem(position);
                // getIsDir returns 1 for a folder; other values count as files.
                boolean isDir = info.getIsDir() == 1;
                // Outside select mode a folder tap opens it; the title changes right away, but
                // mCurPath changes only when the listing succeeds.
                if (!isSelectView && isDir) {     //非选择模式，点击文件夹进入目录下
                    String path = info.getPath();
                    updateTitle(info.getFilename());
                    getDBFileList(path, 0);
                } else {
                    // In select mode, or on a file tap outside it, the entry toggles only if it
                    // may be selected: any file, or a folder when enableFolder is true.
                    if (enableFolder || !isDir) {
                        //更新选择状态
                        updateSelectPosition(position);
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                //打开选择面板
                showSelectedView(true);
                updateSelectPosition(position);
                return true;
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.ibtn_select) {
                    Log.d(TAG, "onItemChildClick: ibtn selecte ......... ");
                    if (!isSelectView) {
                        //面板没开的话先打开，然后再更新状态
                        showSelectedView(true);
                    }
                    //更新状态
                    updateSelectPosition(position);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate as well, so this is the first load, and the current folder is
        // reloaded from page 0 each time the screen comes back.
        getDBFileList(mCurPath, 0);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the select panel, then climbs one folder level, and only at "/" falls
        // through to the default finish.
        if (isSelectView) {
            showSelectedView(false);
        } else {
            if (!tryBackToParentDir()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_upload) {
            if (enableFolder) {
                //自定义下载路径
                downloadByDevice();
            } else {
                //下载到OneOS
                downloadToOneOS();
            }
        }
    }

    /**
     * Lists one page of up to 100 entries for path; without Baidu login info it does nothing. The
     * fourth argument to list is passed through unexplained.
     */
    private void getDBFileList(final String path, final int page) {
        if (mBaiduInfo == null) {
            return;
        }
        String accesstToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDFileListAPI api = new ServerBDFileListAPI(accesstToken, deviceId);
        api.setOnListener(new ServerBDFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String json) {
                // The loading dialog is shown only when the refresh header's getType() returns 0.
                if (mRefreshHeaderView.getType() == 0) {
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String json, int serverPage, ArrayList<BaiduFileInfo> fileList) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // Each successful load leaves select mode and clears mSelectedList, so no
                // selection survives a change to the list.
                showSelectedView(false);
                // Page 0 replaces the lists; any other page is appended to them.
                if (serverPage == 0) {
                    mFileList.clear();
                    mCanSelectList.clear();
                }
                // The empty view shows only when nothing was loaded before and the new page is
                // empty; an empty later page keeps the existing list on screen.
                if (EmptyUtils.isEmpty(mFileList) && EmptyUtils.isEmpty(fileList)) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    //过滤掉文件夹
                    for (BaiduFileInfo file : fileList) {
                        if (1 != file.getIsDir()) {
                            mCanSelectList.add(file);
                        }
                    }
                    mFileList.addAll(fileList);
                    // Passing false resets the adapter's per-position selected flags for the whole
                    // list.
                    mAdapter.init(mFileList, false);
                    mEmptyLayout.setVisibility(View.GONE);
                }
                mCurPath = path;
                mCurPage = serverPage;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String json, int errorNo, String msg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // On failure the lists, mCurPath and mCurPage stay as they were, so the screen
                // keeps the previous listing.
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, msg));
            }
        });
        api.list(path, page, 100, 0);
    }

    /**
     * 更新标题
     *
     * @param title
     */
    private void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    /**
     * 如果在文件目录开启后尝试返回父目录
     *
     * @return true为已经尝试返回，false为不是或到达顶层目录
     */
    private boolean tryBackToParentDir() {
        // "/" is the root; any other path means a parent can still be loaded.
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        }
        return false;
    }


    private void backToParentDir(String path) {
        String parentPath = getParentPath(path);
        Log.d(TAG, "----Parent Path: " + parentPath + "------");
        mCurPath = parentPath;
        // At the root the title is the Baidu tool label; otherwise it is the last path segment,
        // e.g. "/a/b/" splits to ["", "a", "b"] (trailing empty strings are dropped) and gives
        // "b".
        String title = mCurPath.equals("/") ?
                getResources().getString(R.string.item_tool_baidu) :
                mCurPath.split("/")[mCurPath.split("/").length - 1];
        mTitleLayout.setTitle(title);
        getDBFileList(mCurPath, 0);
    }

    /**
     * 获取父目录
     *
     * @param path
     */
    private String getParentPath(String path) {
        // Drops one trailing separator, then keeps everything up to and including the last one:
        // "/a/b/" becomes "/a/b", then "/a/"; "/a" becomes "/".
        if (path.endsWith(File.separator))
            path = path.substring(0, path.length() - 1);
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }


    /**
     * 显示或者隐藏选择顶部面板
     *
     * @param isShow
     */
    private void showSelectedView(boolean isShow) {
        // Both branches clear mSelectedList, so opening or closing the panel always starts with no
        // selection.
        if (isShow) {
            mSelectedList.clear();
            mSelectPanel.showPanel(true);
            isSelectView = true;
        } else {
            mSelectedList.clear();
            mSelectPanel.hidePanel(true);
            isSelectView = false;
        }
    }

    /**
     * 全选反选
     *
     * @param isSelectedAll true 全选    false  取消全选
     */
    public void doAll(boolean isSelectedAll) {
        // Rebuilt from scratch rather than toggled, so calling it twice never adds duplicates.
        mSelectedList.clear();
        if (isSelectedAll) {
            // Select-all copies every loaded item, and folders only when enableFolder is true.
            mSelectedList.addAll(enableFolder ? mFileList : mCanSelectList);
        }
        // The panel's total is every loaded entry when folders are selectable, otherwise only the
        // loaded files.
        if (enableFolder) {
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        } else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }
        // init rewrites the per-position flags for every entry to match isSelectedAll, keeping the
        // adapter in step with mSelectedList.
        mAdapter.init(mFileList, isSelectedAll);
        mAdapter.setSelectedAll(isSelectedAll);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 更新选择状态
     *
     * @param position
     */
    private void updateSelectPosition(int position) {
        // Reads the entry's selected flag before it is toggled, so isSelected is the old state.
        boolean isSelected = mAdapter.mPositionSelectedList.get(position);
        mAdapter.notifyItemChanged(position);

        BaiduFileInfo fileInfo = mAdapter.getItem(position);
        // Folders cannot be toggled unless enableFolder is true; the method returns before
        // touching either selection store.
        if (1 == fileInfo.getIsDir() && !enableFolder) {
            return;
        }
        if (isSelected) {
            // Deselecting any one entry clears the adapter's select-all flag, since not everything
            // is selected any more.
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }
            // The adapter flag and mSelectedList are changed together so the panel count and later
            // downloads match the marks on screen.
            mAdapter.mPositionSelectedList.put(position, false);
            mSelectedList.remove(fileInfo);
        } else {
            mAdapter.mPositionSelectedList.put(position, true);
            mSelectedList.add(fileInfo);
        }

        // Same total rule as doAll, e.g. 10 loaded entries including 3 folders with enableFolder
        // false gives a total of 7.
        if (enableFolder) {
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        } else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }
    }

    private void showOneOSTreeView() {
        ServerFileTreeView fileTreeView = new ServerFileTreeView(this, mLoginsession, true);
        fileTreeView.showPopupCenter(mTitleLayout);
        fileTreeView.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String targetPath) {
                // The raw path is stored for the download request; only the button text gets a
                // readable prefix.
                uploadPath = targetPath;
                // A leading "/" is replaced by the "my" label plus "/" (so "/Photos" shows as that
                // label followed by "/Photos"), and a leading "public" is replaced by the public
                // label.
                if (targetPath.startsWith("/"))
                    targetPath = targetPath.replaceFirst("/", getString(R.string.btn_my_oneos) + "/");
                else if (targetPath.startsWith("public"))
                    targetPath = targetPath.replaceFirst("public", getString(R.string.file_type_public));
                mUploadPathBtn.setText(getResources().getString(R.string.btn_upload_to) + targetPath);
            }
        });
    }

    /**
     * 从百度网盘下载文件到OneOS
     */
    private void downloadToOneOS() {
        // Without Baidu login info nothing happens and no message is shown.
        if (mBaiduInfo == null) {
            return;
        }
        ArrayList<Long> fsidList = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            BaiduFileInfo file;
            for (BaiduFileInfo selectFile : mSelectedList) {
                file = (BaiduFileInfo) selectFile;
                // Folders are skipped here; only file IDs are sent.
                if (1 == file.getIsDir()) {
                    continue;
                }
                fsidList.add(file.getFileId());
            }
            String accessToken = mBaiduInfo.getAccessToken();
            String deviceId = mBaiduInfo.getDeviceId();
            ServerBDDownloadAPI api = new ServerBDDownloadAPI(accessToken, deviceId);
            api.setOnListener(new ServerBDDownloadAPI.OnDownloadListener() {
                @Override
                public void onStart(String json) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String json) {
                    showSelectedView(false);
                    // The loading dialog stays up for one more second; after that the success
                    // toast appears and the screen closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastHelper.showToast(R.string.tip_add_upload_success);
                            finish();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(String json, int errorNo, String msg) {
                    dismissLoading();
                    // On failure select mode is cleared, so the user has to select again before
                    // retrying.
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, msg));
                }
            });
            // The request sends the collected file IDs and uploadPath; the last argument is passed
            // through as given.
            api.download(fsidList, uploadPath, 2);
        } else {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }
    }


    /**
     * 从百度网盘添加下载任务到设备
     */
    private void downloadByDevice() {
        // Reads the current device login session at call time instead of the mLoginsession field
        // set in onCreate.
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }
        ArrayList<AddTaskBean> uploadFileList = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            BaiduFileInfo file;
            for (BaiduFileInfo selectFile : mSelectedList) {
                file = (BaiduFileInfo) selectFile;
                // Folders are sent only when enableFolder is true; each item becomes a task with
                // its ID as text, Baidu path, size and folder flag.
                if (!enableFolder && 1 == file.getIsDir()) {
                    continue;
                }
                long fsid = file.getFileId();
                String serverPath = file.getPath();
                long size = file.getSize();
                int isDir = file.getIsDir();
                AddTaskBean bean = new AddTaskBean(String.valueOf(fsid), serverPath, size, isDir);
                uploadFileList.add(bean);
            }

            OneOSBDAddTaskAPI api = new OneOSBDAddTaskAPI(session);
            api.setOnListener(new OneOSBDAddTaskAPI.OnGetTaskListener() {
                @Override
                public void onStart(String json) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String msg) {
                    dismissLoading();
                    ToastHelper.showToast(R.string.tip_add_upload_success);
                    // The loading dialog is dismissed and the toast shown at once, and the screen
                    // closes two seconds later.
                    showSelectedView(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }

                @Override
                public void onFailure(String json, int errorNo, String msg) {
                    dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, msg));
                }
            });
            Log.d(TAG, "uploadBydevice: mUploadFileList is " + uploadFileList.toString());
            // All selected tasks go in one request, with the folder chosen in the tree popup, or
            // "/" if none was chosen.
            api.addDownload(uploadFileList, this.uploadPath);
        } else {
            // Nothing was selected, so no request is made and a hint toast is shown instead.
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }
    }
}
