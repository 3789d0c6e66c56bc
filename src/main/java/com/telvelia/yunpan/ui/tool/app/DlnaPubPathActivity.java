/*
 * Lets the user choose which folders under "public/" are published over DLNA, limited to five at a
 * time. Each resume or pull-to-refresh runs dlnaConf(null), which loads the server's default and
 * append path lists and then lists "public/" so rows already in the append list start checked.
 * Saving asks for confirmation, then builds a path list and sends it through the same conf
 * request. On success reloadDlna requests a rescan and closes the screen. mSeletedList is shared:
 * the adapter's checkboxes change it and saveUpdate reads it.
 */
package com.telvelia.yunpan.ui.tool.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.api.OneOSListDirAPI;
import com.telvelia.yunpan.model.oneos.api.dlna.OneOSDlnaAPI;
import com.telvelia.yunpan.model.oneos.api.dlna.OneOSDlnaConfAPI;
import com.telvelia.yunpan.model.oneos.comp.OneOSFileNameComparator;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.refresh.NormalHeaderView;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class DlnaPubPathActivity extends BaseActivity {

    private static final String TAG = "DlnaPathActivity";
    /**
     * These two fixed paths are not listed rows, so saveUpdate keeps them only when the server's
     * append list already holds them.
     */
    private static final String USB_PATH = "/sata/usbdisk";
    private static final String DOWNLOAD_PATH = "/sata/download/complete";

    /**
     * Refilled from the server's default list on every successful conf response.
     */
    private ArrayList<String> mDefalutPathList = new ArrayList<>();
    /**
     * Refilled from the server's append list on every conf response. It decides which rows start
     * checked and whether the fixed USB and download paths are kept on save.
     */
    private ArrayList<String> mAppendPathList = new ArrayList<>();

    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Holds the same OneOSFile objects that are in mFileList, so contains and remove in the
     * adapter find them. The adapter stops it from growing past five entries.
     */
    private ArrayList<OneOSFile> mSeletedList = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private NormalHeaderView mRefreshHeaderView;
    private PathListAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_public_path);
        initSystemBarStyle();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so unsaved checkbox changes are lost when the activity comes
        // back to the front.
        dlnaConf(null);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {

        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.title_dlna_public_path);
        titleBackLayout.setRightTxtVisible(View.VISIBLE);
        titleBackLayout.setRightTxtVisible(View.VISIBLE);
        titleBackLayout.setRightTxt(R.string.text_save);
        titleBackLayout.setOnRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSureDialog();
            }
        });

        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(DlnaPubPathActivity.this));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.line_common_weight)
                .showLastDivider()
                .build());

        mAdapter = new PathListAdapter(DlnaPubPathActivity.this, mFileList);
        mRecyclerView.setAdapter(mAdapter);

        // 刷新控件
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(final BaseHeaderView headerView) {
                // Waits 300 ms before reloading, then follows the same path as onResume; the
                // header stops spinning in the response callbacks.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dlnaConf(null);
                    }
                }, 300);
            }
        });

    }


    /**
     * A null pathList only reads the configuration and then lists the folders; a non-null list is
     * passed to the request through setPath, and on success the screen moves on to the rescan. A
     * failure clears the spinners without a toast and leaves the rows as they were.
     */
    private void dlnaConf(final ArrayList pathList) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) return;
        OneOSDlnaConfAPI dlnaConfAPI = new OneOSDlnaConfAPI(loginSession);
        dlnaConfAPI.setListener(new OneOSDlnaConfAPI.OnConfListener() {

            @Override
            public void onStart(String reqTag) {
                if (pathList != null) {
                    showLoading(R.string.txt_saving);
                } else {
                    showLoading(R.string.loading);
                }
            }

            @Override
            public void onSuccess(String reqTag, JSONArray defaultList, JSONArray appendList) {
                mDefalutPathList.clear();
                mAppendPathList.clear();

                // A JSONException at one index is logged and that entry is skipped; the loop goes
                // on with the remaining entries.
                for (int i = 0; i < defaultList.length(); i++) {
                    try {
                        String path = (String) defaultList.get(i);
                        mDefalutPathList.add(path);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for (int i = 0; i < appendList.length(); i++) {
                    try {
                        String path = (String) appendList.get(i);
                        mAppendPathList.add(path);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // In both branches the local lists already match the server's response before the
                // next step runs.
                if (pathList != null) {

                    reloadDlna();
                } else {
                    getFileTreeFromServer();
                }
            }

            @Override
            public void onFailure(String reqTag, int errorNo, String errorMsg) {
                DlnaPubPathActivity.this.dismissLoading();
                mRefreshHeaderView.stopRefresh();
            }
        });
        if (pathList != null) {
            dlnaConfAPI.setPath(pathList);
        }
        dlnaConfAPI.conf();
    }

    private void getFileTreeFromServer() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) return;

        // Lists the "public/" share; the "dir" argument is passed later in list().
        OneOSListDirAPI fileListAPI = new OneOSListDirAPI(loginSession, "public/");
        fileListAPI.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {

            @Override
            public void onStart(String reqTag) {
            }

            @Override
            public void onSuccess(String reqTag, String path, ArrayList<OneOSFile> arrayList) {
                mRefreshHeaderView.stopRefresh();
                DlnaPubPathActivity.this.dismissLoading();
                // The selection is cleared before new rows are shown. It is then refilled with
                // every listed folder that the server has in its append list.
                mFileList.clear();
                // Both lists are cleared together because selected entries must be objects from
                // the new mFileList. Old objects left behind would never match a row again.
                mSeletedList.clear();

                if (!EmptyUtils.isEmpty(arrayList)) {
                    mFileList.addAll(arrayList);
                }
                // Rows are sorted by name before the selection pass, so the checked rows are added
                // to mSeletedList in display order.
                Collections.sort(mFileList, new OneOSFileNameComparator());
                for (OneOSFile file : mFileList) {
                    // Matching is by exact path string. For example, an append entry
                    // "/public/Movies" checks only a row whose getPath() returns that same string.
                    if (mAppendPathList.contains(file.getPath())) {
                        mSeletedList.add(file);
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String reqTag, int errorNo, String errorMsg) {
                DlnaPubPathActivity.this.dismissLoading();
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, errorMsg));
            }
        });
        fileListAPI.list("dir");
    }


    /**
     * The confirm button saves. Cancel discards local edits by reloading the configuration from
     * the server.
     */
    private void showSureDialog() {
        new MiDialog.Builder(DlnaPubPathActivity.this)
                .title(R.string.tips)
                .content(R.string.tip_sure_dlna_path)
                .positive(R.string.confirm).onPositive(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(MiDialog dialog, DialogAction which) {
                dialog.dismiss();
                saveUpdate();
            }
        })
                .negative(R.string.cancel).onNegative(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(MiDialog dialog, DialogAction which) {
                dialog.dismiss();
                dlnaConf(null);
            }
        }).show();
    }

    /**
     * Order is download path, then USB path, then the selected folders in the order they were
     * checked. Example: append list [DOWNLOAD_PATH, "/public/a"] with only row b selected gives
     * [DOWNLOAD_PATH, path of b], so "/public/a" is dropped.
     */
    private void saveUpdate() {

        ArrayList<String> updatePathList = new ArrayList<>();
        if (mAppendPathList.contains(DOWNLOAD_PATH)) {
            updatePathList.add(DOWNLOAD_PATH);
        }
        if (mAppendPathList.contains(USB_PATH)) {
            updatePathList.add(USB_PATH);
        }

        for (int i = 0; i < mSeletedList.size(); i++) {
            OneOSFile oneOSFile = mSeletedList.get(i);
            updatePathList.add(oneOSFile.getPath());
        }
        dlnaConf(updatePathList);
    }

    private void reloadDlna() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) return;
        // A rescan is requested only when getVerno() is at least 5010301. Otherwise the saved
        // configuration is reported as a success and the screen closes.
        if (loginSession.getOneOSInfo().getVerno() >= 5010301) {
            OneOSDlnaAPI api = new OneOSDlnaAPI(loginSession);
            api.setListener(new OneOSDlnaAPI.OnListFileListener() {

                @Override
                public void onSuccess(String reqTag) {
                    DlnaPubPathActivity.this.dismissLoading();
                    ToastHelper.showToast(R.string.txt_save_success);
                    DlnaPubPathActivity.this.finish();
                }

                @Override
                public void onFailure(String reqTag, int errorNo, String errorMsg) {
                    DlnaPubPathActivity.this.dismissLoading();
                    ToastHelper.showToast(R.string.txt_save_failed);
                }

                @Override
                public void onStart(String reqTag) {
                }
            });
            // On failure only a toast is shown and the activity stays open; the configuration sent
            // before the rescan is not undone.
            api.cmd("rescan");
        } else {
            DlnaPubPathActivity.this.dismissLoading();
            ToastHelper.showToast(R.string.txt_save_success);
            DlnaPubPathActivity.this.finish();
        }
    }

    /**
     * Inner class, so it reads and changes the activity's mSeletedList directly; each row shows
     * the folder name and a checkbox.
     */
    public class PathListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {

        private Context mContext;

        public PathListAdapter(Context context, @Nullable ArrayList<OneOSFile> datas) {
            super(R.layout.item_listview_dlna_path, datas);
            this.mContext = context;
        }

        @Override
        protected void convert(final BaseViewHolder holder, final OneOSFile fileInfo) {

            String name = fileInfo.getName();
            final String path = fileInfo.getPath();
            holder.setText(R.id.tv_path, name);

            // Kept final so the row click listener below can toggle this same checkbox.
            final CheckBox checkBox = holder.getView(R.id.cb_select);

            // A row is checked when it is in mSeletedList. The previous listener is removed first
            // so that setting the state does not change the selection.
            checkBox.setOnCheckedChangeListener(null);
            if (mSeletedList.contains(fileInfo)) {
                holder.setChecked(R.id.cb_select, true);
            } else {
                holder.setChecked(R.id.cb_select, false);
            }

            // Keeps mSeletedList in step with the checkbox; duplicates are never added and
            // removing an unselected file does nothing.
            holder.setOnCheckedChangeListener(R.id.cb_select, new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!mSeletedList.contains(fileInfo)) {
                            // Caps the selection at five. A sixth check sets the box back to
                            // unchecked, which calls this listener again with isChecked false;
                            // that file is not in the list, so nothing changes.
                            if (mSeletedList.size() < 5) {
                                mSeletedList.add(fileInfo);
                            } else {
                                holder.setChecked(R.id.cb_select, !isChecked);
                                ToastHelper.showToast(R.string.tip_samba_path_max);
                            }
                        }
                    } else {
                        if (mSeletedList.contains(fileInfo)) {
                            mSeletedList.remove(fileInfo);
                        }
                    }
                }
            });


            holder.setOnClickListener(R.id.layout_item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row flips the checkbox, which runs the listener
                    // above and applies the same five-folder limit.
                    if (v.getId() == R.id.cb_select) return;
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

        }
    }
}
