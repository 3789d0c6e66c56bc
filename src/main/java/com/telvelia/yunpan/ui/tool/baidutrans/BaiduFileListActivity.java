/*
 * Shows one directory of the user's Baidu netdisk, requested a page at a time, with
 * pull-to-refresh, load-more, directory navigation, multi-selection, folder creation and sending
 * selected entries to a chosen path on the OneOS device. On its first onResume the activity calls
 * getUserInfo, and only a successful answer fills the header and loads the first page of the
 * current directory through getDBFileList. Every successful listing either replaces or extends
 * mFileList and resets the selection, while mCurPath and mCurPage hold the navigation state that
 * refresh, load-more, back navigation and createFolder all read. When the stored token is
 * rejected, showAuthView starts OauthActivity with request code 1, and onActivityResult, getToken
 * and updateToServer store the new token, rerun getUserInfo and register the token with the
 * device.
 */
package com.telvelia.yunpan.ui.tool.baidutrans;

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
import com.telvelia.yunpan.model.baidu.AddTaskBean;
import com.telvelia.yunpan.model.baidu.BaiduFileInfo;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.glide.EliCacheGlideUrl;
import com.telvelia.yunpan.model.oneos.api.OneOSBaiduRegisterAPI;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDAddTaskAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDCreateAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDFileListAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDGetTokenAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDUserInfoAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBaiduTokenAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tool.baidu.BaiduPanSettingActivity;
import com.telvelia.yunpan.ui.tool.baidu.DownloadToDeviceActivity;
import com.telvelia.yunpan.ui.tool.baidu.OauthActivity;
import com.telvelia.yunpan.ui.tool.baidu.UploadToBaiduActivity;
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

public class BaiduFileListActivity extends BaseActivity implements BaseHeaderView.OnRefreshListener, BaseFooterView.OnLoadListener
, View.OnClickListener{

    private static final String TAG = "BaiduFileListActivity";

    /**
     * Authorization page handed to OauthActivity as the "Url" extra by both re-authorization
     * dialogs; the result comes back through onActivityResult with request code 1.
     */
    private static final String BAIDU_OAUTH_CODE_URL = "http://openapi.baidu.com/oauth/2.0/authorize?response_type=code&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=miandroid://baidu_netdisk&scope=netdisk&confirm_login=1&display=mobile";

    private LoginSession mLoginsession;
    /**
     * Holds the access token and device id that every Baidu request here is built from; when it is
     * null, getUserInfo, getDBFileList and createFolder return without doing anything, so the list
     * stays empty.
     */
    private BaiduInfo mBaiduInfo;

    private TitleBackLayout mTitleLayout;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private FileSelectPanel mSelectPanel;
    private BaiduManageTypeView mBaiduMangeTypeView;

    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;

    private BaiduFileListAdapter mAdapter;
    /**
     * Backing list shared with the adapter: page 0 clears it and later pages append to it, so
     * adapter positions index straight into it.
     */
    private ArrayList<BaiduFileInfo> mFileList = new ArrayList<>();
    /**
     * True while the selection panel is shown; it decides whether a row tap opens a directory or
     * toggles that row's selection, and whether Back leaves selection mode or climbs a directory.
     */
    private boolean isSelectView = false;

    /**
     * Directory whose listing is shown. It starts at the root "/", is set from a successful
     * listing, and after going up it can carry a trailing separator such as "/a/", which
     * createFolder and backToParentDir allow for.
     */
    private String mCurPath = "/";

    /**
     * Page index of the last successful listing; load-more asks for this value plus one, and it
     * only changes when a listing succeeds.
     */
    private int mCurPage = 0;

    private RelativeLayout mUploadDeleteView;
    private RelativeLayout mUploadDeleteViewReplace;
    private RelativeLayout mBaiduUserDetail;
    /**
     * Entries the user has picked, in pick order; this list, not the adapter's position map, is
     * what gets sent to the device.
     */
    private ArrayList<BaiduFileInfo> mSelectedList = new ArrayList<>();

    private ImageView mAvatarIv;
    private TextView mUsernameTv;
    private ImageView mVipTypeIv;

    /**
     * Gathers only entries whose isDir is not 1, cleared together with mFileList when page 0
     * arrives.
     */
    private ArrayList<BaiduFileInfo> mCanSelectList = new ArrayList<>();
    private ImageButton mFabUpload;
    /**
     * Lets onResume fetch user info only once; getUserInfo clears it on entry, so coming back from
     * another screen does not reload the list.
     */
    private boolean isFirstInto = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_pan);
        // Read once here; updateToServer and showOneOSTreeView use this cached session, while
        // uploadToOneOS and updateDevice fetch it again from LoginManage.
        mLoginsession = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initSystemBarStyle();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirstInto) {
            // Nothing is listed until user info succeeds, because that success callback is what
            // calls getDBFileList for the current path.
            getUserInfo();
        }
        // onStart shows the loading dialog before onResume runs, and this call hides it again; the
        // listing request then shows its own loader from its onStart callback.
        dismissLoading();
    }

    @Override
    public void onBackPressed() {
        if(isSelectView) {
            showSelectedView(false);
        } else {
            // 不处于选择模式， 处于根目录， 正常的退出， 不处于根目录， 返回父目录
            if (!tryBackToParentDir()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the OAuth screen is started with request code 1, and it returns the authorization
        // code in the "code" extra; an empty code skips the token exchange.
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
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelect) {
                // Selecting all also copies every row, directories included, into mSelectedList
                // before the bottom bars are toggled.
                doAll(isSelect);
                if (isSelect) {
                    mUploadDeleteView.setVisibility(View.VISIBLE);
                    mUploadDeleteViewReplace.setVisibility(View.GONE);
                } else {
                    mUploadDeleteView.setVisibility(View.GONE);
                    mUploadDeleteViewReplace.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDismiss() {
                // Closing the panel restores the upload button and clears every selection mark
                // through doAll(false).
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
        ((LinearLayout) $(R.id.layout_upload, this)).setEnabled(true);
        ((LinearLayout) $(R.id.layout_delete, this, View.GONE)).setEnabled(true);
        mAvatarIv = $(R.id.user_avatar);
        mUsernameTv = $(R.id.user_name);
        mVipTypeIv = $(R.id.user_vip);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);
        mLoadMoreView = $(R.id.pull_load_more_footer);
        mLoadMoreView.setOnLoadListener(this);
        mFabUpload = $(R.id.fab_upload, this);

        mBaiduMangeTypeView = $(R.id.type_view);
        mBaiduMangeTypeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 open the transfer screens with folders allowed, and position 2
                // asks for a new folder name; the type view is dismissed after any choice.
                if (position == 0) {
                    Intent intent = new Intent(BaiduFileListActivity.this, UploadToBaiduActivity.class);
                    intent.putExtra("enableFolder", true);
                    startActivity(intent);

                } else if (1 == position) {
                    Intent intent = new Intent(BaiduFileListActivity.this, DownloadToDeviceActivity.class);
                    intent.putExtra("enableFolder", true);
                    startActivity(intent);
                } else if (2 == position) {
                    // 新建文件夹
                    new MiDialog.Builder(BaiduFileListActivity.this)
                            .title(R.string.tip_new_folder)
                            .positive(R.string.confirm)
                            .negative(R.string.cancel)
                            .onNegative(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .input(getResources().getString(R.string.hint_new_folder ), "",
                                    false, new MiDialog.InputCallback(){
                                        @Override
                                        public void onInput(@NonNull MiDialog dialog, CharSequence input) {
                                            String inputCs = input.toString();
                                            // Strips only the first character, which is the
                                            // leading dot here, so "..x" becomes ".x" and ".x"
                                            // becomes "x" before createFolder runs.
                                            if (inputCs.startsWith(".")) {
                                                inputCs = inputCs.replaceFirst(".","");
                                            }
                                            createFolder(inputCs);
                                            dialog.dismiss();
                                        }
                            }).show();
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
                // The title back arrow climbs one directory and closes the screen only at the
                // root, whereas the left text at 255 always closes it regardless of depth.
                if (!tryBackToParentDir()) {
                    finish();
                }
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
                // The right title button opens the device transfer list and does not depend on the
                // current directory or selection.
                Intent intent = new Intent(BaiduFileListActivity.this, BDTransByDeviceActivity.class);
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
        // The adapter is built over mFileList itself, so later changes to that list show up after
        // a notify call.
        mAdapter = new BaiduFileListAdapter(this, mFileList);
        mAdapter.setFolderAble(true);

        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                BaiduFileInfo file = mAdapter.getItem(position);
                // Outside selection mode a directory row opens that directory from page 0 and sets
                // the title to its name at once, before the listing returns; file rows do nothing
                // until selection mode is on.
                boolean isDir = (1 == file.getIsDir()) ? true : false;
                if(!isSelectView && isDir) {
                    String path = file.getPath();
                    updateTitle(file.getFilename());
                    getDBFileList(path, 0);
                } else if(isSelectView) {
                    updateSelectPosition(position);
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press always enters selection mode and then toggles the pressed row, so
                // it starts as the only selected entry because showSelectedView(true) clears
                // mSelectedList first.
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
                    // The row's select button enters selection mode only if needed, so a second
                    // tap toggles that row without clearing the entries already chosen.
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
            case R.id.fab_upload:
                // The floating button opens the action menu whose item positions are handled in
                // initViews.
                mBaiduMangeTypeView.showTypeView();
                break;

            case R.id.baidu_user_nav:
                startActivity(new Intent(BaiduFileListActivity.this, BaiduPanSettingActivity.class));
                break;

            case R.id.layout_upload:
                // upload tree view
                showOneOSTreeView();
                break;

            case R.id.layout_delete:
                break;


        }
    }

    @Override
    public void onLoad(BaseFooterView footerView) {
        // Load-more is delayed 300 ms on the footer view and asks for the page after the last one
        // that succeeded, for example page 3 after pages 0 to 2 loaded.
        footerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 加载上拉数据
                getDBFileList(mCurPath, mCurPage + 1);
            }
        }, 300);
    }

    @Override
    public void onRefresh(BaseHeaderView headerView) {
        // 下拉刷新
        headerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refresh always restarts at page 0 of the current directory, which clears both
                // lists once the answer arrives.
                getDBFileList(mCurPath, 0);
            }
        }, 300);
    }

    // getUserInfo  该百度用户在服务器的 accesstoken是否过期的判定， 如果有效，得到user info (nickname, user avatar)， 返回错误后，调用重新授权流程
    private void getUserInfo () {
        // Cleared before the null check, so even with no Baidu info the first onResume does not
        // try again; the OAuth flow calls this again after storing a new token.
        isFirstInto = false;
        if (mBaiduInfo == null) return;
        String accessToken = mBaiduInfo.getAccessToken();
        ServerBDUserInfoAPI api = new ServerBDUserInfoAPI(accessToken);
        api.setOnListener(new ServerBDUserInfoAPI.OnGetUserInfoListener() {
            @Override
            public void onSuccess(String tag, String nickName, String userName, String avatarUrl, int vipType) {
                Log.d(TAG, "onSuccess: avatar url is " + avatarUrl);
                mUsernameTv.setText(nickName);
                // VIP types 0, 1 and 2 each pick an icon; any other value leaves the icon as it
                // was.
                if (vipType == 0) {
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip_grey);
                } else if (1 == vipType) {
                    mVipTypeIv.setImageResource(R.drawable.pic_vip);
                } else if (2 == vipType){
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip);
                }

                RequestOptions headerOptions = new RequestOptions();
                headerOptions = RequestOptions.bitmapTransform(new CircleCrop())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .error(R.drawable.mine_head_default);

                RequestOptions options = headerOptions
                        .transform(new GlideRoundTransform(BaiduFileListActivity.this, 18));
                // Skips the avatar load once the activity is finishing, since the callback can
                // arrive after the user has left.
                if (!isFinishing()){
                    Glide.with(BaiduFileListActivity.this)
                            .load(new EliCacheGlideUrl(avatarUrl))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(mAvatarIv);
                }

                // The first listing is chained here, so a failed user-info call leaves the list
                // unloaded and may instead offer re-authorization.
                getDBFileList(mCurPath, 0);
            }

            @Override
            public void onFailure(String tag, int errorNo, String response) {
                // With ERR_DEFAULT the body is parsed as JSON, and only a Baidu errno of -6 opens
                // the re-authorization dialog; any other errno, or a body that is not JSON, shows
                // nothing to the user.
                if (errorNo == HttpErrorNo.ERR_DEFAULT ){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("errno")) {
                            int baiduErr = jsonObject.getInt("errno");
                            if ( baiduErr == -6 ) {
                                showAuthView();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, response));
                }
            }

            @Override
            public void onStart(String tag) {

            }
        });
        api.getInfo();
    }

    private void getDBFileList(final String path, final int page) {
        if (mBaiduInfo == null) return;
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDFileListAPI api = new ServerBDFileListAPI(accessToken, deviceId);
        api.setOnListener(new ServerBDFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
                // Shows the blocking loader only when the pull header's type is 0, so this listing
                // call may skip it while the header is in another state.
                if (mRefreshHeaderView.getType() == 0) {
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String tag, final int getPage, ArrayList<BaiduFileInfo> list) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // Every successful listing leaves selection mode, because the selection marks are
                // kept per row position and would point at the wrong rows once the list changes.
                showSelectedView(false);

                // Page 0 replaces the list and later pages append to it.
                if (getPage == 0) {
                    mFileList.clear();
                    mCanSelectList.clear();
                }
                // An empty later page only reports that everything is loaded and keeps the rows
                // already shown, while an empty page 0 shows the empty layout over the cleared
                // list.
                if (EmptyUtils.isEmpty(list)) {
                    if (getPage > 0 ) {
                        ToastHelper.showToast(R.string.all_loaded);
                    } else {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    for (BaiduFileInfo baiduFileInfo : list) {
                        int isDir = baiduFileInfo.getIsDir();
                        if (1 != isDir) {
                            mCanSelectList.add(baiduFileInfo);
                        }
                    }
                    mFileList.addAll(list);
                    mAdapter.init(mFileList, false);
                    mEmptyLayout.setVisibility(View.GONE);
                }
                // Path and page are committed only on success, so a failed request leaves
                // load-more and back navigation working from the previous directory.
                mCurPath = path;
                mCurPage = getPage;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int errorNo, String response) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // Here -6 arrives as the error number itself, unlike getUserInfo, which reads it
                // from the JSON body.
                if (errorNo == -6) {
                    showAuthView();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, response));
                }
            }
        });
        // Asks for the given page of this path; the remaining two arguments are fixed for every
        // listing.
        api.list(path, page,  100, 0);
    }

    private void showAuthView() {
        new MiDialog.Builder(BaiduFileListActivity.this)
                .title(R.string.tips)
                .content(R.string.tip_baidu_login_invalid)
                .neutral(R.string.baidupan_authorization_again)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(BaiduFileListActivity.this, OauthActivity.class);
                        intent.putExtra("Url", BAIDU_OAUTH_CODE_URL);
                        // Request code 1 is the value onActivityResult checks before it reads the
                        // returned code.
                        startActivityForResult(intent, 1);
                    }
                }).show();
    }

    private void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    private boolean tryBackToParentDir() {
        // Only the exact string "/" counts as the root, so a parent path such as "/a/" still
        // climbs again on the next Back.
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        } else {
            return false;
        }
    }

    private void backToParentDir(String curPath) {
        // For example "/a/b" gives "/a/", and "/a/" then gives "/", which is where the root title
        // is used.
        String parentPath = getParentPath(curPath);
        Log.d(TAG, "----Parent Path: " + parentPath + "------");
        mCurPath = parentPath;
        String title;
        if (mCurPath.equals("/")) {
            // 返回到根目录 设置根目录名字
            title = getResources().getString(R.string.item_tool_baidu);
        } else {
            // split drops trailing empty strings, so "/a/" gives ["", "a"] and the title becomes
            // "a".
            String[] subTitle = mCurPath.split("/");
            title = subTitle[subTitle.length-1];
        }
        mTitleLayout.setTitle(title);
        // 根据path 获取当前目录下的文件
        getDBFileList(mCurPath, 0);
    }

    private String getParentPath(String curPath) {
        // A trailing separator is dropped first so the search finds the parent's separator:
        // "/a/b/" becomes "/a/b", lastIndexOf gives 2, and the result is "/a/". With "/a" the
        // index is 0, which gives "/".
        if (curPath.endsWith(File.separator)) {
            curPath = curPath.substring(0, curPath.length() - 1);
        }
        int index = curPath.lastIndexOf(File.separator);
        return curPath.substring(0, index + 1);
    }

    private void showSelectedView(boolean isShow) {
        if (isShow) {
            // Both entering and leaving selection mode clear mSelectedList; only the panel, the
            // bottom bar and the floating button differ.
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

    public void doAll(boolean select) {
        // Rebuilds mSelectedList from scratch, so select-all holds every loaded row once and
        // deselect-all holds none, and the panel count becomes total rows against selected rows.
        mSelectedList.clear();
        if (select) {
            for (BaiduFileInfo fileItem : mFileList) {
                mSelectedList.add(fileItem);
            }
        }
        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());

        // The adapter is reinitialised with the same list and the new flag, so every row shows the
        // same selected state.
        mAdapter.init(mFileList, select);
        mAdapter.setSelectedAll(select);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectPosition(int position) {
        // Reads the row's mark before flipping it; notifyItemChanged only schedules a rebind, and
        // the rebind happens on a later layout pass, so it still sees the new value stored below.
        boolean isSelected = mAdapter.mPositionSelectedList.get(position);
        mAdapter.notifyItemChanged(position);
        BaiduFileInfo fileItem = mAdapter.getItem(position);

        if (isSelected) {
            // Clearing any single row also clears the adapter's select-all flag, so the panel no
            // longer reports every row as chosen.
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }
            mAdapter.mPositionSelectedList.put(position, false);
            mSelectedList.remove(fileItem);
        } else {
            mAdapter.mPositionSelectedList.put(position, true);
            // 添加到选择的列表中
            mSelectedList.add(fileItem);
        }
        // The action bar is shown while at least one entry is selected, and the placeholder bar
        // takes its place when the count drops to zero.
        if (mSelectedList.size() > 0) {
            mUploadDeleteView.setVisibility(View.VISIBLE);
            mUploadDeleteViewReplace.setVisibility(View.GONE);
        } else {
            mUploadDeleteView.setVisibility(View.GONE);
            mUploadDeleteViewReplace.setVisibility(View.VISIBLE);
        }

        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void showOneOSTreeView() {
        ServerFileTreeView treeView = new ServerFileTreeView(this, mLoginsession, true);
        treeView.showPopupCenter(mTitleLayout);
        treeView.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String tarPath) {
                Log.d(TAG, "onPaste: tarPath is " + tarPath);
                // Each selected entry becomes one task carrying its file id as a string, its path,
                // its size and its isDir flag; with nothing selected, picking a target does
                // nothing.
                ArrayList<AddTaskBean> list = new ArrayList<AddTaskBean>();
                if (!mSelectedList.isEmpty()) {
                    for (BaiduFileInfo fileInfo : mSelectedList) {
                        long id = fileInfo.getFileId();
                        String path = fileInfo.getPath();
                        long size = fileInfo.getSize();
                        int isDir = fileInfo.getIsDir();
                        list.add(new AddTaskBean(String.valueOf(id), path, size, isDir));
                    }
                    uploadToOneOS(list, tarPath);
                }
            }
        });
    }

    private void uploadToOneOS(ArrayList<AddTaskBean> fsids,String path) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) return;
        // An empty task list shows the upload tip instead of sending a request.
        if (EmptyUtils.isEmpty(fsids)) {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
            return;
        }
        OneOSBDAddTaskAPI api = new OneOSBDAddTaskAPI(session);
        api.setOnListener(new OneOSBDAddTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                // Success and failure both leave selection mode, so the user has to select again
                // for another transfer.
                showSelectedView(false);
            }

            @Override
            public void onFailure(String tag, int errorNo, String response) {
                dismissLoading();
                showSelectedView(false);
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, response));
            }
        });
        Log.d(TAG, "uploadBydevice: mUploadFileList is " + fsids.toString());
        api.addDownload(fsids, path);
    }

    private void createFolder(String folderName) {
        if (mBaiduInfo == null) return;
        String accesstoken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDCreateAPI api = new ServerBDCreateAPI(accesstoken, deviceId);
        api.setOnListener(new ServerBDCreateAPI.OnCreateListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.new_folder_success);
                // After a folder is created, the listing is refreshed through the pull header
                // rather than by calling getDBFileList directly, so it goes through onRefresh and
                // its 300 ms delay.
                mRefreshHeaderView.startRefresh();
            }

            @Override
            public void onFailure(String tag, int errorNo, String response) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, response));
            }
        });
        String tarPath;
        // Avoids a double slash when the path already ends with a separator: "/" with "x" gives
        // "/x", "/a/" with "x" gives "/a/x", and "/a" with "x" gives "/a/x".
        if (mCurPath.endsWith("/")) {
            tarPath = mCurPath + folderName;
        } else {
            tarPath = mCurPath + "/" + folderName;

        }
        api.create(tarPath);
    }

    private void getToken(String code) {
        // Second step of re-authorization: the code from OauthActivity is exchanged for a token,
        // and success goes straight to updateToServer without hiding the loader, which that
        // request shows again anyway.
        ServerBDGetTokenAPI api = new ServerBDGetTokenAPI(code);
        api.setOnListener(new ServerBDGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String token) {
                updateToServer(token);
            }

            @Override
            public void onFailure(String tag, int errorNo, String response) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, response));
            }
        });
        api.getToken();
    }

    private void updateDevice(final String accessToken) {
        // Registers the new token with the OneOS device; it only logs the returned device id and
        // does not store it in mBaiduInfo.
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) return;
        OneOSBaiduRegisterAPI api = new OneOSBaiduRegisterAPI(session);
        api.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String deviceId) {
                dismissLoading();
                Log.d(TAG, "onSuccess: device id is " + deviceId);
            }

            @Override
            public void onFailure(String tag, int errorNo, String response) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, response));
            }
        });
        api.register(true, accessToken);
    }

    private void updateToServer(final String token) {
        // Sends the new token to the server for the logged-in session and its device serial
        // number; the token is kept locally only after this succeeds.
        ServerBaiduTokenAPI api = new ServerBaiduTokenAPI(mLoginsession.getSession(), mLoginsession.getDeviceInfo().getSn());
        api.setOnTokenListener(new ServerBaiduTokenAPI.OnTokenListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                // Stores the token in the shared BaiduInfo before calling getUserInfo, which reads
                // it back from mBaiduInfo and then reloads the current directory.
                mBaiduInfo.setAccessToken(token);
                LoginManage.getInstance().setBaiduInfo(mBaiduInfo);
                getUserInfo();
                updateDevice(token);
            }

            @Override
            public void onFailure(String tag, int errorNo, String response) {
                dismissLoading();
                // Error -48004 offers the same OAuth restart as showAuthView, but with its own
                // message; every other error only shows a toast.
                if (errorNo == -48004) {
                    // 帐号不匹配
                    new MiDialog.Builder(BaiduFileListActivity.this)
                            .title(R.string.tips)
                            .content(R.string.tip_baidu_account_not_same)
                            .neutral(R.string.baidupan_authorization_again)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(BaiduFileListActivity.this, OauthActivity.class);
                                    intent.putExtra("Url", BAIDU_OAUTH_CODE_URL);
                                    startActivityForResult(intent, 1);
                                }
                            }).show();

                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, response));
                }

            }
        });
        api.refresh(token);
    }
}
