/*
 * Keeps a Baidu transfer screen's active, complete and failed task lists current by polling a
 * server, and relays start, pause, retry and clear requests. A background thread posts a refresh
 * message every two seconds to a Handler, which fetches all three lists by status; each successful
 * fetch replaces the matching list and calls the subclass's refreshTransferList. Operation and
 * clear requests each trigger another fetch when they succeed. mBaiduInfo must be set before any
 * fetch or operation, because every request reads its access token and device id without a null
 * check.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;

import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.RecyclerViewAdapter.BaiduTaskListAdapter;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.baidu.BaiduTaskInfo;
import com.telvelia.yunpan.model.baidu.BaiduTaskSection;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDBatchAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDGetTaskAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDOperateAPI;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.PercentLinearLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public abstract class BaseTransFragment extends Fragment{
    private static final String TAG = "BaseTransFragment";

    protected BaiduTransferActivity mCurActivity;
    protected BaiduInfo mBaiduInfo;
    protected TextView mEmptyTv;
    protected PercentLinearLayout mEmptyLayout;
    protected RecyclerView mRecyclerView;
    protected BaiduTaskListAdapter mAdapter;
    protected ArrayList<BaiduTaskSection> mTransTaskList = new ArrayList<>();
    protected ArrayList<BaiduTaskInfo> mActiveTaskList = new ArrayList<>();
    protected ArrayList<BaiduTaskInfo> mCompleteTaskList = new ArrayList<>();
    protected ArrayList<BaiduTaskInfo> mFailedTaskList = new ArrayList<>();
    /**
     * Transfer type sent with every task fetch and batch clear request.
     */
    protected int mTransType = 1;
    protected UIThread mThread = null;

    protected static final int MSG_REFRESH_UI = 10;

    /**
     * A new poller is created only when none exists or the previous one has finished, so repeated
     * calls never run two pollers at once.
     */
    protected void startRefreshUIThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * Only sets a flag, so a refresh already in its two-second sleep still posts one more message
     * before the thread blocks.
     */
    protected void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    protected void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    /**
     * Interrupting ends the sleep or wait early, and clearing the field lets a later
     * startRefreshUIThread build a fresh thread.
     */
    protected void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // The flag is checked once without the lock, then again inside the synchronized
                // loop, so notify from resumeThread on the same monitor wakes the thread.
                if (pause) {
                    try {
                        synchronized (this) {
                            while (pause) {
                                this.wait();
                            }
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // refresh UI
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);

                    // Sets the refresh period; an interrupt from stopThread lands in the catch
                    // below, and the loop then sees stop and exits.
                    Thread.sleep(2*1000);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                this.notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            this.interrupt();
        }
    }

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * fragment, and getAllTask runs there rather than on the poller thread.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                getAllTask();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Three independent requests; nothing here orders their callbacks, so refreshTransferList may
     * run up to three times per cycle with partly updated lists.
     */
    protected void getAllTask() {
        // 1: active, 3: failed, 2: complete
        getTaskList(1);
        getTaskList(3);
        getTaskList(2);
    }

    public abstract void refreshTransferList();

    /**
     * The action code goes to the server unchanged; on success the activity's loading indicator is
     * dismissed and all lists are fetched again.
     */
    private void operateTask(long taskId, int action) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDOperateAPI api = new ServerBDOperateAPI(accessToken, deviceId);
        api.setOnListener(new ServerBDOperateAPI.OnOperateListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url) {
                mCurActivity.dismissLoading();

                getAllTask();
            }

            @Override
            public void onFailure(String url, int errorNo, String response) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo,response));
            }
        });
        api.operate(action, taskId);
    }

    /**
     * For action 1 or 2, each active task's own status picks the call: status 4 sends 2, status 1
     * or 3 sends 1, and any other status is skipped. Active tasks with statuses 4 and 1 get
     * operateTask(id, 2) and operateTask(id, 1). Action 4 retries every failed task; any other
     * action sends nothing but still fetches.
     */
    public void operateAllTask(int action) {
        ArrayList<BaiduTaskInfo> taskList = new ArrayList<>();
        if (action == 1 || action == 2) {
            // start or pause all active task
            taskList.clear();
            // The loop walks a copy, so a fetch replacing mActiveTaskList does not change what is
            // iterated.
            taskList.addAll(mActiveTaskList);
            for (BaiduTaskInfo task: taskList) {
                long taskId = task.getTaskId();
                int status = task.getStatus();
                if (status == 4) {
                    operateTask(taskId, 2);
                }
                else if (status == 3 || status == 1){
                    operateTask(taskId, 1);
                }
            }
        }
        if (action == 4) {
            // retry all failed task
            taskList.clear();
            taskList.addAll(mFailedTaskList);
            for (BaiduTaskInfo task: taskList) {
                long taskId = task.getTaskId();
                operateTask(taskId, 4);
            }
        }
        // This fetch is sent before the per-task operations answer; each successful operation
        // fetches again.
        getAllTask();
    }

    /**
     * Only action 2 sends a request, a batch call of kind 2 for the given type; any other action
     * returns without contacting the server.
     */
    public void clearAllTask(int type, int action) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        if (2 == action) {
            ServerBDBatchAPI clearAPI = new ServerBDBatchAPI(accessToken, deviceId, mTransType);
            clearAPI.setOnListener(new ServerBDBatchAPI.OnBatchListener() {
                @Override
                public void onStart(String url) {
                }

                @Override
                public void onSuccess(String url) {
                    getAllTask();
                }

                @Override
                public void onFailure(String url, int errorNo, String response) {
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo,response));
                }
            });
            clearAPI.batch(2, type);
        }
    }

    /**
     * The status picks which list a successful response replaces; any other status still calls
     * refreshTransferList with all lists unchanged. A failure only shows a toast and keeps the old
     * list.
     */
    private void getTaskList(int status) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDGetTaskAPI api = new ServerBDGetTaskAPI(accessToken, deviceId);
        api.setOnListener(new ServerBDGetTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, ArrayList<BaiduTaskInfo> taskList) {
                if (status == 1) {
                    mActiveTaskList.clear();
                    mActiveTaskList.addAll(taskList);
                } else if (status == 2) {
                    mCompleteTaskList.clear();
                    mCompleteTaskList.addAll(taskList);
                }else if ((status == 3)) {
                    mFailedTaskList.clear();
                    mFailedTaskList.addAll(taskList);
                }
                refreshTransferList();
            }

            @Override
            public void onFailure(String url, int errorNo, String response) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo,response));
            }
        });
        api.getTask(mTransType, status);
    }

    /**
     * Reflects the last successful fetch of status 3, not the server's current state.
     */
    public boolean haveFailedTask() {
        return !EmptyUtils.isEmpty(mFailedTaskList);
    }

    public boolean haveActiveTask() {
        return !EmptyUtils.isEmpty(mActiveTaskList);
    }

}
