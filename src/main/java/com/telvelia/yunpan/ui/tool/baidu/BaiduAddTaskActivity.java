/*
 * Adds offline download tasks to a Baidu account, either from a typed link or magnet URI or from a
 * torrent file already stored in the account. On creation it builds both tab layouts and fetches
 * the account's torrent files (category 7) into mFileList, which backs the list view. An http link
 * is submitted at once through addOfflineDownload with type 5. A magnet URI (type 4) or a
 * confirmed torrent (type 2) first goes through getDownLoadInfo, whose result supplies the remote
 * URL, file names and selection before addOfflineDownload is called. On success the input is
 * cleared and a tip appears with a link to the transfer screen.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.baidu.BDBtListAdapter;
import com.telvelia.yunpan.model.baidu.BaiduFileInfo;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDCategoryListAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDDownloadAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDQuerysInfoAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.ReboundScrollView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduAddTaskActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BaiduAddTaskActivity";

    public BDBtListAdapter mAdapter;

    private ArrayList<BaiduFileInfo> mFileList = new ArrayList<>();

    private TextView mLinkAddTv;

    private TextView mBtAddTv;

    private TextView mBtLine;

    private TextView mLinkLine;

    private ReboundScrollView mLayoutLinkNav;

    private RelativeLayout mLayoutBtNav;

    private EditText mUriTxt;

    private Button mDownloadBtn;

    private RelativeLayout mAddTipsLayout;
    private TextView mTipsTxt;

    private LoginSession mLoginSession;
    private BaiduInfo mBaiduInfo;
    private boolean isOfflineDownload = false;
    private EmptyLayout mEmptyLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_add_offlinedownload);
        initSystemBarStyle();
        // Read once at creation; every API call in this class takes its access token and device id
        // from this object.
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
        initBtDownloadViews();
    }

    private void initViews() {
        initEmptyLayout();
        TextView backBtn = $(R.id.btn_back, this);
        mUriTxt = $(R.id.editext_uri);
        mUriTxt.addTextChangedListener(watcher);
        mTipsTxt = $(R.id.txt_offline_tips);
        mDownloadBtn = $(R.id.btn_download, this);
        mLinkAddTv = $(R.id.link_add, this);
        mBtAddTv = $(R.id.bt_add, this);
        mLinkLine = $(R.id.line_link);
        mBtLine = $(R.id.line_bt);
        // The initial state shows the link tab, hides the torrent tab, and keeps the success tip
        // hidden until a task is added.
        mLayoutBtNav = $(R.id.layout_nav_bt_down, View.GONE);
        mLayoutLinkNav = $(R.id.layout_nav_link_down, View.VISIBLE);
        mAddTipsLayout = $(R.id.layout_addtask_tip, View.GONE);
        // These locals exist only so the views are registered with this activity's onClick, which
        // handles their ids.
        TextView seeTaskTv = $(R.id.text_see_task, this);
        ImageView closeIv = $(R.id.iv_close, this);
    }


    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_file_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_no_torrent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            // Runs on every onStart, so text typed earlier is overwritten with the extra each time
            // the screen becomes visible again.
            String clipContext = intent.getStringExtra("clipContext");
            mUriTxt.setText(clipContext);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.link_add:
                mLinkAddTv.setTextColor(getResources().getColor(R.color.primary));
                mBtAddTv.setTextColor(getResources().getColor(R.color.black));
                mBtLine.setVisibility(View.GONE);
                mLinkLine.setVisibility(View.VISIBLE);
                mLayoutBtNav.setVisibility(View.GONE);
                mLayoutLinkNav.setVisibility(View.VISIBLE);
                break;
            case R.id.bt_add:
                mLinkAddTv.setTextColor(getResources().getColor(R.color.black));
                mBtAddTv.setTextColor(getResources().getColor(R.color.primary));
                mBtLine.setVisibility(View.VISIBLE);
                mLinkLine.setVisibility(View.GONE);
                mLayoutBtNav.setVisibility(View.VISIBLE);
                mLayoutLinkNav.setVisibility(View.GONE);
                break;
            case R.id.iv_close:
                mAddTipsLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_download:
                String trim = Uri.encode(mUriTxt.getText().toString(), "-![.:/,%?&=]");
                // 5: link download, 4: magnet download
                if (trim.toLowerCase().startsWith("http") || trim.toLowerCase().startsWith("https")) {
                    // The prefix test ignores case, and "http" also matches https links; such
                    // links are submitted directly, with null bdUrl, task name and selection.
                    addOfflineDownload(5, trim, null, null, null);
                } else if (trim.toLowerCase().startsWith("magnet")) {
                    // A magnet URI is queried for its file list first; the task is only added from
                    // that query's success callback.
                    getDownLoadInfo(4, trim);
                } else {
                    ToastHelper.showToast(R.string.tip_add_task_link_error);
                }
                break;
            case R.id.text_see_task:
                // isOfflineDownload is never changed in this class, so the transfer screen always
                // receives false here.
                Intent intent = new Intent(this, BaiduTransferActivity.class);
                intent.putExtra("isOfflineDownload",isOfflineDownload);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The download button is enabled only while the field has text; typing also hides the
            // "task added" tip.
            if (s.length() > 0) {
                mAddTipsLayout.setVisibility(View.GONE);
                mDownloadBtn.setEnabled(true);
            } else {
                mDownloadBtn.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 添加离线下载任务
     *
     * @param type
     * @param url
     */
    private void addOfflineDownload(int type, String url, String bdUrl, String taskName, String selected) {
        // An empty url returns silently, with no loading indicator and no message.
        if (!TextUtils.isEmpty(url)) {
            String accessToken = mBaiduInfo.getAccessToken();
            String deviceId = mBaiduInfo.getDeviceId();
            ServerBDDownloadAPI downloadAPI = new ServerBDDownloadAPI(accessToken, deviceId);
            downloadAPI.setOnListener(new ServerBDDownloadAPI.OnDownloadListener() {
                @Override
                public void onStart(String path) {
                    // The loading indicator is shown on start and dismissed on both success and
                    // failure.
                    showLoading(R.string.loading, true);
                }
                @Override
                public void onSuccess(String path) {
                    dismissLoading();
                    notifyDownloadResult(true);
                }
                @Override
                public void onFailure(String path, int query, String extra) {
                    dismissLoading();
                    notifyDownloadResult(false);
                }
            });
            downloadAPI.setDownloadInfo(bdUrl, url, taskName, selected);
            // type is 5 for a link, 4 for a magnet, or 3 for a confirmed torrent, as chosen by the
            // callers.
            downloadAPI.download(null, "/\u767e\u5ea6\u79bb\u7ebf\u4e0b\u8f7d/", type);
        }
    }

    private void notifyDownloadResult(boolean ret) {
        if (ret) {
            // Clearing the text fires the watcher with length 0, which disables the download
            // button again.
            mUriTxt.getText().clear();
            mAddTipsLayout.setVisibility(View.VISIBLE);
        } else {
            ToastHelper.showToast(getString(R.string.tip_aria_add_failed));
        }
    }

    /**
     * bt 列表
     */
    private void initBtDownloadViews() {
        ListView listview = $(R.id.listview);
        // The ListView shows the empty layout whenever the adapter has no rows;
        // getTorrentFromServer also sets its visibility explicitly.
        listview.setEmptyView(mEmptyLayout);
        listview.setVisibility(View.VISIBLE);
        // The row callback passed here does nothing; taps are handled by the item click listener
        // below.
        mAdapter = new BDBtListAdapter(this, mFileList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mFileList, the same list the adapter was built over.
                BaiduFileInfo baiduFileInfo = mFileList.get(position);
                if (baiduFileInfo != null) {
                    showAddDialog(baiduFileInfo);
                }
            }
        });
        mAdapter.notifyDataSetChanged(true);
        // Starts the torrent listing as soon as the list view is set up during onCreate.
        getTorrentFromServer();
    }

    private void showAddDialog(final BaiduFileInfo file) {
        // Hides any earlier success tip before asking to confirm the new torrent task.
        mAddTipsLayout.setVisibility(View.GONE);
        new MiDialog.Builder(this)
                .title(R.string.title_add_bt_to_task)
                .content(file.getFilename())
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        // Confirming starts the same query path as a magnet link, with type 2 and
                        // the torrent's path in the account.
                        dialog.dismiss();
                        // 2: bt download
                        getDownLoadInfo(2, file.getPath());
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

    private void getTorrentFromServer() {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDCategoryListAPI catrgoryListAPI = new ServerBDCategoryListAPI(accessToken, deviceId);
        catrgoryListAPI.setOnListener(new ServerBDCategoryListAPI.OnFileListListener() {
            @Override
            public void onStart(String path) {
                showLoading(R.string.loading, true);
            }
            @Override
            public void onSuccess(String path, int query, ArrayList<BaiduFileInfo> fileList) {
                dismissLoading();
                // A non-empty result replaces mFileList in place; an empty result only shows the
                // empty layout.
                if (!EmptyUtils.isEmpty(fileList)) {
                    mEmptyLayout.setVisibility(View.GONE);
                    mFileList.clear();
                    mFileList.addAll(fileList);
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            }
            @Override
            public void onFailure(String path, int query, String extra) {
                dismissLoading();
                // Failures are reported through HttpErrorNo's mapping of the Baidu error code and
                // extra text.
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(query, extra));
            }
        });
        // torrent category, start page, page size
        catrgoryListAPI.list(7, 0, 1000);
    }

    /**
     * Get downlod info from bt or magnet uri
     *
     * @param type
     */
    private void getDownLoadInfo(final int type, final String srcPath) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDQuerysInfoAPI querysInfoAPI = new ServerBDQuerysInfoAPI(accessToken, deviceId);
        querysInfoAPI.setOnListener(new ServerBDQuerysInfoAPI.OnOperateListener() {
            @Override
            public void onStart(String path) {
                showLoading(R.string.baidu_querys_info, true);
            }
            @Override
            public void onSuccess(String path, String remoteUrl, JSONArray jsonList) {
                dismissLoading();
                // A torrent query (type 2) is submitted as task type 3; a magnet query keeps type
                // 4.
                int realType = type;
                // a bt query becomes a bt task
                if (type == 2) {
                    realType = 3;
                }
                String taskList = "";
                String selected = "";
                // Builds task names joined by ';' and 1-based file numbers joined by ','. For
                // three files a, b, c this gives taskList "a;b;c" and selected "1,2,3", so every
                // file is selected. An entry that fails to parse is skipped, but the numbering
                // still advances: if b fails, the result is "a;c" and "1,3". An empty array leaves
                // both strings empty.
                for (int i = 0; i < jsonList.length(); i++) {
                    try {
                        JSONObject file_name = jsonList.getJSONObject(i);
                        String fileName = file_name.getString("file_name");
                        if (i != 0) {
                            selected += ("," + String.valueOf(i + 1));
                        } else {
                            selected = String.valueOf(i + 1);
                            taskList = fileName;
                        }
                        if (i != 0) {
                            taskList += (";" + fileName);
                        }
                        Log.d(TAG, "onSuccess: task name is " + taskList);
                        Log.d(TAG, "onSuccess: selected is " + selected);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // srcPath is the magnet URI or torrent path, and remoteUrl from the query is
                // passed as bdUrl.
                addOfflineDownload(realType, srcPath, remoteUrl, taskList, selected);
            }

            @Override
            public void onFailure(String path, int query, String extra) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(query, extra));
            }
        });
        // The query type is the one the caller chose: 4 for a magnet or 2 for a torrent.
        querysInfoAPI.querys(type, srcPath);
    }
}
