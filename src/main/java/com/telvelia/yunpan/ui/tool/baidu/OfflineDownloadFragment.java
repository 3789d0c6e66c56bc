/*
 * Shows the current account's Baidu offline-download tasks in transferring, failed and completed
 * sections, and sends per-task and per-section operation requests for them. A background UIThread
 * posts a refresh message every two seconds to the handler, which fetches all tasks through
 * ServerBDGetTaskAPI. The result is split by status into three lists and rebuilt into
 * mTransTaskList, the list the adapter displays. The requestComplete flag keeps only one fetch in
 * flight and stays false until onResume first opens it. Lifecycle callbacks start, resume, pause
 * and stop the polling thread, and each successful operation triggers another fetch.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.RecyclerViewAdapter.BaiduTaskListAdapter;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.baidu.BaiduTaskInfo;
import com.telvelia.yunpan.model.baidu.BaiduTaskSection;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDBatchAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDGetTaskAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDOperateAPI;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class OfflineDownloadFragment extends Fragment {

    private static final String TAG = "OfflineDownloadFragment";
    private EmptyLayout mEmptyLayout;
    private com.telvelia.yunpan.ui.BaseActivity mCurActivity;
    /**
     * Rows shown by the adapter, headers and tasks in section order. The adapter holds this same
     * instance, so it is cleared and refilled rather than replaced, and each rebuild ends with
     * notifyDataSetChanged.
     */
    private ArrayList<BaiduTaskSection> mTransTaskList = new ArrayList<>();
    /**
     * Tasks from the last successful fetch, bucketed by status: 1 to 4 active, 5 complete, 6
     * failed.
     */
    private ArrayList<BaiduTaskInfo> mActiveTaskList = new ArrayList<>();
    private ArrayList<BaiduTaskInfo> mCompleteTaskList = new ArrayList<>();
    private ArrayList<BaiduTaskInfo> mFailedTaskList = new ArrayList<>();

    private final static int MSG_REFRESH_UI = 10;
    private RecyclerView mRecyclerView;
    private BaiduTaskListAdapter mAdapter;
    /**
     * Passed unchanged to the adapter, the task query and the batch clear request.
     */
    private int mTransType = 3;

    private UIThread mThread = null;
    private BaiduInfo mBaiduInfo;
    /**
     * False while a task fetch is outstanding. It starts false, so messages from the polling
     * thread do nothing until onResume first sets it to true.
     */
    private boolean requestComplete = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        // The access token and device id used by every request in this fragment are read from this
        // object.
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initViews(view);
        // The polling thread starts with the view. A thread still alive from an earlier view is
        // reused.
        startRefreshUIThread();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the guard open so a fetch runs on every resume, even if an earlier request has
        // not returned.
        requestComplete = true;
        getAllTask();
        resumeRefreshUIThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only sets a flag, and the thread sees it on its next loop pass. One more refresh
        // may therefore be posted after onPause.
        pauseRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the thread and drops the reference, so a later onCreateView builds a new one.
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        mCurActivity = (com.telvelia.yunpan.ui.BaseActivity) getActivity();
        initEmptyLayout(view);

        mRecyclerView = mCurActivity.$(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.line_common_weight)
                .showLastDivider()
                .build());
        mAdapter = new BaiduTaskListAdapter(mCurActivity, mTransTaskList, mTransType);
        mRecyclerView.setAdapter(mAdapter);

        initAdapter();
    }

    private void initEmptyLayout(View view) {
        mEmptyLayout = mCurActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_transmit_empty);
        mEmptyLayout.setEmptyContent(R.string.tip_no_offline_download);
    }

    private void initAdapter() {
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The control icon or progress bar toggles one task: status 1, 2 or 3 sends
                // operation 1, status 6 sends 4, and status 4 sends 2. Any other status sends
                // nothing. For example, a task in status 4 receives operation 2.
                if (view.getId() == R.id.iv_control || view.getId() == R.id.progress) {
                    BaiduTaskSection section = mAdapter.getItem(position);
                    if (section == null) {
                        return;
                    }
                    BaiduTaskInfo taskInfo = section.t;
                    if (taskInfo != null) {
                        int taskStatus = taskInfo.getStatus();
                        long taskId = taskInfo.getTaskId();
                        if (1 == taskStatus ||
                                3 == taskStatus ||
                                2 == taskStatus) {
                            operateTask(taskId, 1);
                        } else if (6 == taskStatus) {
                            operateTask(taskId, 4);
                        } else if (4 == taskStatus) {
                            operateTask(taskId, 2);
                        }
                    }
                } else if (view.getId() == R.id.tv_header_right) {
                    BaiduTaskSection section = mAdapter.getItem(position);
                    if (section == null || !section.isHeader) {
                        return;
                    }
                    int headerType = ((BaiduTaskSection) mAdapter.getItem(position)).headerType;
                    if (1 == headerType) {
                        String pauseText = getResources().getString(R.string.txt_task_pause);
                        String playText = getResources().getString(R.string.txt_task_continue);
                        String curSectionText = section.ctrlTitle.toString();
                        if (curSectionText.equals(pauseText)) {
                            operateAllTask(1);
                        } else if (curSectionText.equals(playText)) {
                            operateAllTask(2);
                        }
                    } else {
                        clearAllTask(headerType, 2);
                    }
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                final BaiduTaskSection section = mAdapter.getItem(position);
                // Headers consume the long press without showing a dialog. Task rows ask for
                // confirmation, then send operation 7 for that task.
                if (section.isHeader) {
                    return true;
                }
                MiDialog.Builder builder = new MiDialog.Builder(mCurActivity);
                builder.title(R.string.tips)
                        .content(R.string.confirm_del_task_to_oneos)
                        .positive(R.string.confirm)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                long taskId = ((BaiduTaskInfo) section.t).getTaskId();
                                operateTask(taskId, 7);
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
                return true;
            }
        });
    }

    /**
     * Builds a new thread only when there is none or the previous one has ended. A call while the
     * thread is alive reuses it.
     */
    private void startRefreshUIThread() {
        if (null == mThread || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if (null != mThread) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (null != mThread) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        if (null != mThread) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Rebuilds the displayed rows from the three status lists. isAdded is checked because
     * getString below needs an attached fragment. The shared list is already cleared at that
     * point, so a detached call leaves it empty without notifying the adapter.
     */
    private synchronized void refreshTransferList() {
        Log.e(TAG, "#######################");
        mTransTaskList.clear();
        if (isAdded() == false) {
            return;
        }

        ArrayList<BaiduTaskSection> activeSectionList = new ArrayList<>();
        ArrayList<BaiduTaskSection> completeSectionList = new ArrayList<>();
        ArrayList<BaiduTaskSection> failedSectionList = new ArrayList<>();

        // Set true when any of the three lists has entries. The same value is passed to all three
        // headers.
        boolean isArrayNull = false;

        if (!EmptyUtils.isEmpty(mActiveTaskList)) {
            for (BaiduTaskInfo taskInfo : mActiveTaskList) {
                if (null == taskInfo) {
                    continue;
                }
                activeSectionList.add(new BaiduTaskSection(taskInfo));
            }
            isArrayNull = true;
        }

        if (!EmptyUtils.isEmpty(mCompleteTaskList)) {
            for (BaiduTaskInfo taskInfo : mCompleteTaskList) {
                if (null == taskInfo) {
                    continue;
                }
                completeSectionList.add(new BaiduTaskSection(taskInfo));
            }
            isArrayNull = true;
        }

        if (!EmptyUtils.isEmpty(mFailedTaskList)) {
            for (BaiduTaskInfo taskInfo : mFailedTaskList) {
                if (null == taskInfo) {
                    continue;
                }
                failedSectionList.add(new BaiduTaskSection(taskInfo));
            }
            isArrayNull = true;
        }

        // SECTION: transferring
        boolean havePaused = false;
        // The transferring header offers resume if at least one task is paused (status 4), and
        // pause otherwise.
        for (BaiduTaskSection taskSection : activeSectionList) {
            BaiduTaskInfo taskInfo = taskSection.t;
            if (4 == taskInfo.getStatus()) {
                havePaused = true;
                break;
            }
        }
        BaiduTaskSection activeHeader = new BaiduTaskSection(
                1,
                isArrayNull,
                String.format(getString(R.string.fmt_transfer), activeSectionList.size()),
                havePaused ? getString(R.string.resume) : getString(R.string.pause));
        // Each section is added, header first, only when it has tasks, in the order transferring,
        // failed, completed. For example, 2 active, 0 failed and 1 complete give 3 + 0 + 2 = 5
        // rows.
        if (!activeSectionList.isEmpty()) {
            mTransTaskList.add(activeHeader);
            mTransTaskList.addAll(activeSectionList);
        }

        // SECTION: failed
        BaiduTaskSection failedHeader = new BaiduTaskSection(
                3,
                isArrayNull,
                String.format(getString(R.string.fmt_upload_oneos), failedSectionList.size()),
                getString(R.string.clear));
        if (!failedSectionList.isEmpty()) {
            mTransTaskList.add(failedHeader);
            mTransTaskList.addAll(failedSectionList);
        }

        // SECTION: complete
        BaiduTaskSection completeHeader = new BaiduTaskSection(
                2,
                isArrayNull,
                String.format(getString(R.string.fmt_finish), completeSectionList.size()),
                getString(R.string.clear));
        if (!completeSectionList.isEmpty()) {
            mTransTaskList.add(completeHeader);
            mTransTaskList.addAll(completeSectionList);
        }

        mAdapter.notifyDataSetChanged();
        // An empty row list replaces the recycler with the empty-state layout.
        if (mTransTaskList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    private void getAllTask() {
        getTaskList(1);
    }

    /**
     * Sends one operation for one task. Success dismisses the activity's loading dialog and
     * refetches, and failure shows the error text from HttpErrorNo.
     */
    private void operateTask(long taskId, int operateType) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();

        ServerBDOperateAPI operateAPI = new ServerBDOperateAPI(accessToken, deviceId);
        operateAPI.setOnListener(new ServerBDOperateAPI.OnOperateListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url) {
                mCurActivity.dismissLoading();
                getAllTask();
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });
        operateAPI.operate(operateType, taskId);
    }

    /**
     * Applies an operation to a whole section by sending one request per task: 1 and 2 go over the
     * active list, 4 over the failed list, and other values send nothing. A fetch is requested
     * right afterwards; it returns at once if one is still outstanding, and each successful
     * operation refetches again.
     */
    public void operateAllTask(int operateType) {
        ArrayList<BaiduTaskInfo> taskList = new ArrayList<>();

        if (1 == operateType ||
                2 == operateType) {
            taskList.clear();
            // Loops over a copy, so the iteration walks a fixed snapshot of the active list.
            taskList.addAll(mActiveTaskList);
            for (BaiduTaskInfo info : taskList) {
                long taskId = info.getTaskId();
                int status = info.getStatus();
                // Resume (2) sends operation 2 to paused tasks, pause (1) sends operation 1 to
                // status 1 or 3, and status 2 is left alone. Each task is its own request.
                if (status == 4 && 2 == operateType) {
                    operateTask(taskId, 2);
                } else if ((status == 3 ||
                        status == 1) && 1 == operateType) {
                    operateTask(taskId, 1);
                }
            }
        }

        if (4 == operateType) {
            taskList.clear();
            taskList.addAll(mFailedTaskList);
            for (BaiduTaskInfo info : taskList) {
                long taskId = info.getTaskId();
                operateTask(taskId, 4);
            }
        }
        getAllTask();
    }

    /**
     * Only clear type 2 sends a request. It asks the batch API to clear the section given by
     * headerType, then refetches on success.
     */
    public void clearAllTask(int headerType, int clearType) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();

        if (2 == clearType) {
            ServerBDBatchAPI batchAPI = new ServerBDBatchAPI(accessToken, deviceId, mTransType);
            batchAPI.setOnListener(new ServerBDBatchAPI.OnBatchListener() {
                @Override
                public void onStart(String url) {
                }

                @Override
                public void onSuccess(String url) {
                    getAllTask();
                }

                @Override
                public void onFailure(String url, int errorNo, String errorMsg) {
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
                }
            });
            batchAPI.batch(2, headerType);
        }
    }

    private void getTaskList(int getType) {
        // 上一个请求尚未返回时,不发起新的请求
        while (!requestComplete) {
            return;
        }
        // The flag is closed before the request goes out and reopened in both callbacks, so
        // refresh messages that arrive in between are dropped.
        requestComplete = false;

        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();

        ServerBDGetTaskAPI getTaskAPI = new ServerBDGetTaskAPI(accessToken, deviceId);
        getTaskAPI.setOnListener(new ServerBDGetTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, ArrayList<BaiduTaskInfo> taskInfoList) {
                // All three lists are rebuilt from scratch on each success, and tasks with a
                // status outside 1 to 6 land in none of them.
                requestComplete = true;
                mActiveTaskList.clear();
                mCompleteTaskList.clear();
                mFailedTaskList.clear();

                for (BaiduTaskInfo taskInfo : taskInfoList) {
                    int status = taskInfo.getStatus();
                    if (status == 2 ||
                            status == 3 ||
                            status == 1 ||
                            status == 4) {
                        mActiveTaskList.add(taskInfo);
                    } else if (status == 6) {
                        mFailedTaskList.add(taskInfo);
                    } else if (status == 5) {
                        mCompleteTaskList.add(taskInfo);
                    }
                }
                refreshTransferList();
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                // On failure the lists keep the previous result, so the screen goes on showing the
                // last good data.
                requestComplete = true;
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });
        getTaskAPI.getTask(mTransType, -1);
    }


    /**
     * Both this and haveActiveTask reflect the last successful fetch.
     */
    public boolean haveFailedTask() {
        return !EmptyUtils.isEmpty(mFailedTaskList);
    }

    public boolean haveActiveTask() {
        return !EmptyUtils.isEmpty(mActiveTaskList);
    }

    /**
     * The handler is bound to the looper of the thread that constructs the fragment. Each
     * MSG_REFRESH_UI from the polling thread becomes one fetch on that thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    getAllTask();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Polling thread that posts MSG_REFRESH_UI, sleeps two seconds and repeats until stopped. Both
     * flags are volatile because they are written by callers on another thread and read in run.
     */
    public class UIThread extends Thread {
        private volatile boolean stop = false;
        private volatile boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // While paused, the thread waits on its own monitor. resumeThread's notify or
                // stopThread's interrupt wakes it, and the inner loop re-checks both flags after
                // any wakeup.
                if (pause) {
                    try {
                        synchronized (this) {
                            while (pause && !stop) {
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
                    // The sleep sets the two-second refresh period.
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
                // Holds the monitor that notify requires and wakes the wait in run.
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // Interrupt wakes a pending wait or sleep, and the stop flag is what ends the loop.
            interrupt();
        }
    }
}
