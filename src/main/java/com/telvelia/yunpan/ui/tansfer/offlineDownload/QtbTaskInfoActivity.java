/*
 * Lists the files of one download task, named by the "hash" intent extra, lets the user switch
 * each file between download and skip, and then saves that choice. onResume reads the hash and
 * loads the files through QbtGetFilesAPI into mTaskFileList, the list the adapter draws from;
 * pull-to-refresh reloads them without the loading dialog. Tapping a row flips that file's
 * priority in place. The title's save text turns the priorities into two index lists and sends
 * them through QbtManageTaskAPI, then finishes the screen once the counted successes have arrived.
 */
package com.telvelia.yunpan.ui.tansfer.offlineDownload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.RecyclerViewAdapter.QbtFilesAdapter;
import com.telvelia.yunpan.model.oneos.api.download.QbtGetFilesAPI;
import com.telvelia.yunpan.model.oneos.api.download.QbtManageTaskAPI;
import com.telvelia.yunpan.model.oneos.qbt.QbtFileInfo;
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
import java.util.List;

public class QtbTaskInfoActivity extends BaseActivity {
    private static final String TAG = QtbTaskInfoActivity.class.getSimpleName();

    private QbtFilesAdapter mAdapter;
    /**
     * Handed to the adapter at construction and refilled in place with clear and addAll rather
     * than replaced, so the instance the adapter was given stays the one that is updated.
     */
    private List<QbtFileInfo> mTaskFileList = new ArrayList<>();
    private LoginSession mLoginSession;
    private NormalHeaderView mRefreshHeaderView;
    /**
     * Set only in initData from the intent and used by both the load and save calls; if the extra
     * is missing or empty it stays null and no load is started.
     */
    private String mTaskHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aria_task_info);
        mLoginSession = LoginManage.getInstance().getLoginSession();

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen reloads the list and discards any
        // toggles that were not saved.
        initData();
    }

    private void initView() {

        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle("任务详情");
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setRightTxt(R.string.text_save);
        titleBackLayout.setRightTxtColor(R.color.actionsheet_blue);
        titleBackLayout.setOnRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTaskOption();
            }
        });

        RecyclerView mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.line_common_weight)
                .showLastDivider()
                .build());

        mAdapter = new QbtFilesAdapter(this, mTaskFileList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Any priority above 0 counts as selected and becomes 0, while 0 or below becomes
                // 1; for example, 7 becomes 0 and 0 becomes 1.
                int priority = mTaskFileList.get(position).getPriority() > 0 ? 0 : 1;
                mTaskFileList.get(position).setPriority(priority);
                mAdapter.notifyDataSetChanged();
            }
        });

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // Waits 300 ms before reloading and passes false so no loading dialog appears;
                // both callbacks stop the header.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getQbtFiles(false);
                    }
                }, 300);
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            String taskHash = intent.getStringExtra("hash");
            if (!EmptyUtils.isEmpty(taskHash)) {
                mTaskHash = taskHash;
                getQbtFiles(true);
            }
        }
    }

    private void getQbtFiles(final boolean showLoading) {
        QbtGetFilesAPI api = new QbtGetFilesAPI(mLoginSession);
        api.setOnListener(new QbtGetFilesAPI.OnGetTaskListener() {
            @Override
            public void onStart(String dir) {
                if (showLoading) {
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String taskHash, ArrayList<QbtFileInfo> fileList) {
                Log.d(TAG, "onSuccess: task list is " + fileList.toString());
                mRefreshHeaderView.stopRefresh();
                // Replaces the old entries instead of appending, so repeated loads or refreshes
                // never duplicate rows.
                mTaskFileList.clear();
                mTaskFileList.addAll(fileList);
                mAdapter.notifyDataSetChanged();
                // Also runs on the refresh path, where no dialog was shown.
                dismissProgressDelay();
            }

            @Override
            public void onFailure(String dir, int errCode, String errorDesc) {
                mRefreshHeaderView.stopRefresh();
                dismissProgressDelay();
            }
        });
        api.getFiles(mTaskHash);
    }

    /**
     * 延迟2秒关闭进度框
     */
    private void dismissProgressDelay() {
        // The Handler posts to the current thread's looper, so the dialog stays up 2000 ms after
        // the result arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 2000);
    }

    /**
     * 设置任务
     * 下载|不下载
     * 状态：
     * 0: 不下载
     * 1: 下载
     */
    private void setTaskOption() {

        // Both strings start as null and collect list positions joined with "|"; for example,
        // priorities [1, 0, 3, 0] give "0|2" for download and "1|3" for skip.
        String selectIndexArr = null;
        String unSelectIndexArr = null;

        //创建需要下载和不需要下载文件的序号列表
        for (int i = 0; i < mTaskFileList.size(); i++) {
            if (mTaskFileList.get(i).getPriority() > 0) {
                if (EmptyUtils.isEmpty(selectIndexArr)) {
                    selectIndexArr = String.valueOf(i);
                } else {
                    selectIndexArr += "|" + String.valueOf(i);
                }
            } else {
                if (EmptyUtils.isEmpty(unSelectIndexArr)) {
                    unSelectIndexArr = String.valueOf(i);
                } else {
                    unSelectIndexArr += "|" + String.valueOf(i);
                }
            }
        }
        final QbtManageTaskAPI manageTaskAPI = new QbtManageTaskAPI(mLoginSession);
        // Counts how many of the two lists are non-empty, held in a one-element array so the
        // anonymous listener can decrement it; with both filled it starts at 2.
        final int[] pending = {(EmptyUtils.isEmpty(selectIndexArr) ? 0 : 1) + (EmptyUtils.isEmpty(unSelectIndexArr) ? 0 : 1)};
        manageTaskAPI.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onStart(String taskHash) {
                showLoading(R.string.loading,true);
            }

            @Override
            public void onSuccess(String taskHash) {
                // With pending at 2, the first success drops it to 1 and returns, and only the
                // second reaches 0 and goes on to the toast and finish.
                if (--pending[0] != 0) {
                    return;
                }
                // Shows the success toast and closes the screen 1000 ms after the last counted
                // success.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showToast(R.string.txt_save_success);
                        finish();
                    }
                }, 1000);
            }

            @Override
            public void onFailure(String taskHash, int errCode, String errorDesc) {
                // A failure only hides the dialog after the 2 s delay and keeps the screen open,
                // so the user can press save again.
                dismissProgressDelay();
            }
        });
        if (!EmptyUtils.isEmpty(selectIndexArr)) {
            // Priority 1 marks these files for download; the call is skipped when no file is
            // selected.
            manageTaskAPI.priority(mTaskHash, selectIndexArr, 1);
        }
        // The loop reassigns unSelectIndexArr, so it cannot be captured by the Runnable below;
        // this final copy holds its value after the loop.
        final String finalUnSelectIndexArr = unSelectIndexArr;
        // The skip call goes out 1000 ms after the download call, through the same API object and
        // listener, so the two requests are not sent at the same moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                manageTaskAPI.priority(mTaskHash, finalUnSelectIndexArr, 0);
            }
        }, 1000);


    }
}
