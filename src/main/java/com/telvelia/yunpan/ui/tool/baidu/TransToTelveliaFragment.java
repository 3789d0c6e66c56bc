/*
 * Shows the remote transfer tasks for the logged-in Baidu account in three sections: active,
 * failed and complete. A background UIThread posts a message to the handler every two seconds. The
 * handler calls getAllTask and getTaskList, which fetch every task, sort them into three lists by
 * status and let refreshTransferList rebuild the adapter's section list. Taps on rows and headers
 * send pause, resume, retry, delete or clear requests, and each successful request reloads the
 * list. The requestComplete flag lets only one fetch run at a time, and no fetch starts before
 * onResume first sets it.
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
import java.util.List;

/**
 * Assumes its host activity is a BaiduTransferActivity, which supplies view lookup, dialogs and
 * the loading indicator.
 */
public class TransToTelveliaFragment extends Fragment {
    private static final String TAG = "TransToTelveliaFragment";

    /**
     * The adapter keeps this same list object, so refreshTransferList clears and refills it in
     * place; assigning a new list would leave the adapter showing stale rows.
     */
    private ArrayList<BaiduTaskSection> mTransTaskList = new ArrayList<BaiduTaskSection>(); //传输列表
    /**
     * Filled by the fetch callback with tasks whose status is 1, 3 or 4; the other two lists take
     * status 5 and status 6, and any other status lands in none of them.
     */
    private ArrayList<BaiduTaskInfo> mActiveTaskList = new ArrayList<BaiduTaskInfo>(); //正在传输中的任务
    private ArrayList<BaiduTaskInfo> mCompleteTaskList = new ArrayList<BaiduTaskInfo>(); //完成的任务
    private ArrayList<BaiduTaskInfo> mFailedTaskList = new ArrayList<BaiduTaskInfo>(); //失败的任务
    private RecyclerView mRecyclerView;
    private BaiduTaskListAdapter mAdapter;
    private BaiduTransferActivity mCurActivity;
    /**
     * Passed unchanged to the adapter, the task query and the batch clear request.
     */
    private int mTransType = 2;

    private static final int MSG_REFRESH_UI = 10;
    /**
     * Set by startRefreshUIThread and cleared by stopRefreshUIThread.
     */
    private UIThread mThread = null;

    private EmptyLayout mEmptyLayout;
    private BaiduInfo mBaiduInfo;

    //标记获取任务列表请求是否完成
    private boolean requestComplete = false; //false：请求未完成

    /**
     * Built without an explicit Looper, so it runs on the thread that created the fragment; this
     * is how the background poller gets getAllTask onto that thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                //获取所有任务
                case MSG_REFRESH_UI:
                    getAllTask();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        // Must be set before any request method runs, because every request reads the token and
        // device id from it.
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initViews(view);
        // The poller starts here, but its messages do nothing until onResume opens the request
        // gate.
        startRefreshUIThread();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forcing the flag true allows a fresh fetch on every resume, even if an earlier request
        // never called back.
        requestComplete = true;
        getAllTask();
        resumeRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets the stop flag, interrupts the thread and drops the reference, so a later
        // onCreateView starts a new poller.
        stopRefreshUIThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only raises a flag: the thread finishes its current sleep and may post one more refresh
        // before it blocks.
        pauseRefreshUIThread();
    }

    private void initViews(View view) {
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        mCurActivity = (BaiduTransferActivity) this.getActivity();
        initEmptyLayout(view);
        mRecyclerView = mCurActivity.$(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));
        mRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(mCurActivity)
                        .colorResId(R.color.line_gray)
                        .sizeResId(R.dimen.line_common_weight)
                        .showLastDivider()
                        .build());
        // The adapter shares mTransTaskList, which is why the list is mutated in place rather than
        // replaced.
        mAdapter = new BaiduTaskListAdapter(mCurActivity, mTransTaskList, mTransType);
        mRecyclerView.setAdapter(mAdapter);
        initAdapter();
    }

    private void initEmptyLayout(View view) {
        // Hidden at first; refreshTransferList switches between this and the recycler view.
        mEmptyLayout = mCurActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_transmit_empty);
        mEmptyLayout.setEmptyContent(R.string.tip_no_upload_telvelia);
    }

    private void initAdapter() {
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int i) {
                // The task status decides the request sent. Statuses 1 and 3 send operation 1,
                // status 4 sends 2 and status 6 sends 4. For example, tapping a task with status 4
                // sends operation 2, and a status 5 task sends nothing.
                if (view.getId() == R.id.iv_control || view.getId() == R.id.progress) {
                    BaiduTaskSection mTaskSectionData = mAdapter.getItem(i);
                    if (mTaskSectionData == null) {
                        return;
                    }
                    // A row whose task is null ends the handling without a request.
                    BaiduTaskInfo taskInfo = mTaskSectionData.t;
                    if (taskInfo != null) {
                        int status = taskInfo.getStatus();
                        long taskId = taskInfo.getTaskId();
                        if (1 == status || 3 == status) {
                            operateTask(taskId, 1);  //暂停
                        } else if (4 == status) {
                            operateTask(taskId, 2);  //继续
                        } else if (6 == status) {
                            operateTask(taskId, 4);  //重试
                        }
                    }
                } else if (view.getId() == R.id.tv_header_right) {
                    BaiduTaskSection mTaskSectionData = mAdapter.getItem(i);
                    if (mTaskSectionData == null || !mTaskSectionData.isHeader) {
                        return;
                    }
                    // Header type 1 is the active section, as built in refreshTransferList; types
                    // 2 and 3 are the complete and failed sections.
                    int headerType = ((BaiduTaskSection) mAdapter.getItem(i)).headerType;
                    if (1 == headerType) {
                        // Picks the action by comparing the header's control text with two string
                        // resources; text matching neither sends nothing.
                        String txtTitle = mTaskSectionData.ctrlTitle.toString();
                        String txtPause = getResources().getString(R.string.txt_task_pause);
                        if (txtTitle.equals(txtPause)) {
                            operateAllTask(1);//暂停所有任务
                        } else if (txtTitle.equals(getResources().getString(R.string.txt_task_continue))) {
                            operateAllTask(2);//继续所有任务
                        }
                    } else {
                        // For the complete and failed headers the header type is passed as the
                        // batch type, with status 2.
                        clearAllTask(headerType, 2);//status=2 删除  字段只对离线文件生效
                    }
                }
            }
        });
        //长按弹出提示框，删除传输任务
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int i) {
                final BaiduTaskSection section = mAdapter.getItem(i);
                // Header rows consume the long press without opening a dialog.
                if (section.isHeader) {
                    return true;
                }

                MiDialog.Builder dialog = new MiDialog.Builder(mCurActivity);
                dialog.title(R.string.tips);
                dialog.content(R.string.confirm_del_task_to_oneos);
                dialog.positive(R.string.confirm);
                dialog.onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        BaiduTaskInfo taskInfo = (BaiduTaskInfo) section.t;
                        long taskId = taskInfo.getTaskId();
                        // Operation 7 is sent only after the user confirms; the list reloads when
                        // the request succeeds.
                        operateTask(taskId, 7);
                    }
                });

                dialog.negative(R.string.cancel);
                dialog.onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            }

        });


    }

    private void startRefreshUIThread() {
        // A new thread starts only when none is alive, so running onCreateView again doesn't stack
        // pollers.
        if (mThread == null || !mThread.isAlive()) {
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
            // Once this is null, later pause and resume calls do nothing until a new thread is
            // started.
            mThread = null;
        }
    }

    /**
     * Posts one MSG_REFRESH_UI roughly every two seconds until stopped, and blocks while paused.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            while (!stop) {
                // Checks pause a second time inside the monitor because resumeThread clears it and
                // notifies under the same lock. A resume between the outer check and wait()
                // therefore can't be lost.
                if (pause) {
                    try {
                        synchronized (this) {
                            if (pause) {
                                this.wait();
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

                    // Messages arriving while a fetch is still pending are ignored by the
                    // requestComplete gate in getTaskList.
                    sleep(2000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                // Must run under the same monitor as the wait in run(), or notify() throws
                // IllegalMonitorStateException.
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // The interrupt cuts short a pending sleep or wait, so the thread ends without waiting
            // out a full interval.
            this.interrupt();
        }
    }

    //刷新传输列表
    private synchronized void refreshTransferList() {
        Log.e(TAG, "#######################");
        // Cleared before the isAdded check, so a detached fragment ends with an empty list and no
        // adapter notification.
        mTransTaskList.clear();

        if (!isAdded()) return;

        List<BaiduTaskSection> activeSections = new ArrayList<>();
        List<BaiduTaskSection> completeSections = new ArrayList<>();
        List<BaiduTaskSection> failedSections = new ArrayList<>();
        // True when any of the three lists has tasks, and the same value goes to every header.
        boolean isEnable = false;
        if (!EmptyUtils.isEmpty(mActiveTaskList)) {
            isEnable = true;
            for (BaiduTaskInfo task : mActiveTaskList) {
                if (task == null) continue;
                activeSections.add(new BaiduTaskSection(task));
            }
        }
        if (!EmptyUtils.isEmpty(mCompleteTaskList)) {
            isEnable = true;
            for (BaiduTaskInfo task : mCompleteTaskList) {
                if (task == null) continue;
                completeSections.add(new BaiduTaskSection(task));
            }
        }
        if (!EmptyUtils.isEmpty(mFailedTaskList)) {
            isEnable = true;
            for (BaiduTaskInfo task : mFailedTaskList) {
                if (task == null) continue;
                failedSections.add(new BaiduTaskSection(task));
            }
        }

        //只要有一个任务状态为有效，那就可以暂停继续或者清空列表
        boolean havePausedTask = false;
        // A single paused task (status 4) makes the active header offer resume instead of pause;
        // for example, active statuses 3, 4, 1 give resume.
        for (BaiduTaskSection task : activeSections) {
            if (task.t.getStatus() == 4)    //先检查是否有暂停的任务，有则显示继续
            {
                havePausedTask = true;
                break;
            }
        }
        //正在传输任务
        BaiduTaskSection availableTask = new BaiduTaskSection(1,
                isEnable,
                String.format(getString(R.string.fmt_transfer), activeSections.size()),
                (havePausedTask ? getString(R.string.resume) : getString(R.string.pause)));
        // Sections are added in the order active, failed, complete, each with its header only when
        // it has rows. For example, 2 active, 0 failed and 1 complete task give 5 rows: a header
        // with 2 rows, then a header with 1 row.
        if (!activeSections.isEmpty())  //只要activeSections不为空，有任务就都显示
        {
            mTransTaskList.add(availableTask);
            mTransTaskList.addAll(activeSections);
        }

        //上传失败任务
        BaiduTaskSection failedTask = new BaiduTaskSection(3,
                isEnable,
                String.format(getString(R.string.fmt_upload_oneos), failedSections.size()),
                getString(R.string.clear));
        if (!failedSections.isEmpty()) {
            mTransTaskList.add(failedTask);
            mTransTaskList.addAll(failedSections);
        }

        //完成传输任务
        BaiduTaskSection completeTask = new BaiduTaskSection(2,
                isEnable,
                String.format(getString(R.string.fmt_finish), completeSections.size()),
                getString(R.string.clear));
        if (!completeSections.isEmpty()) {
            mTransTaskList.add(completeTask);
            mTransTaskList.addAll(completeSections);
        }

        //更新下视图
        mAdapter.notifyDataSetChanged();
        if (mTransTaskList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    //获取任务列表
    private void getAllTask() {
        // Type -1 asks for the tasks of every group; getTaskList splits the result by status.
        int transProgress = -1;//任务类型为传输
        getTaskList(transProgress);    //查询传输任务
    }

    /**
     * method : operateTask
     * desc : 操作百度云传输离线下载任务,包括暂停、继续、取消任务。
     */
    private void operateTask(long taskId, int operation) {
        // Depends on mBaiduInfo set in onCreateView; a null value there throws here.
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDOperateAPI serverBDOperateAPI = new ServerBDOperateAPI(accessToken, deviceId);
        serverBDOperateAPI.setOnListener(new ServerBDOperateAPI.OnOperateListener() {
            @Override
            public void onSuccess(String requestUrl) {
                // Only success dismisses the loading indicator and reloads; a failure just shows a
                // toast.
                mCurActivity.dismissLoading();
                getAllTask();
            }

            @Override
            public void onFailure(String requestUrl, int errorNo, String errMsg) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errMsg));
            }

            @Override
            public void onStart(String requestUrl) {
            }
        });
        serverBDOperateAPI.operate(operation, taskId);
    }

    public void operateAllTask(int operation) {
        // Works on a copy, so a fetch result clearing mActiveTaskList doesn't change the loop.
        // Each matching task gets its own request.
        ArrayList<BaiduTaskInfo> mTaskList = new ArrayList<BaiduTaskInfo>();
        int taskStatus = 0;
        if (operation == 1 || operation == 2) {//暂停或者继续所有任务
            mTaskList.clear();
            mTaskList.addAll(mActiveTaskList);
            // Resume (2) goes to the paused tasks, pause (1) to the running or waiting ones.
            for (BaiduTaskInfo taskList : mTaskList) {
                long taskId = taskList.getTaskId();
                taskStatus = taskList.getStatus();

                // For example, active statuses 3, 4, 1 under operation 1 send two pause requests;
                // operation 2 sends one resume, to the status 4 task.
                if (operation == 2 && taskStatus == 4) {//已暂停状态，操作类型为继续
                    operateTask(taskId, 2);
                } else if (operation == 1 && (taskStatus == 3 || taskStatus == 1)) {//传输中或者等待传输
                    operateTask(taskId, 1);
                }
            }
        }

        // Retry sends operation 4 for every task in the failed list, whatever its status.
        if (operation == 4) {//失败列表中的任务重试
            mTaskList.clear();
            mTaskList.addAll(mFailedTaskList);
            for (BaiduTaskInfo taskList : mTaskList) {
                long taskId = taskList.getTaskId();
                operateTask(taskId, 4);

            }
        }
        // This reload goes out right after the requests are sent, before they finish, and each
        // successful request starts another reload. One of these may be dropped by the
        // requestComplete gate.
        getAllTask();
    }

    /*
    * @param type      1=传输 2=完成 3=失败
    */
    public void clearAllTask(int type, int status) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();

        // Only status 2 sends anything; any other value returns without a request.
        if (2 == status) {//status=2 删除   字段只对离线文件生效
            ServerBDBatchAPI serverBDBatchAPI = new ServerBDBatchAPI(accessToken, deviceId, mTransType);
            serverBDBatchAPI.setOnListener(new ServerBDBatchAPI.OnBatchListener() {
                @Override
                public void onSuccess(String requestUrl) {
                    getAllTask();
                }

                @Override
                public void onFailure(String requestUrl, int errorNo, String errMsg) {
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errMsg));
                }

                @Override
                public void onStart(String requestUrl) {
                }
            });
            // On success the list reloads; on failure only a toast is shown.
            serverBDBatchAPI.batch(2, type);
        }

    }

    private void getTaskList(int type) {
        // Drops the call while an earlier fetch is outstanding, so two-second polls never overlap
        // requests.
        if (!requestComplete) {
            return;
        }

        // Closed before the request is built and reopened by both callbacks.
        requestComplete = false;
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDGetTaskAPI serverBDGetTaskAPI = new ServerBDGetTaskAPI(accessToken, deviceId);
        serverBDGetTaskAPI.setOnListener(new ServerBDGetTaskAPI.OnGetTaskListener() {
            @Override
            public void onSuccess(String requestUrl, ArrayList<BaiduTaskInfo> allTaskList) {
                requestComplete = true;

                // The three lists are rebuilt from scratch on each successful fetch, so tasks
                // missing from the response disappear.
                mActiveTaskList.clear();
                mCompleteTaskList.clear();
                mFailedTaskList.clear();
                for (BaiduTaskInfo task : allTaskList) {
                    int taskStatus = task.getStatus();
                    if (taskStatus == 3 || taskStatus == 1 || taskStatus == 4)//3、1=传输中或等待传输 4=已暂停
                    {
                        mActiveTaskList.add(task);
                    } else if (taskStatus == 5) {//成功
                        mCompleteTaskList.add(task);
                    } else if (taskStatus == 6)//6=失败
                    {
                        mFailedTaskList.add(task);
                    }
                }
                // Runs only after the split, because refreshTransferList reads the three lists.
                refreshTransferList();
            }

            @Override
            public void onFailure(String requestUrl, int errorNo, String errMsg) {
                // Reopening the gate on failure lets the next poll retry.
                requestComplete = true;
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errMsg));
            }

            @Override
            public void onStart(String requestUrl) {
            }
        });

        // The type comes from getAllTask, which always passes -1.
        serverBDGetTaskAPI.getTask(mTransType, type);
    }

    /**
     * Reflects the most recent successful fetch, not tasks changed since.
     */
    public boolean haveFailedTask() {
        return !EmptyUtils.isEmpty(mFailedTaskList);
    }

    /**
     * Counts running, waiting and paused tasks alike, as of the last successful fetch.
     */
    public boolean haveActiveTask() {
        return !EmptyUtils.isEmpty(mActiveTaskList);
    }
}
