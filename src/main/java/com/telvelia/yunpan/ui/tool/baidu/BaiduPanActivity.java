/*
 * Shows the folders of a Baidu cloud drive account: it loads the user's profile, browses remote
 * folders page by page, lets files be multi-selected and sent to a device folder, and creates new
 * folders. On the first resume, getUserInfo fills the header and then calls getDBFileList for the
 * root. Folder taps, back navigation, pull-to-refresh and load-more all lead to getDBFileList; its
 * success callback and backToParentDir are the only places that change mCurPath, and only that
 * callback changes mCurPage. Selection state is spread across mSelectedList, mCanSelectList, the
 * adapter's per-position map and the isSelectView flag. When the profile request fails with errno
 * -6, or the token upload fails with -48004, a dialog opens OauthActivity; the code it returns is
 * exchanged by getToken, saved on the device server by updateToServer, and getUserInfo then
 * reloads everything.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.RecyclerViewAdapter.BaiduFileListAdapter;
import com.telvelia.yunpan.model.baidu.BaiduFileInfo;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.glide.EliCacheGlideUrl;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDCreateAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDDownloadAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDFileListAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDGetTokenAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDUserInfoAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBaiduTokenAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.BaiduManageTypeView;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.GlideRoundTransform;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.ServerFileTreeView;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPanActivity extends BaseActivity implements BaseHeaderView.OnRefreshListener, BaseFooterView.OnLoadListener, View.OnClickListener{

    private static final String TAG = "BaiduPanActivity";
    private RelativeLayout mBaiduUserDetail;
    private ImageView mAvatarIv;
    private TextView mUsernameTv;
    private ImageView mVipTypeIv;
    private ImageButton mFabUpload;
    private BaiduManageTypeView mBaiduMangeTypeView;

    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;

    /**
     * Every entry loaded so far for mCurPath, folders and files, in page order; a page 0 result
     * replaces it and later pages are appended.
     */
    private ArrayList<BaiduFileInfo> mFileList = new ArrayList<>();
    private BaiduFileListAdapter mAdapter;

    /**
     * updateSelectPosition and the select panel's callbacks show mUploadDeleteView when files are
     * selected and swap in mUploadDeleteViewReplace when none are.
     */
    private RelativeLayout mUploadDeleteView, mUploadDeleteViewReplace;

    private TitleBackLayout mTitleLayout;
    private EmptyLayout mEmptyLayout;
    private FileSelectPanel mSelectPanel;
    /**
     * True while multi-select mode is on; it changes how item taps and back presses are handled.
     */
    private boolean isSelectView = false;

    /**
     * Remote path of the folder being shown; "/" is the root and is what tryBackToParentDir treats
     * as the top. After backToParentDir the path can end with a slash, e.g. "/a/".
     */
    private String mCurPath = "/";
    /**
     * Last page number that loaded successfully for mCurPath; onLoad asks for the next one, so a
     * failed load retries the same page.
     */
    private int mCurPage = 0;

    private LoginSession mLoginsession;
    private BaiduInfo mBaiduInfo;

    /**
     * Files the user has ticked, never folders; cleared whenever selection mode starts or ends.
     */
    private ArrayList<BaiduFileInfo> mSelectedList = new ArrayList<>();
    /**
     * Every non-folder entry in mFileList, used as the total in the select panel's count.
     */
    private ArrayList<BaiduFileInfo> mCanSelectList = new ArrayList<>();

    /**
     * Lets only the first onResume fetch the profile; getUserInfo clears it before any request is
     * made.
     */
    private boolean isFirstInto = true;

    /**
     * Authorization-code request opened in OauthActivity for re-authorization; the returned code
     * comes back through onActivityResult with request code 1.
     */
    private static final String BAIDU_OAUTH_CODE_URL = "http://openapi.baidu.com/oauth/2.0/authorize?response_type=code&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=miandroid://baidu_netdisk&scope=netdisk&confirm_login=1&display=mobile";

    @Override
    public void onRefresh(final BaseHeaderView headerView) {
        // Reloads page 0 of the current folder after a 300 ms delay, which replaces the whole list
        // on success.
        headerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDBFileList(mCurPath, 0);
            }
        }, 300);
    }

    @Override
    public void onLoad(final BaseFooterView footerView) {
        footerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Asks for the page after the last one loaded; mCurPage moves forward only in the
                // success callback.
                getDBFileList(mCurPath, mCurPage+1);
            }
        }, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_pan);

        // Both are read once here; if getBaiduInfo returns null, getUserInfo, getDBFileList,
        // createFolder and uploadToOneOS all return without sending a request.
        mLoginsession = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();

        initSystemBarStyle();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume loads the profile, and its success starts the root listing; later
        // resumes keep the folder already shown. The loading dialog from onStart is dismissed
        // here, and the list request shows its own.
        if(isFirstInto) {
            getUserInfo();
        }
        dismissLoading();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, then climbs one folder, and only at the root falls
        // through to the default behaviour.
        if (isSelectView) {
            showSelectedView(false);
        } else {
            if (!tryBackToParentDir()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the OauthActivity launch from the re-authorization dialogs; a
        // non-empty "code" extra starts the token exchange.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String code = data.getStringExtra("code");
            Log.d(TAG, "onActivityResult: code is " + code);
            if (!EmptyUtils.isEmpty(code)) {
                getToken(code);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        showLoading(R.string.loading, true);
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        mSelectPanel = $(R.id.layout_select_top_panel);
        // Select-all shows the action bar and clearing all shows the placeholder bar. Dismissing
        // hides both bars, restores the upload button, leaves selection mode and clears every
        // mark.
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isAll) {
                doAll(isAll);
                if (isAll) {
                    mUploadDeleteView.setVisibility(View.VISIBLE);
                    mUploadDeleteViewReplace.setVisibility(View.GONE);
                } else {
                    mUploadDeleteView.setVisibility(View.GONE);
                    mUploadDeleteViewReplace.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDismiss() {
                mUploadDeleteView.setVisibility(View.GONE);
                mUploadDeleteViewReplace.setVisibility(View.GONE);
                mFabUpload.setVisibility(View.VISIBLE);
                isSelectView = false;
                doAll(false);
            }
        });

        mBaiduUserDetail = $(R.id.baidu_user_nav, this);
        mUploadDeleteView = $(R.id.layout_bottom, View.GONE);
        mUploadDeleteViewReplace = $(R.id.layout_bottom_replace, View.GONE);

        LinearLayout uploadToOneOs = $(R.id.layout_upload, this);
        uploadToOneOs.setEnabled(true);

        LinearLayout downoadToDevice = $(R.id.layout_delete, this, View.GONE);
        downoadToDevice.setEnabled(true);

        mAvatarIv = $(R.id.user_avatar);
        mUsernameTv = $(R.id.user_name);
        mVipTypeIv = $(R.id.user_vip);

        // This activity receives both the refresh and the load-more callbacks; getDBFileList stops
        // whichever is running when its request ends.
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);

        mLoadMoreView = $(R.id.pull_load_more_footer);
        mLoadMoreView.setOnLoadListener(this);

        mFabUpload = $(R.id.fab_upload, this);

        mBaiduMangeTypeView = $(R.id.type_view);
        // Menu positions: 0 opens the upload task list, 1 opens the download task list and 2 asks
        // for a new folder name; the menu is dismissed after any choice.
        mBaiduMangeTypeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent uploadTaskIntent = new Intent(BaiduPanActivity.this, UploadToBaiduActivity.class);
                    startActivity(uploadTaskIntent);
                } else if (1 == position) {
                    Intent downloadTaskIntent = new Intent(BaiduPanActivity.this, DownloadToDeviceActivity.class);
                    startActivity(downloadTaskIntent);
                } else if (2 == position) {
                    new MiDialog.Builder(BaiduPanActivity.this)
                            .title(R.string.tip_new_folder)
                            .positive(R.string.confirm)
                            .negative(R.string.cancel)
                            .onNegative(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .input(getResources().getString(R.string.hint_new_folder), "", false, new MiDialog.InputCallback() {
                                @Override
                                public void onInput(@NonNull MiDialog dialog, CharSequence input) {
                                    String folderName = input.toString();
                                    // replaceFirst takes a regular expression, so "." matches the
                                    // first character, which here is the leading dot; only one
                                    // character is removed, so "..a" becomes ".a".
                                    if (folderName.startsWith(".")) {
                                        folderName = folderName.replaceFirst(".", "");
                                    }

                                    createFolder(folderName);

                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                mBaiduMangeTypeView.dismiss();
            }
        });
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.title_baidu_yun_file);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow climbs a folder when possible and closes the screen only at the
                // root, while the left text always closes it.
                if (!tryBackToParentDir())
                    finish();
            }
        });

        mTitleLayout.setLeftTextVisible(true);
        mTitleLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleLayout.setRightTxtVisible(View.GONE);
        mTitleLayout.setRightButton(R.drawable.nav_transmission_black);
        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaiduPanActivity.this, BaiduTransferActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_file_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
    }

    private void initAdapter() {
        mAdapter = new BaiduFileListAdapter(this, mFileList);
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                BaiduFileInfo fileInfo = mAdapter.getItem(position);
                // isDir 1 marks a folder; any other value is treated as a file.
                boolean isFolder = 1 == fileInfo.getIsDir();

                // Outside selection mode a folder tap opens it; inside selection mode a file tap
                // toggles it. File taps outside selection mode and folder taps inside it do
                // nothing. The title is set before the request is sent.
                if (!isSelectView && isFolder) {
                    String path = fileInfo.getPath();
                    updateTitle(fileInfo.getFilename());
                    getDBFileList(path, 0);
                } else if (isSelectView && !isFolder) {
                    updateSelectPosition(position);
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press always restarts selection mode, which clears earlier selections,
                // and then toggles the pressed item.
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
                    // The tick button enters selection mode only if it is off, so files already
                    // picked stay selected.
                    if (!isSelectView) {
                        showSelectedView(true);
                    }
                    updateSelectPosition(position);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.baidu_user_nav:
                Intent intent = new Intent(this, BaiduPanSettingActivity.class);
                startActivity(intent);
                break;

            // Sends the current selection to a device folder picked in the tree view.
            case R.id.layout_upload:
                showOneOSTreeView();
                break;

            case R.id.fab_upload:
                mBaiduMangeTypeView.showTypeView();
                break;
        }
    }

    private void getUserInfo() {
        // Cleared before the null check, so even without Baidu info the profile is not requested
        // again on later resumes.
        isFirstInto = false;

        if (null == mBaiduInfo) return;

        String accessToken = mBaiduInfo.getAccessToken();
        ServerBDUserInfoAPI api = new ServerBDUserInfoAPI(accessToken);
        api.setOnListener(new ServerBDUserInfoAPI.OnGetUserInfoListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String userId, String username, String avatarId, String avatarUrl, int vipType) {
                Log.d(TAG, "onSuccess: avatar url is " + avatarUrl);
                mUsernameTv.setText(username);

                // vipType 0, 1 and 2 pick the grey super-VIP, VIP and super-VIP badges; other
                // values leave the badge unchanged.
                if (vipType == 0) {
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip_grey);
                } else if (1 == vipType) {
                    mVipTypeIv.setImageResource(R.drawable.pic_vip);
                } else if (2 == vipType) {
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip);
                }

                RequestOptions options = new RequestOptions();
                options = RequestOptions.bitmapTransform(new CircleCrop())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .error(R.drawable.mine_head_default);
                options = options.transform(new GlideRoundTransform(BaiduPanActivity.this, 18));

                // The callback can arrive after the user has left, so the avatar load is skipped
                // once the activity is finishing.
                if (!isFinishing()) {
                    Glide.with(BaiduPanActivity.this)
                            .load(new EliCacheGlideUrl(avatarUrl))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(mAvatarIv);
                }

                // The file listing starts only after the profile request succeeds, with page 0 of
                // mCurPath.
                getDBFileList(mCurPath, 0);
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                // With ERR_DEFAULT the error message is parsed as a JSON body. errno -6 opens the
                // invalid-login dialog that leads to OauthActivity; other errno values are
                // ignored, and a body that does not parse is only printed. All other error numbers
                // become a toast.
                if (errorNo == HttpErrorNo.ERR_DEFAULT) {
                    try {
                        JSONObject jsonObject = new JSONObject(errorMsg);
                        if (jsonObject.has("errno")) {
                            int errno = jsonObject.getInt("errno");
                            if (-6 == errno) {
                                new MiDialog.Builder(BaiduPanActivity.this)
                                        .title(R.string.tips)
                                        .content(R.string.tip_baidu_login_invalid)
                                        .neutral(R.string.baidupan_authorization_again)
                                        .onNeutral(new MiDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MiDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(BaiduPanActivity.this, OauthActivity.class);
                                                intent.putExtra("Url", BAIDU_OAUTH_CODE_URL);
                                                startActivityForResult(intent, 1);
                                            }
                                        })
                                        .show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
                }
            }
        });
        api.getInfo();
    }

    private void getDBFileList(final String path, final int page) {
        if (mBaiduInfo == null) return;

        String accessToken = mBaiduInfo.getAccessToken();
        String uid = mBaiduInfo.getDeviceId();
        ServerBDFileListAPI api = new ServerBDFileListAPI(accessToken, uid);
        api.setOnListener(new ServerBDFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String url) {
                // only show the loading dialog when not triggered by pull-to-refresh
                if (mRefreshHeaderView.getType() == 0) {
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String url, int page, ArrayList<BaiduFileInfo> fileList) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // Every successful load leaves selection mode and clears the selection.
                showSelectedView(false);

                // Page 0 starts a fresh list, including the selectable set; later pages are
                // appended to what is already shown.
                if (page == 0) {
                    mFileList.clear();
                    mCanSelectList.clear();
                }

                // An empty later page means the end was reached and only shows a toast; an empty
                // page 0 shows the empty view.
                if (EmptyUtils.isEmpty(fileList)) {
                    if (page > 0) {
                        ToastHelper.showToast(R.string.all_loaded);
                    } else {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    for (BaiduFileInfo baiduFileInfo : fileList) {
                        // Only files are counted as selectable.
                        if (1 != baiduFileInfo.getIsDir()) {
                            mCanSelectList.add(baiduFileInfo);
                        }
                    }

                    mFileList.addAll(fileList);
                    mAdapter.init(mFileList, false);
                    mEmptyLayout.setVisibility(View.GONE);
                }

                // Navigation state moves only on success, so a failed request keeps the previous
                // folder and page.
                mCurPath = path;
                mCurPage = page;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();

                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });

        int sortType = 0;
        // Requests the given page of path, with 100 and sort type 0 passed unchanged on every
        // call.
        api.list(path, page, 100, sortType);
    }

    private void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    /**
     * 返回上层目录
     * @return true: 已返回上层， false: 已在根目录
     */
    private boolean tryBackToParentDir() {
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        }

        return false;
    }

    private void backToParentDir(String path) {
        // Example: "/a/b" gives "/a/", and "/a" gives "/".
        String parentPath = getParentPath(path);
        Log.d(TAG, "----Parent Path: " + parentPath + "------");
        mCurPath = parentPath;

        String title;
        // At the root the title is the tool's name; otherwise it is the last path segment. For
        // example "/a/" splits into "" and "a", giving "a".
        if (mCurPath.equals("/")) {
            title = getResources().getString(R.string.item_tool_baidu);
        } else {
            String[] tmps = mCurPath.split("/");
            title = mCurPath.split("/")[tmps.length-1];
        }

        mTitleLayout.setTitle(title);
        getDBFileList(mCurPath, 0);
    }

    private String getParentPath(String path) {
        // Drops one trailing separator, then keeps everything up to and including the last one:
        // "/a/b/" becomes "/a/b" and then "/a/".
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    private void showSelectedView(boolean show) {
        if(show) {
            // Both branches clear the selection, so entering or leaving the mode starts with
            // nothing selected; the adapter's own marks are not touched here.
            mSelectedList.clear();

            mSelectPanel.showPanel(true);
            isSelectView = true;
            mUploadDeleteView.setVisibility(View.VISIBLE);
            mFabUpload.setVisibility(View.GONE);
        } else {
            mSelectedList.clear();

            mSelectPanel.hidePanel(true);
            isSelectView = false;
            mUploadDeleteView.setVisibility(View.GONE);
            mFabUpload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the selection from scratch. With isAll, every file in mFileList is added and
     * folders are skipped; otherwise the selection stays empty. The panel count, the adapter's
     * marks and its select-all flag are then updated to match.
     */
    public void doAll(boolean isAll) {
        mSelectedList.clear();

        if (isAll) {
            for (BaiduFileInfo item : mFileList) {
                if (1 == item.getIsDir()) continue;

                mSelectedList.add(item);
            }
        }
        mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        mAdapter.init(mFileList, isAll);
        mAdapter.setSelectedAll(isAll);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectPosition(int position) {
        // Reads the adapter's current mark for this position before toggling it.
        boolean isChecked = mAdapter.mPositionSelectedList.get(position);
        mAdapter.notifyItemChanged(position);

        BaiduFileInfo item = mAdapter.getItem(position);
        // Folders cannot be selected, so their marks and the selection stay unchanged.
        if (1 == item.getIsDir()) return;

        if (isChecked) {
            // Unticking one file after select-all clears the adapter's select-all flag.
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }

            mAdapter.mPositionSelectedList.put(position, false);
            mSelectedList.remove(item);
        } else {
            mAdapter.mPositionSelectedList.put(position, true);
            mSelectedList.add(item);
        }

        if(mSelectedList.size() > 0) {
            mUploadDeleteView.setVisibility(View.VISIBLE);
            mUploadDeleteViewReplace.setVisibility(View.GONE);
        } else {
            mUploadDeleteView.setVisibility(View.GONE);
            mUploadDeleteViewReplace.setVisibility(View.VISIBLE);
        }

        // The panel shows the selected count against all selectable files, e.g. 2 of 5.
        mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
    }

    private void showOneOSTreeView() {
        // The tree view lists folders for mLoginsession; pasting into one sends the selected
        // files' ids to that path.
        ServerFileTreeView oneOSTreeView = new ServerFileTreeView(this, mLoginsession, true);
        oneOSTreeView.showPopupCenter(mTitleLayout);
        oneOSTreeView.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String tarPath) {
                Log.d(TAG, "onPaste: tarPath is " + tarPath);

                // Only file ids are collected; with nothing selected no request is made.
                ArrayList fileIds = new ArrayList<Long>();
                if (!mSelectedList.isEmpty()) {
                    for (BaiduFileInfo item : mSelectedList) {
                        fileIds.add(item.getFileId());
                    }

                    uploadToOneOS(fileIds, tarPath);
                }
            }
        });
    }

    private void uploadToOneOS(ArrayList fileIds, String remotePath) {
        if (mBaiduInfo == null) return;

        String accessToken = mBaiduInfo.getAccessToken();
        String uid = mBaiduInfo.getDeviceId();
        ServerBDDownloadAPI api = new ServerBDDownloadAPI(accessToken, uid);
        // Both outcomes leave selection mode, and only a failure shows a toast.
        api.setOnListener(new ServerBDDownloadAPI.OnDownloadListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String url) {
                dismissLoading();
                showSelectedView(false);
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                dismissLoading();
                showSelectedView(false);

                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });
        api.download(fileIds, remotePath, 2);
    }

    private void createFolder(String folderName) {
        if (mBaiduInfo == null) return;

        String accessToken = mBaiduInfo.getAccessToken();
        String uid = mBaiduInfo.getDeviceId();

        ServerBDCreateAPI api = new ServerBDCreateAPI(accessToken, uid);
        api.setOnListener(new ServerBDCreateAPI.OnCreateListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url) {
                ToastHelper.showToast(R.string.new_folder_success);

                // Starts the refresh header, whose registered listener is this activity's
                // onRefresh, so the list reloads page 0 and the new folder is listed.
                mRefreshHeaderView.startRefresh();
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });

        // Joins the name to mCurPath with one slash between them: the root gives "/new", and both
        // "/a" and "/a/" give "/a/new".
        String folderPath = "/" + folderName;
        if (!mCurPath.equals("/")) {
            folderPath = mCurPath + (mCurPath.endsWith("/") ? "" : "/") + folderName;
        }
        api.create(folderPath);
    }

    private void getToken(final String code) {
        // Exchanges the authorization code for a Baidu token; on success the loading dialog stays
        // up while updateToServer runs.
        ServerBDGetTokenAPI api = new ServerBDGetTokenAPI(code);
        api.setOnListener(new ServerBDGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String url, String token) {
                updateToServer(token);
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, errorMsg));
            }
        });
        api.getToken();
    }

    private void updateToServer(final String token) {
        // Registers the new token with the device server, using the app session and the device
        // serial.
        String session = mLoginsession.getSession();
        String uid = mLoginsession.getDeviceInfo().getSn();

        ServerBaiduTokenAPI api = new ServerBaiduTokenAPI(session, uid);
        api.setOnTokenListener(new ServerBaiduTokenAPI.OnTokenListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String url) {
                dismissLoading();

                // The token is stored locally only after the device server accepts it; getUserInfo
                // then reloads the profile and the listing.
                mBaiduInfo.setAccessToken(token);
                LoginManage.getInstance().setBaiduInfo(mBaiduInfo);

                getUserInfo();
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                dismissLoading();
                // -48004 shows the account-not-same tip with the same re-authorization route as
                // the profile failure; other errors become a toast.
                if (errorNo == -48004) {
                    new MiDialog.Builder(BaiduPanActivity.this)
                            .title(R.string.tips)
                            .content(R.string.tip_baidu_account_not_same)
                            .neutral(R.string.baidupan_authorization_again)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(BaiduPanActivity.this, OauthActivity.class);
                                    intent.putExtra("Url", BAIDU_OAUTH_CODE_URL);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .show();

                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, errorMsg));
                }
            }
        });
        api.refresh(token);
    }
}
