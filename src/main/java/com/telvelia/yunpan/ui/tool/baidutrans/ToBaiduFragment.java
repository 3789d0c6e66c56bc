/*
 * Shows the NAS's copy-to-Baidu tasks in three groups and lets the user pause, resume, retry,
 * delete or clear them. While resumed, mPoll calls getAllTask every 3 s. getAllTask starts one
 * chain of requests for active, then failed, then complete tasks; each success stores its list and
 * starts the next, and only the last one rebuilds the rows. mFetching stops a second chain from
 * starting until the first ends. Each command goes through OneOSBDManageTaskAPI with a
 * ManageListener that refetches on success.
 */
package com.telvelia.yunpan.ui.tool.baidutrans;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.RecyclerViewAdapter.DeviceBDTaskAdapter;
import com.telvelia.yunpan.model.baidu.DeviceBDTaskInfo;
import com.telvelia.yunpan.model.baidu.DeviceBDTaskSection;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDGetTaskAPI;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDManageTaskAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

/**
 * Second tab of BDTransByDeviceActivity: the NAS's tasks that copy NAS files into the Baidu pan
 * (type 1), polled every 3 s while shown (running, then failed, then complete list).
 */
public class ToBaiduFragment extends Fragment {
    private static final int TYPE_NAS_TO_BAIDU = 1;
    /**
     * Status codes compared with getStatus(); a status not listed here gets no tap action.
     */
    private static final int STATUS_WAITING = 0, STATUS_RUNNING = 1, STATUS_PENDING = 3, STATUS_PAUSED = 4, STATUS_FAILED = 6;
    /**
     * Command codes that operateTask sends with a task id.
     */
    private static final int CMD_PAUSE = 1, CMD_RESUME = 2, CMD_RETRY = 4, CMD_DELETE = 7;
    /** Group of the list / header type: 1 active, 2 complete, 3 failed. */
    private static final int GROUP_ACTIVE = 1, GROUP_COMPLETE = 2, GROUP_FAILED = 3;
    /** The action of clearAllTask that cleans a group. */
    private static final int ACTION_CLEAN = 2;
    private static final long POLL_MS = 3000;

    /**
     * The hosting activity, cast in onCreateView, so this fragment only works inside
     * BDTransByDeviceActivity.
     */
    private BDTransByDeviceActivity mCurActivity;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private DeviceBDTaskAdapter mAdapter;
    /**
     * The adapter's rows: for each non-empty group a header row and then its tasks, in the order
     * active, failed, complete.
     */
    private final ArrayList<DeviceBDTaskSection> mTransTaskList = new ArrayList<>();
    /**
     * Raw results of the latest fetch for each group; the tap handlers, operateAllTask and
     * haveActiveTask/haveFailedTask read these, not the rows.
     */
    private final ArrayList<DeviceBDTaskInfo> mActiveTaskList = new ArrayList<>();
    private final ArrayList<DeviceBDTaskInfo> mCompleteTaskList = new ArrayList<>();
    private final ArrayList<DeviceBDTaskInfo> mFailedTaskList = new ArrayList<>();
    private final Handler mHandler = new Handler();
    /** A fetch chain is running: poll ticks in between are dropped. */
    private boolean mFetching = false;
    /**
     * Keeps onResume from queuing mPoll a second time while it is already scheduled.
     */
    private boolean mPolling = false;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            getAllTask();
            // Reposts itself every 3 s even when getAllTask skips, so polling lasts until onPause
            // removes it.
            mHandler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        mCurActivity = (BDTransByDeviceActivity) getActivity();
        mRecyclerView = mCurActivity.$(root, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.line_common_weight)
                .showLastDivider()
                .build());
        mAdapter = new DeviceBDTaskAdapter(mCurActivity, mTransTaskList, TYPE_NAS_TO_BAIDU);
        mRecyclerView.setAdapter(mAdapter);
        mEmptyLayout = mCurActivity.$(root, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_transmit_empty);
        mEmptyLayout.setEmptyContent(R.string.tip_no_upload_baidu);
        initAdapterListeners();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mPolling) {
            mPolling = true;
            // The first fetch runs at once; mPoll reschedules itself from then on.
            mHandler.post(mPoll);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPolling = false;
        // Stops polling; a chain already sent still finishes, and refreshTransferList's isAdded
        // check covers a late result.
        mHandler.removeCallbacks(mPoll);
    }

    private void initAdapterListeners() {
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                DeviceBDTaskSection section = mAdapter.getItem(position);
                if (section == null) return;
                // On the failed and complete headers the button clears that group; on the active
                // header it pauses or resumes everything, following the label refreshTransferList
                // gave it.
                if (view.getId() == R.id.tv_header_right && section.isHeader) {
                    if (section.headerType != GROUP_ACTIVE) {
                        clearAllTask(section.headerType, ACTION_CLEAN);
                    } else {
                        // The label reads pause while no active task is paused, so a single paused
                        // task turns the button into resume-all.
                        operateAllTask(section.ctrlTitle.equals(getString(R.string.pause)) ? CMD_PAUSE : CMD_RESUME);
                    }
                } else if ((view.getId() == R.id.iv_control || view.getId() == R.id.progress) && section.t != null) {
                    int status = section.t.getStatus();
                    // Tapping a task's control or progress toggles it: waiting, running or pending
                    // tasks pause, paused ones resume and failed ones retry.
                    if (status == STATUS_RUNNING || status == STATUS_PENDING || status == STATUS_WAITING) {
                        operateTask(section.t.getId(), CMD_PAUSE);
                    } else if (status == STATUS_PAUSED) {
                        operateTask(section.t.getId(), CMD_RESUME);
                    } else if (status == STATUS_FAILED) {
                        operateTask(section.t.getId(), CMD_RETRY);
                    }
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                final DeviceBDTaskSection section = mAdapter.getItem(position);
                // Headers have no task to delete; returning true still consumes the long press.
                if (section == null || section.isHeader) return true;
                new MiDialog.Builder(mCurActivity)
                        .title(R.string.tips)
                        .content(R.string.confirm_del_task_to_oneos)
                        .positive(R.string.confirm).onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // section is final, so this later click still refers to the row that was
                        // pressed even if a poll has rebuilt the list in between.
                        operateTask(section.t.getId(), CMD_DELETE);
                    }
                }).negative(R.string.cancel).onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
                return true;
            }
        });
    }

    public boolean haveActiveTask() {
        // mActiveTaskList can hold failed-status tasks that the active group hides, so this can be
        // true while no active group is shown.
        return !EmptyUtils.isEmpty(mActiveTaskList);
    }

    public boolean haveFailedTask() {
        return !EmptyUtils.isEmpty(mFailedTaskList);
    }

    /**
     * Pauses every waiting/running task (CMD_PAUSE), resumes every paused one (CMD_RESUME) or
     * retries every failed one (CMD_RETRY).
     */
    public void operateAllTask(int action) {
        // Iterates a copy, so the loop covers the tasks as they were when called even if a refetch
        // replaces the source list meanwhile.
        ArrayList<DeviceBDTaskInfo> tasks = new ArrayList<>(action == CMD_RETRY ? mFailedTaskList : mActiveTaskList);
        for (DeviceBDTaskInfo task : tasks) {
            int status = task.getStatus();
            // Retry sends every task in the failed list; resume and pause filter by status, and
            // any other action sends nothing.
            if (action == CMD_RETRY
                    || action == CMD_RESUME && status == STATUS_PAUSED
                    || action == CMD_PAUSE && (status == STATUS_WAITING || status == STATUS_RUNNING || status == STATUS_PENDING)) {
                operateTask(task.getId(), action);
            }
        }
    }

    /**
     * Removes the tasks of a group (1 active, 2 complete, 3 failed) when action is the clean
     * action (2).
     */
    public void clearAllTask(int group, int action) {
        if (action != ACTION_CLEAN) return;
        OneOSBDManageTaskAPI api = new OneOSBDManageTaskAPI(LoginManage.getInstance().getLoginSession());
        api.setOnListener(new ManageListener());
        // group is passed through with the same numbering that getTask uses.
        api.clean(TYPE_NAS_TO_BAIDU, group);
    }

    private void operateTask(int taskId, int cmd) {
        OneOSBDManageTaskAPI api = new OneOSBDManageTaskAPI(LoginManage.getInstance().getLoginSession());
        api.setOnListener(new ManageListener());
        // Each command gets a fresh API object and listener. A success triggers a refetch that
        // getAllTask drops while a chain is running; the next 3 s poll then picks up the change.
        api.cmd(TYPE_NAS_TO_BAIDU, taskId, cmd);
    }

    private class ManageListener implements OneOSBDManageTaskAPI.OnGetTaskListener {
        @Override
        public void onStart(String url) {
            mCurActivity.showLoading(R.string.loading, true);
        }

        @Override
        public void onSuccess(String url) {
            mCurActivity.dismissLoading();
            getAllTask();
        }

        @Override
        public void onFailure(String url, int errorCode, String msg) {
            mCurActivity.dismissLoading();
            // HttpErrorNo builds the message from the error code and the server's text.
            ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorCode, msg));
        }
    }

    private void getAllTask() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Skipped while a chain runs, when there is no session, or while the activity reports that
        // its token needs refreshing; the next poll tries again.
        if (mFetching || loginSession == null || mCurActivity.isNeedRefreshToken()) return;
        mFetching = true;
        getTaskList(loginSession, GROUP_ACTIVE);
    }

    /** Fetches the group, then the next one of the chain active, failed, complete. */
    private void getTaskList(final LoginSession loginSession, final int group) {
        OneOSBDGetTaskAPI api = new OneOSBDGetTaskAPI(loginSession);
        api.setOnListener(new OneOSBDGetTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, ArrayList<DeviceBDTaskInfo> list) {
                if (group == GROUP_ACTIVE) {
                    replace(mActiveTaskList, list);
                    getTaskList(loginSession, GROUP_FAILED);
                } else if (group == GROUP_FAILED) {
                    replace(mFailedTaskList, list);
                    getTaskList(loginSession, GROUP_COMPLETE);
                } else {
                    replace(mCompleteTaskList, list);
                    // Cleared before the rebuild so the next poll can start a new chain.
                    mFetching = false;
                    refreshTransferList();
                }
            }

            @Override
            public void onFailure(String url, int errorCode, String msg) {
                // A failing step ends the chain. Groups already fetched in this chain keep their
                // new lists, but the rows are not rebuilt until a whole chain succeeds.
                mFetching = false;
            }
        });
        api.getTask(TYPE_NAS_TO_BAIDU, group);
    }

    private static void replace(ArrayList<DeviceBDTaskInfo> to, ArrayList<DeviceBDTaskInfo> from) {
        to.clear();
        // A null result empties the group.
        if (from != null) to.addAll(from);
    }

    private void refreshTransferList() {
        // The chain can finish after the fragment is detached, when getString would throw, so it
        // stops here.
        if (!isAdded()) return;
        mTransTaskList.clear();
        ArrayList<DeviceBDTaskSection> active = new ArrayList<>();
        boolean paused = false;
        for (DeviceBDTaskInfo task : mActiveTaskList) {
            // Failed tasks in the active result are left out of the active group.
            if (task.getStatus() == STATUS_FAILED) continue;
            active.add(new DeviceBDTaskSection(task));
            paused |= task.getStatus() == STATUS_PAUSED;
        }
        addGroup(active, GROUP_ACTIVE, getString(R.string.fmt_transfer), getString(paused ? R.string.resume : R.string.pause));
        addGroup(sections(mFailedTaskList), GROUP_FAILED, getString(R.string.fmt_upload_baidu), getString(R.string.clear));
        addGroup(sections(mCompleteTaskList), GROUP_COMPLETE, getString(R.string.fmt_finish), getString(R.string.clear));
        mAdapter.notifyDataSetChanged();
        // The empty view shows only when all three groups are empty.
        mRecyclerView.setVisibility(mTransTaskList.isEmpty() ? View.GONE : View.VISIBLE);
        mEmptyLayout.setVisibility(mTransTaskList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static ArrayList<DeviceBDTaskSection> sections(ArrayList<DeviceBDTaskInfo> tasks) {
        ArrayList<DeviceBDTaskSection> out = new ArrayList<>();
        for (DeviceBDTaskInfo task : tasks) out.add(new DeviceBDTaskSection(task));
        return out;
    }

    private void addGroup(ArrayList<DeviceBDTaskSection> rows, int group, String format, String ctrlTitle) {
        // Empty groups get no header.
        if (rows.isEmpty()) return;
        // Example: two failed tasks add a header with headerType 3 whose title is the format
        // filled with 2, followed by the two task rows, so each header sits directly above its
        // tasks in the adapter's positions.
        mTransTaskList.add(new DeviceBDTaskSection(group, true, String.format(format, rows.size()), ctrlTitle));
        mTransTaskList.addAll(rows);
    }
}
