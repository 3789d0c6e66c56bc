/*
 * Shows the transfer tasks fetched from the Baidu task service in one sectioned list, and lets the
 * user control tasks one at a time or in bulk. A background UIThread posts a message every 2.5
 * seconds, and the handler answers it with getAllTask. getAllTask fetches every task in one
 * request and splits them by status into the active, complete and failed lists.
 * refreshTransferList rebuilds the adapter's section list from those three lists. Every pause,
 * resume, retry, delete or clear sends a request through a fresh API object, and its success
 * callback triggers another fetch. The lifecycle callbacks start, pause, resume and stop the
 * polling thread.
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

public class TransToBaiduFragment extends Fragment {
    private final static String TAG = "TransToBaiduFragment";
    private static final int MSG_REFRESH_UI = 10;

    private BaiduTransferActivity mCurActivity;
    private BaiduTaskListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;

    /**
     * Owned by the adapter, which is built on this same instance, so the list is rebuilt in place
     * and never reassigned. That keeps notifyDataSetChanged pointing at the data the adapter
     * shows.
     */
    private ArrayList<BaiduTaskSection> mTransTaskList = new ArrayList<>();
    /**
     * Filled only by the fetch callbacks and read by refreshTransferList, operateAllTask and the
     * have*Task queries, so each holds the result of the last successful fetch.
     */
    private ArrayList<BaiduTaskInfo> mActiveTaskList = new ArrayList<>();
    private ArrayList<BaiduTaskInfo> mCompleteTaskList = new ArrayList<>();
    private ArrayList<BaiduTaskInfo> mFailedTaskList = new ArrayList<>();

    private BaiduInfo mBaiduInfo;
    /**
     * Passed unchanged as the type argument to the adapter, the task fetch and the batch clear;
     * nothing in this class changes it.
     */
    private int mTransType = 1;
    private UIThread mThread = null;
    /**
     * Acts as a gate against overlapping fetches. getTaskList sets it false before sending and
     * both callbacks set it back to true, so polls that arrive while a request is in flight are
     * dropped.
     */
    private boolean requestComplete = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        // mBaiduInfo must be set before the refresh thread starts, because every request reads its
        // access token and device id.
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initViews(rootView);
        startRefreshUIThread();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forcing the gate open here lets a fetch still marked in flight from before the pause
        // stop blocking the refresh on resume.
        requestComplete = true;
        getAllTask();
        // The thread may still be in wait() from onPause. resumeThread clears the flag and
        // notifies it so polling continues.
        resumeRefreshUIThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only raises a flag, so the thread may send one more refresh message before it blocks.
        pauseRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread is stopped in onDestroy rather than onDestroyView, so it runs as long as the
        // fragment exists.
        stopRefreshUIThread();
    }

    private void initViews(View rootView) {
        mCurActivity = (BaiduTransferActivity) getActivity();
        initEmptyLayout(rootView);

        mRecyclerView = (RecyclerView) mCurActivity.$(rootView, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.line_common_weight)
                .showLastDivider()
                .build());
        // The adapter keeps a reference to mTransTaskList, and later rebuilds of that list show up
        // after notifyDataSetChanged.
        mAdapter = new BaiduTaskListAdapter(mCurActivity, mTransTaskList, mTransType);
        mRecyclerView.setAdapter(mAdapter);
        initAdapter();
    }

    private void initEmptyLayout(View rootView) {
        //初始空显示布局
        mEmptyLayout = (EmptyLayout) mCurActivity.$(rootView, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_transmit_empty);
        mEmptyLayout.setEmptyContent(R.string.tip_no_upload_baidu);
    }

    private void initAdapter() {
        // Control taps map the task status to an operation code. Statuses 1 and 3 send 1, status 4
        // sends 2 and status 6 sends 4. For example, tapping a task whose status is 4 calls
        // operateTask(id, 2). Any other status does nothing.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.iv_control || view.getId() == R.id.progress) {
                    BaiduTaskInfo taskInfo = mAdapter.getItem(position).t;
                    if (taskInfo != null) {
                        int status = taskInfo.getStatus();
                        long taskId = taskInfo.getTaskId();
                        if (1 == status ||
                                3 == status) {
                            operateTask(taskId, 1);
                        } else if (4 == status) {
                            operateTask(taskId, 2);
                        } else if (6 == status) {
                            operateTask(taskId, 4);
                        }
                    }
                } else if (view.getId() == R.id.tv_header_right) {
                    BaiduTaskSection item = mAdapter.getItem(position);
                    // Header rows carry no task, so this branch returns early for anything that is
                    // not a header.
                    if (item == null || !item.isHeader) return;
                    int headerType = mAdapter.getItem(position).headerType;
                    // In the active header (type 1), the button's current label decides between
                    // operateAllTask(1) and operateAllTask(2). A label matching neither resource
                    // does nothing. The failed and complete headers (types 3 and 2) clear their
                    // whole group.
                    if(1 == headerType) {
                        String ctrlTitle = item.ctrlTitle.toString();
                        if (ctrlTitle.equals(getResources().getString(R.string.txt_task_pause))) {
                            operateAllTask(1);
                        } else if (ctrlTitle.equals(getResources().getString(R.string.txt_task_continue))) {
                            operateAllTask(2);
                        }
                    }else{
                        clearAllTask(headerType, 2);
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
                final BaiduTaskSection section = mAdapter.getItem(position);
                // Returning true on headers consumes the long press without showing the dialog.
                if (section.isHeader) return true;
                new MiDialog.Builder(mCurActivity)
                        .title(R.string.tips)
                        .content(R.string.confirm_del_task_to_oneos)
                        .positive(R.string.confirm)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                BaiduTaskInfo taskInfo = section.t;
                                long taskId = taskInfo.getTaskId();
                                // Operation 7 is sent only after the user confirms, and the
                                // section captured when the dialog opened supplies the task id.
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

    private void startRefreshUIThread() {
        // A new thread is made only when there is none or the old one has ended, so repeated calls
        // never run two pollers.
        if (null == mThread || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();  //开启新线程
        }
    }

    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            // The reference is dropped because a stopped Thread cannot be restarted. A later
            // startRefreshUIThread builds a new one.
            mThread = null;
        }
    }

    /**
     * Polling loop shared with the fragment through three volatile flags and its own monitor. The
     * run loop, resumeThread and pauseThread coordinate through wait and notify on the thread
     * object.
     */
    public class UIThread extends Thread {
        private volatile boolean stop = false;
        private volatile boolean pause = false;

        public void run() {
            while (!stop) {
                // The paused check runs only at the top of each pass, so a pause that lands during
                // the sleep takes effect after at most one more message.
                if (pause) {
                    try {
                        synchronized (this) {
                            // The loop re-checks the flag after each wakeup, so a spurious or
                            // early wakeup goes back to waiting until resumeThread clears it.
                            while (pause) {
                                this.wait();  // pause当前的线程
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt from stopThread lands here while waiting. Continuing
                        // returns to the while test, which sees stop and exits.
                        continue;
                    }
                }
                try {
                    // 在开启线程中发送一个非UI的消息
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);
                    // The sleep sets the poll interval at 2500 ms. An interrupt during the sleep
                    // is caught below, and the loop then sees stop.
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                // notify must be called while holding the same monitor the run loop waits on, or
                // it throws IllegalMonitorStateException.
                this.notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // interrupt breaks out of sleep or wait at once, so the thread ends without finishing
            // its current 2.5-second pause.
            interrupt();
        }
    }

    /**
     * Created without an explicit Looper, so the Handler binds to the Looper of the thread that
     * constructs the fragment. getAllTask therefore runs there, not on UIThread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    // The case falls through into the default break, which has no effect beyond
                    // ending the switch.
                    getAllTask();
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public synchronized void refreshTransferList() {
        Log.e(TAG, "#######################");
        // The list is cleared before the isAdded check, so a detached fragment keeps an empty list
        // instead of stale rows. getString would fail if called while detached.
        mTransTaskList.clear();
        if (!isAdded()) {
            return;
        }
        BaiduTaskInfo task;
        List<BaiduTaskSection> upTasks = new ArrayList<>();
        List<BaiduTaskSection> ctTasks = new ArrayList<>();
        List<BaiduTaskSection> fiTasks = new ArrayList<>();

        boolean haveTask = false;
        if (!EmptyUtils.isEmpty(mActiveTaskList)) {
            for (BaiduTaskInfo taskInfo : mActiveTaskList) {
                if (null != taskInfo) {
                    task = taskInfo;
                    upTasks.add(new BaiduTaskSection(task));
                } else {
                    continue;
                }
            }
            // haveTask becomes true if any of the three source lists is non-empty. All three
            // headers get this shared flag, not their own group's count.
            haveTask = true;
        }
        if (!EmptyUtils.isEmpty(mCompleteTaskList)) {
            for (BaiduTaskInfo taskInfo : mCompleteTaskList) {
                if (null != taskInfo) {
                    task = taskInfo;
                    ctTasks.add(new BaiduTaskSection(task));
                } else {
                    continue;
                }
            }
            haveTask = true;
        }
        if (!EmptyUtils.isEmpty(mFailedTaskList)) {
            for (BaiduTaskInfo taskInfo : mFailedTaskList) {
                if (null != taskInfo) {
                    task = taskInfo;
                    fiTasks.add(new BaiduTaskSection(task));
                } else {
                    continue;
                }
            }
            haveTask = true;
        }

        // The active header offers resume if any active task has status 4, and pause otherwise.
        // For example, three active tasks with statuses 1, 4 and 3 give a header with count 3 and
        // the resume label.
        boolean havePausedTask = false;
        for (BaiduTaskSection section : upTasks) {
            if (section.t.getStatus() == 4) {
                havePausedTask = true;
                break;
            }
        }
        // Sections are added in a fixed order: active (type 1), then failed (type 3), then
        // complete (type 2). A group with no tasks gets no header row.
        BaiduTaskSection sectionUp = new BaiduTaskSection(1, haveTask, String.format(getString(R.string.fmt_transfer), upTasks.size()), havePausedTask?getString(R.string.resume):getString(R.string.pause));
        if (!upTasks.isEmpty()) {
            mTransTaskList.add(sectionUp);
            mTransTaskList.addAll(upTasks);
        }

        BaiduTaskSection sectionUpFailed = new BaiduTaskSection(3, haveTask, String.format(getString(R.string.fmt_upload_baidu), fiTasks.size()), getString(R.string.clear));
        if (!fiTasks.isEmpty()) {
            mTransTaskList.add(sectionUpFailed);
            mTransTaskList.addAll(fiTasks);
        }

        BaiduTaskSection sectionComplete = new BaiduTaskSection(2, haveTask, String.format(getString(R.string.fmt_finish), ctTasks.size()), getString(R.string.clear));
        if (!ctTasks.isEmpty()) {
            mTransTaskList.add(sectionComplete);
            mTransTaskList.addAll(ctTasks);
        }
        mAdapter.notifyDataSetChanged();
        // An empty result hides the list and shows the empty layout, which initEmptyLayout starts
        // as GONE.
        if (mTransTaskList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    private void getAllTask() {
        getTaskList();
    }

    private void operateTask(long taskId, int operate) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        // Each call builds its own API object and listener, so several operations, such as those
        // from operateAllTask, can run at the same time.
        ServerBDOperateAPI serverBDOperateAPI = new ServerBDOperateAPI(accessToken, deviceId);
        serverBDOperateAPI.setOnListener(new ServerBDOperateAPI.OnOperateListener() {
            @Override
            public void onStart(String strUrl) {
            }

            @Override
            public void onSuccess(String strUrl) {
                // Only the success path dismisses loading and refreshes. A failure just shows the
                // mapped error text and leaves the list until the next poll.
                mCurActivity.dismissLoading();
                getAllTask();
            }

            @Override
            public void onFailure(String strUrl, int errorNo, String response) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, response));
            }
        });
        serverBDOperateAPI.operate(operate, taskId);
    }

    /**
     * Operations 1 and 2 both walk a copy of the active list: operation 1 is sent to tasks with
     * status 1 or 3, and operation 2 to tasks with status 4. Operation 4 retries
     * every failed task. Any other value sends nothing but still refreshes.
     */
    public void operateAllTask(int operate) {
        // The loop walks a copy, so callbacks that clear and refill mActiveTaskList or
        // mFailedTaskList during the loop cannot change it.
        ArrayList<BaiduTaskInfo> tasks = new ArrayList<>();

        if (operate == 1 || operate == 2) {
            tasks.clear();
            tasks.addAll(mActiveTaskList);
            for (BaiduTaskInfo taskInfo : tasks) {
                long taskId = taskInfo.getTaskId();
                int status = taskInfo.getStatus();
                if (operate == 2 && status == 4) {
                    operateTask(taskId, 2);
                } else if (operate == 1 && (status == 3 || status == 1)) {
                    operateTask(taskId, 1);
                }
            }
        } else if (operate == 4) {
            tasks.clear();
            tasks.addAll(mFailedTaskList);
            for (BaiduTaskInfo taskInfo : tasks) {
                long taskId = taskInfo.getTaskId();
                operateTask(taskId, 4);
            }
        }
        // This fetch is sent right after the operation requests, before they report back, so it
        // may show the old states. The next poll or each success callback catches up.
        getAllTask();
    }

    public void clearAllTask(int headerType, int operate) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();

        // Only operate 2 sends a request. Any other value returns without contacting the server.
        // The header click always passes 2 with the header type as the group to clear.
        if (2 == operate) {
            ServerBDBatchAPI serverBDBatchAPI = new ServerBDBatchAPI(accessToken, deviceId, mTransType);
            serverBDBatchAPI.setOnListener(new ServerBDBatchAPI.OnBatchListener() {
                @Override
                public void onStart(String strUrl) {
                }

                @Override
                public void onSuccess(String strUrl) {
                    getAllTask();
                }

                @Override
                public void onFailure(String strUrl, int errorNo, String response) {
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, response));
                }
            });
            serverBDBatchAPI.batch(2, headerType);
        }
    }

    /**
     * Fetches one status group at a time and chains them 1, then 3, then 2. Each group's success
     * replaces its own list and rebuilds the view, so the screen refreshes up to three times. A
     * failure at status 1 or 3 still moves on to the next group, so one failed request does not
     * stop the rest.
     */
    private void getTaskList(final int status) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDGetTaskAPI serverBDGetTaskAPI = new ServerBDGetTaskAPI(accessToken, deviceId);
        serverBDGetTaskAPI.setOnListener(new ServerBDGetTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String strUrl) {
            }

            @Override
            public void onSuccess(String strUrl, ArrayList<BaiduTaskInfo> taskInfos) {
                if (1 == status) {
                    mActiveTaskList.clear();
                    mActiveTaskList.addAll(taskInfos);
                    Log.d(TAG, "onSuccess: get active task ========================================");
                    getTaskList(3);
                } else if (2 == status) {
                    mCompleteTaskList.clear();
                    mCompleteTaskList.addAll(taskInfos);
                    Log.d(TAG, "onSuccess: get complete task ======================================");
                } else if (3 == status) {
                    mFailedTaskList.clear();
                    mFailedTaskList.addAll(taskInfos);
                    Log.d(TAG, "onSuccess: get failed task ========================================");
                    getTaskList(2);
                }
                refreshTransferList();
            }

            @Override
            public void onFailure(String strUrl, int errorNo, String response) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, response));
                if (1 == status) {
                    getTaskList(3);
                } else if (3 == status) {
                    getTaskList(2);
                }
            }
        });
        serverBDGetTaskAPI.getTask(mTransType, status);
    }

    private void getTaskList() {
        // Polls that arrive while a request is in flight return here, which stops the handler from
        // piling up requests when the server is slower than 2.5 seconds.
        if (!requestComplete) return;
        requestComplete = false;
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDGetTaskAPI serverBDGetTaskAPI = new ServerBDGetTaskAPI(accessToken, deviceId);
        serverBDGetTaskAPI.setOnListener(new ServerBDGetTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String strUrl) {
            }

            @Override
            public void onSuccess(String strUrl, ArrayList<BaiduTaskInfo> taskInfos) {
                requestComplete = true;
                // All three lists are cleared before they are refilled, so tasks that vanished
                // from the server also vanish here. Tasks with a status outside 1, 3, 4, 5 and 6
                // are dropped from every list.
                mActiveTaskList.clear();
                mCompleteTaskList.clear();
                mFailedTaskList.clear();
                // status 5: complete, 6: failed, 1/3/4: active
                for (BaiduTaskInfo taskInfo : taskInfos) {
                    int status = taskInfo.getStatus();
                    if (5 == status) {
                        mCompleteTaskList.add(taskInfo);
                    } else if (6 == status) {
                        mFailedTaskList.add(taskInfo);
                    } else if (3 == status ||
                            1 == status ||
                            4 == status) {
                        mActiveTaskList.add(taskInfo);
                    }
                }
                refreshTransferList();
            }

            @Override
            public void onFailure(String strUrl, int errorNo, String response) {
                // The gate reopens on failure too. Without this, one failed request would stop
                // polling until the next onResume.
                requestComplete = true;
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, response));
            }
        });
        // Passing -1 as the status fetches every group in one request, and the split into lists is
        // done here on the client.
        serverBDGetTaskAPI.getTask(mTransType, -1);
    }

    /**
     * These queries reflect the last successful fetch. Before any fetch succeeds, both return
     * false.
     */
    public boolean haveFailedTask() {
        return !EmptyUtils.isEmpty(mFailedTaskList);
    }

    public boolean haveActiveTask() {
        return !EmptyUtils.isEmpty(mActiveTaskList);
    }
}
