/*
 * Lets the user browse the device's folders, select entries, pick a destination folder on Baidu
 * cloud storage and send the selection there for upload. Folder listings come from OneOSListDirAPI
 * and reload on resume, on pull-to-refresh, on load-more and on each folder change. Each
 * successful listing replaces mFileList, rebuilds mCanSelectList and drops the selection.
 * Selection is kept twice, as file objects in mSelectedList and as per-position flags in the
 * adapter, and updateSelectPosition and doAll keep the two in step. The "enableFolder" intent
 * extra decides whether folders can be selected and which of the two upload requests the upload
 * button sends.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.RecyclerViewAdapter.OnsOSFileListAdapter;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.api.OneOSListDirAPI;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDAddTaskAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDUploadAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.BaiduFileTreeView;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own refresh, load-more and click listener; both pull gestures reload the
 * current folder in full.
 */
public class UploadToBaiduActivity extends BaseActivity implements BaseHeaderView.OnRefreshListener, BaseFooterView.OnLoadListener, View.OnClickListener {
    private static final String TAG = "UploadToBaiduActivity";

    /**
     * Entries of the folder shown, passed to the adapter through init after every listing.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private TitleBackLayout mTitleLayout;
    private EmptyLayout mEmptyLayout;
    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;
    private OnsOSFileListAdapter mAdapter;
    private FileSelectPanel mSelectPanel;
    private RecyclerView recyclerView;
    private LoginSession mLoginsession;

    /**
     * True while the selection panel is open; it changes what item taps and the back key do.
     */
    private boolean isSelectView = false;

    /**
     * Path of the last successful listing; "/" is the root, where back leaves the activity.
     */
    private String mCurPath = "/";
    /**
     * Entries chosen for upload; cleared when selection mode opens or closes, so also after every
     * listing.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    /**
     * When folders are disabled, serves as the select-all set and as the total shown in the panel
     * count.
     */
    private ArrayList<OneOSFile> mCanSelectList = new ArrayList<>();  //只包含文件
    private BaiduInfo mBaiduInfo;
    private Button mUploadPathBtn;
    /**
     * Destination folder on Baidu; starts as the default string resource until the tree view
     * supplies another.
     */
    private String mUploadPath;
    /**
     * Read from the intent; gates folder selection and picks uploadByDevice over uploadToBaidu in
     * onClick.
     */
    private boolean enableFolder = false;

    @Override
    public void onRefresh(BaseHeaderView view) {
        // No paging offset exists, so a refresh reloads mCurPath and onSuccess replaces the list
        // rather than adding to it.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneOSFileList(mCurPath);
            }
        }, 300);
    }

    @Override
    public void onLoad(BaseFooterView view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Load-more repeats the same full listing of mCurPath.
                getOneOSFileList(mCurPath);
            }
        }, 300);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_select_file);

        mLoginsession = LoginManage.getInstance().getLoginSession();
        // May be null; uploadToBaidu then returns without doing anything.
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initSystemBarStyle();

        Intent intent = getIntent();
        if (intent != null) {
            // Must be read before initViews, because initAdapter passes it to setFolderAble.
            enableFolder = intent.getBooleanExtra("enableFolder", false);
        }

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listing on every resume reloads the current folder, and its onSuccess also closes any
        // open selection.
        getOneOSFileList(mCurPath);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, then climbs one folder, and closes the activity only
        // at the root.
        if (isSelectView) {
            showSelectedView(false);
            return;
        }

        if (!tryBackToParentDir()) {
            super.onBackPressed();
        }
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        mSelectPanel = $(R.id.layout_select_top_panel);
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectAll) {
                doAll(isSelectAll);
            }

            @Override
            public void onDismiss() {
                isSelectView = false;
                doAll(false);
            }
        });
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);
        mLoadMoreView = $(R.id.pull_load_more_footer);
        mLoadMoreView.setOnLoadListener(this);

        // Passing this registers the activity as the click listener, so the press is routed
        // through onClick.
        Button uploadBtn = $(R.id.btn_upload, this);
        uploadBtn.setText(getResources().getString(R.string.txt_baidu_upload));

        mUploadPathBtn = $(R.id.btn_upload_path, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOneOSTreeView();
            }
        });

        // Destination used until the user picks one in the tree view.
        mUploadPath = getString(R.string.txt_baidu_default_upload_path);
        mUploadPathBtn.setText(getResources().getString(R.string.txt_baidu_upload_to) + getResources().getString(R.string.txt_baidu_default_upload_path));

        initAdapter();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.app_name);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the back key, the title back arrow does not close selection mode first;
                // the left text closes the activity at once.
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });
        mTitleLayout.setLeftTextVisible(true);
        mTitleLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitleLayout.setRightTxtVisible(View.GONE);
    }

    private void initEmptyLayout() {
        // Hidden until a listing comes back empty.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_file_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
    }

    private void initAdapter() {
        mAdapter = new OnsOSFileListAdapter(this, mLoginsession, mFileList);

        mAdapter.setFolderAble(enableFolder);

        recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                OneOSFile file = mAdapter.getItem(position);
                boolean isDirectory = file.isDirectory();
                // Opening a folder sets the title at once, but mCurPath changes only when its
                // listing succeeds, so after a failure the title and mCurPath disagree. Taps on a
                // file outside selection mode do nothing.
                if (!isSelectView && isDirectory) {
                    String filePath = file.getPath();
                    updateTitle(file.getName());
                    getOneOSFileList(filePath);
                } else if (isSelectView && (enableFolder || !isDirectory)) {  //如果不能选择目录，则只能选择文件，如果是目录，则不能操作此按钮
                    updateSelectPosition(position);
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press enters selection mode if needed, keeping any earlier selection,
                // then toggles the pressed item.
                if (!isSelectView) {
                    showSelectedView(true);
                }
                updateSelectPosition(position);
                return true;
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the select icon is handled; it acts like a long press.
                if (view.getId() == R.id.ibtn_select) {
                    Log.d(TAG, "onItemChildClick: ibtn selecte ......... ");
                    if (!isSelectView) {
                        showSelectedView(true);
                    }
                    updateSelectPosition(position);
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_upload) {
            // enableFolder picks the route: paths handed to the device, or files with sizes sent
            // through the server API.
            if (enableFolder) {
                uploadByDevice();
            }else {
                uploadToBaidu();
            }
        }
    }

    private void getOneOSFileList(String path) {
        // While a token refresh is pending, waits 2 s on the current thread's looper and tries the
        // same path again, repeating until isNeedRefreshToken returns false.
        if (isNeedRefreshToken()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(path);
                }
            }, 2000);
        } else {
            OneOSListDirAPI testAPI = new OneOSListDirAPI(mLoginsession, path);
            testAPI.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                @Override
                public void onStart(String tag) {
                    if (mRefreshHeaderView.getType() == 0) {
                        UploadToBaiduActivity.this.showLoading(R.string.loading, true);
                    }
                }

                @Override
                public void onSuccess(String tag, String path, ArrayList<OneOSFile> fileList) {
                    UploadToBaiduActivity.this.dismissLoading();
                    mRefreshHeaderView.stopRefresh();
                    mLoadMoreView.stopLoad();
                    // The old selection is dropped because positions in the new list no longer
                    // match the flags.
                    showSelectedView(false);

                    mFileList.clear();
                    mCanSelectList.clear();
                    // Recorded after every successful listing, empty or not.
                    mCurPath = path;
                    if (EmptyUtils.isEmpty(fileList)) {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                        // The empty list is still pushed to the adapter so rows from the previous
                        // folder disappear.
                        mAdapter.init(mFileList, false);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // Only files are copied into mCanSelectList; for example 3 folders and 5
                        // files give a panel total of 5 when folders are disabled.
                        for (OneOSFile file : fileList) {
                            if (!file.isDirectory()) {
                                mCanSelectList.add(file);
                            }
                        }
                        mFileList.addAll(fileList);
                        mAdapter.init(mFileList, false);
                        mAdapter.notifyDataSetChanged();

                        mEmptyLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                @RequiresApi(api = 17)
                public void onFailure(String tag, int errorNo, String strMsg) {
                    UploadToBaiduActivity.this.dismissLoading();
                    mRefreshHeaderView.stopRefresh();
                    mLoadMoreView.stopLoad();

                    // Connection refused or unknown host shows a dialog whose button leads to the
                    // device screen; the isDestroyed check, which needs API 17, keeps the dialog
                    // off a finished activity.
                    if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        if (!isDestroyed()) {
                            new MiDialog.Builder(UploadToBaiduActivity.this)
                                    .title(R.string.tips)
                                    .content(R.string.connection_refused)
                                    .neutral(R.string.confirm)
                                    .onNeutral(new MiDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MiDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                            gotoDeviceActivity(false);
                                        }
                                    })
                                    .show();
                        }
                    } else if (errorNo == -40001) {
                        TokenManage.getInstance().refreshToken();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneOSFileList(path);
                            }
                        }, 2000);
                    } else {
                        // Any other error is shown as a toast and the current list is left as it
                        // was.
                        ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, strMsg));
                    }

                }
            });

            // Sends the request; results come back through the listener set above.
            testAPI.list();
        }
    }

    private void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    private boolean tryBackToParentDir() {
        // Root is detected only by an exact "/" match.
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        }
        return false;
    }


    private void backToParentDir(String path) {
        String parentPath = getParentPath(path);
        Log.d(TAG, "----Parent Path: " + parentPath + "------");
        // Going up sets mCurPath before the listing returns, unlike opening a folder, which waits
        // for success.
        mCurPath = parentPath;

        String title;
        if (mCurPath.equals("/")) {
            title = getResources().getString(R.string.app_name);
        } else {
            // The title is the last path segment: "/a/b/" splits to "", "a", "b", because split
            // drops trailing empty strings, giving "b".
            title = mCurPath.split("/")[mCurPath.split("/").length - 1];
        }
        mTitleLayout.setTitle(title);

        getOneOSFileList(mCurPath);
    }

    /**
     * Removes one trailing separator, then keeps everything up to and including the last
     * separator: "/a/b/" becomes "/a/b", the last "/" is at index 2, and the result is "/a/". "/a"
     * gives "/", and a path with no separator gives "".
     */
    private String getParentPath(String path) {
        String parentPath;
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        int separatorIndex = path.lastIndexOf(File.separator);
        parentPath = path.substring(0, separatorIndex + 1);

        return parentPath;
    }

    private void showSelectedView(boolean isShow) {
        if (isShow) {
            // Both branches start from an empty mSelectedList, so opening the panel never inherits
            // an older list of files.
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
     * Select-all copies every entry when folders are enabled, and only the files otherwise. Both
     * upload methods also filter directories out when folders are not allowed.
     */
    public void doAll(boolean isSelectAll) {
        mSelectedList.clear();
        if (isSelectAll) {
            mSelectedList.addAll(enableFolder ? mFileList : mCanSelectList);
        }
        if (enableFolder) {  //可以包含文件夹，则显示文件夹的数量，否则只能显示文件的数量
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        } else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }

        // init receives the select-all flag so every row's check state matches the panel.
        mAdapter.init(mFileList, isSelectAll);
        mAdapter.setSelectedAll(isSelectAll);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectPosition(int position) {
        // Reads the flag as it was before this tap; the map is flipped below.
        boolean isSelecte = mAdapter.mPositionSelectedList.get(position);
        //更新单个条目的状态
        mAdapter.notifyItemChanged(position);

        OneOSFile file = mAdapter.getItem(position);
        // Folders are left unselected when they are not allowed, though the row refresh above has
        // already been requested.
        if (!enableFolder && file.isDirectory()) {
            return;
        }
        if (isSelecte) {
            // Deselecting any row clears the adapter's select-all flag, so the adapter no longer
            // reports everything as selected.
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }
            mAdapter.mPositionSelectedList.put(position, false);
            // Removal goes by OneOSFile equality, so it finds the object added earlier from the
            // same list.
            mSelectedList.remove(file);
        } else {
            mAdapter.mPositionSelectedList.put(position, true);
            mSelectedList.add(file);
        }

        if (enableFolder) {  //可以包含文件夹，则显示文件夹的数量，否则只能显示文件的数量
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        } else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }
    }


    private void showOneOSTreeView() {
        // The popup lists Baidu folders using mBaiduInfo; a chosen path replaces mUploadPath and
        // the button label.
        BaiduFileTreeView popView = new BaiduFileTreeView(this, mBaiduInfo);
        popView.showPopupCenter(mTitleLayout);
        popView.setOnPasteListener(new BaiduFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String path) {
                mUploadPath = path;
                mUploadPathBtn.setText(getResources().getString(R.string.txt_baidu_upload_to) + path);
            }
        });

    }

    private void uploadToBaidu() {
        // Without Baidu info the method returns silently, with no toast.
        if (mBaiduInfo == null) {
            return;
        }

        ArrayList<UploadBean> uploadFileList = new ArrayList<>();  //上传的文件列表

        // An empty selection shows a tip instead of sending a request.
        if (!mSelectedList.isEmpty()) {
            for (OneOSFile file : mSelectedList) {
                // Skips any directory in the selection. This method
                // only sends files.
                if (file.isDirectory()) {
                    continue;
                }

                String localPath = file.getPath();
                long filesize = file.getSize();
                // Each bean pairs a device path with the size taken from the listing.
                UploadBean bean = new UploadBean(localPath, filesize);
                uploadFileList.add(bean);
            }


            String accessToken = mBaiduInfo.getAccessToken();
            String deviceId = mBaiduInfo.getDeviceId();

            // Authenticated with the Baidu access token and device ID instead of the device login
            // session.
            ServerBDUploadAPI api = new ServerBDUploadAPI(accessToken, deviceId);
            api.setOnListener(new ServerBDUploadAPI.OnUploadListener() {
                @Override
                public void onStart(String tag) {
                    UploadToBaiduActivity.this.showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String tag) {
                    UploadToBaiduActivity.this.dismissLoading();
                    ToastHelper.showToast(getString(R.string.tip_baidu_upload_succeed));
                    showSelectedView(false);
                    // The toast shows at once and the activity closes 2 s later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }

                @Override
                public void onFailure(String tag, int errorNo, String strMsg) {
                    UploadToBaiduActivity.this.dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, strMsg));
                }
            });

            // Files go to the folder chosen in the tree view, or to the default folder.
            api.upload(uploadFileList, mUploadPath);
        } else {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }


    }

    private void uploadByDevice() {
        // Reads the session afresh instead of using mLoginsession, and returns silently when there
        // is none.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }

        ArrayList<String> uploadFileList = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            for (OneOSFile file : mSelectedList) {
                if (!enableFolder && file.isDirectory()) {  //分享到BaiduPan，只分享文件
                    continue;
                }

                String localPath = file.getPath();
                // Only paths are sent on this route; no sizes are needed.
                uploadFileList.add(localPath);
            }

            OneOSBDAddTaskAPI api = new OneOSBDAddTaskAPI(loginSession);
            api.setOnListener(new OneOSBDAddTaskAPI.OnGetTaskListener() {
                @Override
                public void onStart(String tag) {
                    UploadToBaiduActivity.this.showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String tag) {
                    // Here the loading dialog stays up for 1 s, then it is dismissed, the toast
                    // shows and the activity finishes together.
                    showSelectedView(false);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UploadToBaiduActivity.this.dismissLoading();
                            ToastHelper.showToast(getString(R.string.tip_baidu_upload_succeed));
                            finish();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(String tag, int errorNo, String strMsg) {
                    // On failure the selection is cleared, so the user must select again before
                    // retrying.
                    UploadToBaiduActivity.this.dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, strMsg));
                }
            });

            Log.d(TAG, "uploadByDevice: mUploadFileList is " + uploadFileList);
            api.addUpload(uploadFileList, mUploadPath);
        } else {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }
    }

    /**
     * Pairs a file's device path with its size for the request that uploadToBaidu sends.
     */
    private class UploadBean {
        private String path;
        private long filesize;

        public UploadBean(String path, long filesize) {
            this.path = path;
            this.filesize = filesize;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getFilesize() {
            return filesize;
        }

        public void setFilesize(long filesize) {
            this.filesize = filesize;
        }

        @Override
        public String toString() {
            // Gives a readable form of the bean, showing the path in quotes and the size.
            return "UploadBean{" +
                    "path='" + path + '\'' +
                    ", filesize=" + filesize +
                    '}';
        }
    }
}
