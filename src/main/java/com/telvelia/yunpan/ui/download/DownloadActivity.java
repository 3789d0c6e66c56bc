/*
 * Lists local folders as a pull-to-refresh list and supports a multi-select mode that drives a top
 * select panel and a bottom manage panel. The starting folder is the session's download path; with
 * no session, the list starts at the SD card roots. Opening a folder sets curDir and schedules a
 * refresh, whose pull-down listener calls getFileList(curDir). getFileList refills mFileList and
 * marks backup and download folders, then notifyRefreshComplete sorts the list and redraws it 350
 * ms later. Back moves curDir to its parent until it reaches rootPath, then the activity finishes.
 * mFileList and mSelectedList are handed to the adapter once and are only cleared and refilled,
 * never reassigned.
 */
package com.telvelia.yunpan.ui.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.dao.BackupFileDao;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileManage;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.model.phone.adapter.LocalFileBaseAdapter;
import com.telvelia.yunpan.model.phone.adapter.LocalFileListAdapter;
import com.telvelia.yunpan.model.phone.comp.FileNameComparator;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tansfer.TransferActivity;
import com.telvelia.yunpan.utils.AnimUtils;
import com.telvelia.yunpan.utils.DialogUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.SDCardUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshBase;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DownloadActivity extends BaseActivity
{
    private final static String TAG = "DownloadActivity";

    /**
     * A null curDir makes getFileList list the SD card roots instead of a folder's children.
     */
    private File curDir = null;
    /**
     * Stop point for back navigation: the session's download path, or the parent of an SD card
     * root opened from the root listing.
     */
    private String rootPath = null;
    /**
     * Written by directBackParentDir as the parent path, which always keeps its trailing
     * separator.
     */
    public String curPath = null;

    /**
     * Replaced in onCreate by the detected SD cards; these are the entries shown when curDir is
     * null.
     */
    private ArrayList<File> mSDCardList = new ArrayList<File>();
    /**
     * Backup folder paths for the current user and device, refilled on each folder listing and
     * matched by exact path.
     */
    private List<String> mBackupList = new ArrayList<String>();

    public LocalFileType mFileType = LocalFileType.PRIVATE;
    private ArrayList<LocalFile> mFileList = new ArrayList<LocalFile>();
    private ArrayList<LocalFile> mSelectedList = new ArrayList<>();
    private LocalFileListAdapter mListAdapter;

    /**
     * Row index and its top offset, recorded on every click so the list can scroll back to that
     * spot after a reload.
     */
    private int mLastClickPosition = 0;
    private int mLastClickItem2Top = 0;
    /**
     * Set before actions that lead to a reload; notifyRefreshComplete uses it once and then clears
     * it.
     */
    private boolean isSelectionLastPosition = false;

    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;

    private EmptyLayout mEmptyLayout;
    private FileSelectPanel mSelectPanel;
    private FileManagePanel mManagePanel;
    private TitleBackLayout mTitleLayout;

    private LocalFileManage.OnManageCallback mFileManageCallback = new LocalFileManage.OnManageCallback() {

        @Override
        public void onComplete(boolean isSuccess, String tips) {
            // Reloads the list whether or not the file action succeeded, so the list shows the
            // result.
            autoPullToRefresh();
        }

    };

    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracting one turns the ListView position into an mFileList index, because the
            // first row is not a file; a tap at position 3 reads mFileList.get(2).
            if (parent instanceof ListView) {
                position -= 1;
            }
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            LocalFileBaseAdapter adapter = getFileAdapter();
            if (adapter.isMultiChooseModel()) {
                final CheckBox cbSelect = $(view, R.id.cb_select);
                LocalFile file = mFileList.get(position);
                // The checkbox state before the toggle decides whether the file leaves or joins
                // the selection, so list and checkbox stay in step.
                if (cbSelect.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cbSelect.toggle();
                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                LocalFile file = mFileList.get(position);
                if (file.isDirectory()) {
                    // Coming from the SD card root listing, rootPath becomes that root's parent,
                    // so back navigation has a place to stop.
                    if (curDir == null) {
                        rootPath = file.getFile().getParent();
                    }
                    curDir = file.getFile();
                    updateTitle(file.getName());
                    // curDir is assigned first, so the delayed refresh lists the folder just
                    // opened.
                    autoPullToRefresh();
                } else {
                    // Set so that, when the list is reloaded later, it scrolls back to the opened
                    // file's row.
                    isSelectionLastPosition = true;
                    FileUtils.openLocalFile(DownloadActivity.this, position, mFileList);
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent instanceof ListView) {
                position -= 1;
            }

            LocalFileBaseAdapter adapter = getFileAdapter();
            // A long press outside multi-select enters it with this row preselected; inside it,
            // the press toggles the row the same way a tap does.
            if (!adapter.isMultiChooseModel()) {
                setMultiModel(true, position);
                updateSelectAndManagePanel(false);
            } else {
                final CheckBox cbSelect = $(view, R.id.cb_select);
                LocalFile file = mFileList.get(position);
                if (cbSelect.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cbSelect.toggle();
                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            }
            // Returning true marks the long press as handled.
            return true;
        }
    };

    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onDismiss() {
            // The position is ignored when leaving multi-select mode.
            setMultiModel(false, 0);
        }

        @Override
        public void onSelect(boolean isSelectAll) {
            getFileAdapter().selectAllItem(isSelectAll);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }
    };

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onDismiss() {

        }

        @Override
        public void onClick(View v, ArrayList<?> files, FileManageAction action) {
            // With nothing selected, only a toast is shown and no action runs.
            if (EmptyUtils.isEmpty(files)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                isSelectionLastPosition = true;
                LocalFileManage fileManage = new LocalFileManage(DownloadActivity.this, mTitleLayout, mFileManageCallback);
                // MORE and BACK only redraw the manage panel with its extra buttons shown or
                // hidden; any other action goes to LocalFileManage, whose callback reloads the
                // list.
                if (action.equals(FileManageAction.MORE)) {
                    Log.d(TAG, "Manage More======");
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    fileManage.manage(mFileType, action, (ArrayList<LocalFile>) files);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        initSystemBarStyle();
        initViews();

        // Without a session, rootPath and curDir stay null, and the SD card roots are listed.
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session != null) {
            rootPath = session.getDownloadPath();
            curDir = new File(rootPath);
        }

        mSDCardList = SDCardUtils.getSDCardList();
        // The dialog only informs the user; loading continues with whatever card list was
        // returned.
        if (mSDCardList == null || mSDCardList.size() == 0) {
            DialogUtils.showNotifyDialog(this,
                    R.string.tips,
                    R.string.tips_no_sd_card,
                    R.string.ok, null);
        }
        getFileList(curDir);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the list is empty, the empty layout is attached so it shows instead of a blank
        // list.
        if (mFileList.isEmpty()) {
            mPullRefreshListView.setEmptyView(mEmptyLayout);
        }
    }


    @Override
    public void finish() {
        super.finish();
        // The slide animation is set right after finish so it plays when leaving the screen.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        mSelectPanel = $(R.id.layout_select_top_panel);
        mManagePanel = $(R.id.layout_operate_bottom_panel);

        mPullRefreshListView = $(R.id.listview_filelist);
        // Only pull-down refresh is enabled, so the pull-up handler below does nothing.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Every reload first leaves multi-select mode, then lists curDir again on the main
                // thread.
                setMultiModel(false, 0);
                getFileList(curDir);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            }
        });
        mListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(mListView);

        mListAdapter = new LocalFileListAdapter(this, false, mFileList, mSelectedList, new LocalFileBaseAdapter.OnMultiChooseClickListener() {
            @Override
            public void onClick(View view) {
                AnimUtils.shortVibrator();
                // The tapped view's tag is expected to hold the row index as an Integer, which
                // becomes the preselected row.
                setMultiModel(true, (Integer) view.getTag());
                updateSelectAndManagePanel(false);
            }
        });
        mListView.setOnItemClickListener(mFileItemClickListener);
        mListView.setOnItemLongClickListener(mFileItemLongClickListener);
        mListView.setAdapter(mListAdapter);
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setRightButton(R.drawable.nav_transmission_black);
        mTitleLayout.setTitle(R.string.item_type_download);
        mTitleLayout.setLeftTextVisible(true);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button goes up one folder while possible; the left text always closes
                // the screen.
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });
        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownloadActivity.this, TransferActivity.class);
                startActivity(intent);
            }
        });
        mTitleLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_file_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
    }

    // 延迟350ms后自动触发下拉刷新
    private void autoPullToRefresh() {
        // A Handler made here posts to the main thread, where the list view must be changed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing();
            }
        }, 350);
    }

    public LocalFileBaseAdapter getFileAdapter() {
        return mListAdapter;
    }

    /**
     * Compares file.getPath() against each stored path with an exact string match, so two
     * spellings of the same folder don't match.
     */
    public boolean isBackupDirectory(File file) {
        if (mBackupList != null) {
            for (String path : mBackupList) {
                if (path.equals(file.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void getFileList(File dirent) {
        mFileList.clear();
        // The SD card root entries get no backup or download marks.
        if (dirent == null) {
            for (File file : mSDCardList) {
                mFileList.add(new LocalFile(file));
            }
        } else {
            // Hidden entries are skipped; listFiles returns null for a path that can't be listed,
            // and the list then stays empty.
            File[] subFiles = dirent.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isHidden();
                }
            });
            if (subFiles != null) {

                mBackupList.clear();
                // Backup records are looked up only when logged in, by user id and device serial
                // number.
                if (LoginManage.getInstance().isLogin()) {
                    LoginSession session = LoginManage.getInstance().getLoginSession();
                    List<BackupFile> backupFiles = BackupFileDao.all(session.getUserInfo().getUid(),
                            session.getDeviceInfo().getSn(),
                            1);
                    if (backupFiles != null) {
                        for (BackupFile file : backupFiles) {
                            mBackupList.add(file.getPath());
                        }
                    }
                }

                String downloadDir = null;
                if (LoginManage.getInstance().isLogin()) {
                    downloadDir = LoginManage.getInstance().getLoginSession().getDownloadPath();
                }

                for (File file : Arrays.asList(subFiles)) {
                    LocalFile localFile = new LocalFile(file);
                    localFile.setIsBackupDir(isBackupDirectory(file));
                    // The exact absolute-path match marks only the session's download folder
                    // itself, not its subfolders.
                    localFile.setIsDownloadDir(downloadDir != null && file.getAbsolutePath().equals(downloadDir));
                    mFileList.add(localFile);
                }
            }
        }

        // Called for every listing, including an empty one, so the refresh indicator always stops.
        notifyRefreshComplete(true);
    }

    @Override
    public void onBackPressed() {
        // In multi-select mode, back hides both panels and then still walks up a folder or
        // finishes.
        if (getFileAdapter().isMultiChooseModel()) {
            showSelectAndOperatePanel(false);
        }
        if (!tryBackToParentDir()) {
            finish();
        }
    }

    private void notifyRefreshComplete(final boolean isModified) {
        dismissLoading();
        // Sorting happens right away, but the adapter learns of it only in the delayed task below.
        Collections.sort(mFileList, new FileNameComparator());

        mPullRefreshListView.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListAdapter.notifyDataSetChanged(isModified);
                mPullRefreshListView.onRefreshComplete();
                if (isSelectionLastPosition) {
                    // Restores the list to the last tapped row and its offset, so the user keeps
                    // their place after the reload.
                    mListView.setSelectionFromTop(mLastClickPosition, mLastClickItem2Top);
                    isSelectionLastPosition = false;
                }
                // The empty view is attached only after the delayed redraw, once the final list is
                // known.
                if (mFileList.isEmpty()) {
                    mPullRefreshListView.setEmptyView(mEmptyLayout);
                }
            }
        }, 350);
    }

    private void showSelectAndOperatePanel(boolean isShow) {
        if (isShow) {
            mSelectPanel.setVisibility(View.VISIBLE);
            mManagePanel.setVisibility(View.VISIBLE);
        } else {
            mSelectPanel.setVisibility(View.GONE);
            mManagePanel.setVisibility(View.GONE);
        }
    }

    /**
     * The select bar shows total and selected counts; showButtons is passed to the manage panel as
     * its showLayout flag.
     */
    private void updateSelectAndManagePanel(boolean showButtons) {
        updateSelectBar(mFileList.size(), mSelectedList.size(),
                mFileSelectListener);
        updateManageBar(mFileType, mSelectedList, showButtons,
                mFileManageListener);
    }

    private boolean setMultiModel(boolean bool, int position) {
        // Returns false without any change when the mode already matches, so repeated calls do
        // nothing.
        if (getFileAdapter().isMultiChooseModel() == bool) {
            return false;
        }

        if (bool) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);

            mListAdapter.setIsMultiModel(true);
            // position must be a valid mFileList index; that file becomes the first selected
            // entry.
            LocalFile fileBean = mFileList.get(position);
            mSelectedList.add(fileBean);
            getFileAdapter().notifyDataSetChanged();
        } else {
            // Leaving the mode hides the panels and redraws the rows; mSelectedList is left as it
            // is here.
            showSelectAndOperatePanel(false);

            mListAdapter.setIsMultiModel(false);
            getFileAdapter().notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Drops one trailing separator, then cuts after the last one: "/a/b/c/" and "/a/b/c" both give
     * "/a/b/"; a path with no separator gives "".
     */
    private String getParentPath(String path) {
        String curPath;
        if (path.endsWith(File.separator)) {
            curPath = path.substring(0, path.length() - 1);
        } else {
            curPath = path;
        }
        curPath = curPath.substring(0, curPath.lastIndexOf(File.separator) + 1);

        return curPath;
    }

    private void directBackParentDir(File dirent) {
        isSelectionLastPosition = true;
        // curDir moves to the parent before the rootPath check, so the next listing shows the
        // parent.
        curDir = dirent.getParentFile();

        String path = dirent.getPath();
        String curPath = getParentPath(path);
        Log.d(TAG, "----Parent Path: " + curPath + "------");

        isSelectionLastPosition = true;
        this.curPath = curPath;

        // Backing out of rootPath itself closes the activity instead of listing a folder above it.
        if (path.equals(rootPath)) {
            finish();
        } else {
            // At the top level the title is the download label; otherwise it is the last path
            // segment, e.g. parent "/sd/Download/a/" gives "a", since split drops the trailing
            // empty piece.
            String title = curPath.equals(rootPath + "/") ?
                    getResources().getString(R.string.item_type_download) :
                    curPath.split("/")[curPath.split("/").length - 1];
            updateTitle(title);
            autoPullToRefresh();
        }
    }

    public void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    private boolean tryBackToParentDir() {
        File curDirFile = curDir;
        Log.d(TAG, "=====Current Path: " + curDirFile + "========");
        // false means the caller should finish: there is no current folder, or curDir's absolute
        // path already equals rootPath.
        if (curDirFile == null) {
            return false;
        }
        if (!curDirFile.getAbsolutePath().equals(rootPath)) {
            directBackParentDir(curDir);
            return true;
        } else {
            return false;
        }
    }

    public void showSelectBar(boolean isNeedAnim) {
        // true shows the panel and false hides it; both calls pass true to the panel.
        if (isNeedAnim) {
            mSelectPanel.showPanel(true);
        } else {
            mSelectPanel.hidePanel(true);
        }
    }

    public void updateSelectBar(int totalCount, int selectedCount,
                                FileSelectPanel.OnFileSelectListener listener) {
        // The listener is set before the counts are updated, so it is in place for the panel's
        // next callback.
        mSelectPanel.setOnSelectListener(listener);
        mSelectPanel.updateCount(totalCount, selectedCount);
    }

    public void showManageBar(boolean isNeedAnim) {
        // true shows the manage panel and false hides it.
        if (isNeedAnim) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, true);
        }
    }

    public void updateManageBar(LocalFileType fileType,
                                ArrayList<LocalFile> fileList, boolean showLayout,
                                FileManagePanel.OnFileManageListener listener) {
        // The panel's items are rebuilt from the file type and the selected files, and showLayout
        // decides whether its extra layout is shown.
        mManagePanel.setOnOperateListener(listener);
        mManagePanel.updatePanelItems(fileType, showLayout, fileList);
    }
}
