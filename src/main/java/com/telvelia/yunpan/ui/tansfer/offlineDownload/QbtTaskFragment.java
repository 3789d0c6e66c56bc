/*
 * Shows the download tasks from the OneOS device as a grouped list and lets the user pause,
 * resume, delete and open them. While the fragment is resumed, a UIThread posts MSG_REFRESH_UI
 * every 2 seconds. The main-thread handler then calls getQbtList, whose reply goes to
 * refreshTransferList. That method rebuilds the section lists in place, since mTransTaskList is
 * the list the adapter holds. Taps send QbtManageTaskAPI requests, and each success triggers
 * another fetch. The qbtRequestOK flag lets only one list request be in flight, so a slow reply
 * does not pile up behind the 2-second ticks.
 */
package com.telvelia.yunpan.ui.tansfer.offlineDownload;

import android.content.Intent;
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
import com.telvelia.yunpan.model.RecyclerViewAdapter.QbtListAdapter;
import com.telvelia.yunpan.model.oneos.api.download.QbtGetTorrentListAPI;
import com.telvelia.yunpan.model.oneos.api.download.QbtManageTaskAPI;
import com.telvelia.yunpan.model.oneos.qbt.QbtAction;
import com.telvelia.yunpan.model.oneos.qbt.QbtContants;
import com.telvelia.yunpan.model.oneos.qbt.QbtSection;
import com.telvelia.yunpan.model.oneos.qbt.QbtTaskInfo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

/**
 * 功能单元：传输列表
 */
public class QbtTaskFragment extends Fragment {
    private static final String TAG = "QbtTaskFragment";
    private static final int MSG_REFRESH_UI = 0x0a;
    private QbtListAdapter mAdapter;
    private AriaNewActivity mCurActivity;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;

    private LoginSession mLoginSession;

    /**
     * The adapter's backing list: a header row for each non-empty group, followed by that group's
     * tasks; it is filled only by refreshTransferList.
     */
    private ArrayList<QbtSection> mTransTaskList = new ArrayList<>();
    private ArrayList<QbtSection> mActiveTaskList = new ArrayList<>();// 正在下载的任务
    private ArrayList<QbtSection> mCompleteTaskList = new ArrayList<>();// 已经完成的任务
    private ArrayList<QbtSection> mFailedTaskList = new ArrayList<>(); // 失败的任务

    private UIThread mThread = null; // 定时刷新数据的线程

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        mCurActivity = (AriaNewActivity) getActivity();
        // 显示传输任务无时的界面
        initEmptyLayout(rootView);
        mRecyclerView = mCurActivity.$(rootView, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.line_common_weight)
                .showLastDivider().build());
        // The adapter keeps a reference to mTransTaskList, so that list must be cleared and
        // refilled, never replaced, for notifyDataSetChanged to show new data.
        mAdapter = new QbtListAdapter(mCurActivity, mTransTaskList);
        mRecyclerView.setAdapter(mAdapter);

        initAdapter();
    }

    private void initEmptyLayout(View rootView) {
        mEmptyLayout = mCurActivity.$(rootView, R.id.layout_empty, View.GONE);

        mEmptyLayout.setEmptyImage(R.drawable.pic_transmit_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
    }

    private void initAdapter() {

        // adapter item子项点击
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Both the control icon and the progress bar toggle the task: status 3 (paused)
                // resumes, 1 or 2 pauses, and any other status does nothing.
                if (view.getId() == R.id.iv_control || view.getId() == R.id.progress) {
                    // 开始/暂停下载
                    QbtTaskInfo item = mAdapter.getItem(position).t;
                    if (item != null) {
                        int status = QbtContants.getQbtTaskStatus(item.getState());
                        String hash = item.getHash();
                        switch (status) {
                            case 3:
                                operateTask(QbtAction.RESUME, hash);
                                break;
                            case 1:
                            case 2:
                                operateTask(QbtAction.PAUSE, hash);
                                break;
                        }
                    }

                } else if (view.getId() == R.id.tv_header_right) {
                    // The header's right button acts on a whole group. For header type 1, its
                    // label, set in refreshTransferList, picks pause-all or resume-all. Any other
                    // header, which in practice is the finished group, deletes every hash in
                    // mCompleteTaskList, failed tasks included.
                    QbtSection section = mAdapter.getItem(position);
                    if (section.isHeader) {
                        if (1 == mAdapter.getItem(position).headerType) {
                            String title = section.ctrlTitle.toString();
                            if (title.equals(getResources().getString(R.string.txt_task_pause))) {
                                operateAllTask(QbtAction.PAUSEALL, 1);
                            } else if (title.equals(getResources().getString(R.string.txt_task_continue))) {
                                operateAllTask(QbtAction.RESUMEALL, 3);
                            }
                        } else {
                            //只处理 headerType = 2 一般只有完成后才需要删除
                            operateAllTask(QbtAction.DELETE, 4);
                        }
                    }
                }
            }
        });
        // adapter item子项长按监听
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
                final QbtSection section = mAdapter.getItem(position);
                // Header rows consume the long press without a dialog.
                if (section.isHeader) {
                    return true;
                }
                new MiDialog.Builder(mCurActivity).title(R.string.tips)
                        .content(R.string.confirm_del_active_aria)
                        .positive(R.string.confirm)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                QbtTaskInfo t = section.t;
                                String hash = t.getHash();
                                int status = QbtContants.getQbtTaskStatus(t.getState());
                                // Once confirmed, a completed task (status 4) is sent DELETE and
                                // any other status is sent DELETESHIFT.
                                if (status == 4) {
                                    operateTask(QbtAction.DELETE, hash);
                                } else {
                                    operateTask(QbtAction.DELETESHIFT, hash);
                                }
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
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                QbtSection section = mAdapter.getItem(position);
                // 分组标题没有任务
                if (section.isHeader) {
                    return;
                }
                String hash = section.t.getHash();
                //进入任务详情页面
                Intent intent = new Intent(mCurActivity, QtbTaskInfoActivity.class);
                // The detail screen receives only the task hash, under the extra key "hash".
                intent.putExtra("hash",hash);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        //启动刷新数据线程
        qbtRequestOK = true;
        // Resets the request gate first, so a flag left false by a request that never finished
        // cannot block polling after returning. The poller is then resumed, or created if onStop
        // threw it away.
        resumeRefreshUIThread();
    }

    @Override
    public void onStop() {
        super.onStop();
        //停止获取数据
        stopRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping an already-stopped thread does nothing, because stopRefreshUIThread nulls
        // mThread.
        stopRefreshUIThread();
    }

    /**
     * A Handler created without a looper uses the looper of the thread that builds the fragment,
     * so getQbtList and the UI updates run there and not on UIThread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    getQbtList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    boolean qbtRequestOK = true;//当前qbt请求是否可以继续

    /**
     * Returns at once while a request is still pending; the 2-second ticks that arrive in the
     * meantime are simply dropped.
     */
    private void getQbtList() {
        if(!qbtRequestOK)return;
        qbtRequestOK = false;
        // When a token refresh is needed, it retries after 2 seconds. It reopens the gate first so
        // the retry is not rejected by its own flag.
        if (mCurActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    qbtRequestOK = true;
                    getQbtList();
                }
            }, 2000);
        } else {
            // The session is fetched again lazily in case it was null when the view was created.
            if (mLoginSession == null) {
                mLoginSession = LoginManage.getInstance().getLoginSession();
            }
            QbtGetTorrentListAPI api = new QbtGetTorrentListAPI(mLoginSession);
            api.setOnListener(new QbtGetTorrentListAPI.OnGetTaskListener() {
                @Override
                public void onStart(String url) {
                }

                @Override
                public void onSuccess(String url, ArrayList<QbtTaskInfo> list) {
                    // Both outcomes reopen the gate; a failure is otherwise silent, and the next
                    // tick tries again.
                    qbtRequestOK = true;
                    refreshTransferList(list);
                }

                @Override
                public void onFailure(String url, int errorNo, String strMsg) {
                    qbtRequestOK = true;
                }
            });
            api.getTask("all");
        }
    }

    public synchronized void refreshTransferList(ArrayList<QbtTaskInfo> list) {
        // A reply can arrive after the fragment has been detached, and getString would then throw,
        // so such late results are dropped.
        if (!isAdded()) {
            return;
        }

        mTransTaskList.clear();
        mActiveTaskList.clear();
        mCompleteTaskList.clear();
        mFailedTaskList.clear();
        boolean havePause = false;
        for (QbtTaskInfo taskInfo : list) {
            int taskStatus = QbtContants.getQbtTaskStatus(taskInfo.getState());
            QbtSection section = new QbtSection(taskInfo);
            switch (taskStatus){
                // Paused tasks fall through into the active group and also set havePause, which
                // switches the active header's button label from "pause" to "continue".
                case 3://PAUSE
                    havePause = true;
                case 1://downloading
                case 2://wait
                    mActiveTaskList.add(section);
                    break;
                case 4://complete
                    mCompleteTaskList.add(section);
                    break;
                // Failed tasks go into two lists: mFailedTaskList for the failed-task checks, and
                // mCompleteTaskList so they appear and get cleared with the finished group.
                case 5://failed
                    mFailedTaskList.add(section);
                    mCompleteTaskList.add(section);
                    break;
            }
        }

        // For example, 2 downloading, 1 paused, 1 complete and 1 failed give active 3 with
        // "continue" and finished 2. The result is header1, 3 rows, header2 and 2 rows, 7 rows in
        // total.
        QbtSection secTransfer = new QbtSection(1, true,
                String.format(getString(R.string.fmt_transfer), mActiveTaskList.size()),
                havePause ? getString(R.string.txt_task_continue) : getString(R.string.txt_task_pause));
        if (! mActiveTaskList.isEmpty()) {
            mTransTaskList.add(secTransfer);
            mTransTaskList.addAll(mActiveTaskList);
        }

        QbtSection secFinish = new QbtSection(2, true,
                String.format(getString(R.string.fmt_finish), mCompleteTaskList.size()),
                getString(R.string.clear));
        if (!mCompleteTaskList.isEmpty()) {
            mTransTaskList.add(secFinish);
            mTransTaskList.addAll(mCompleteTaskList);
        }
        // A single full refresh after the rebuild; the empty layout replaces the list when both
        // groups are empty.
        mAdapter.notifyDataSetChanged();
        if (mTransTaskList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 操作列表中的每一个任务
     * @param action
     * @param hash
     */
    private void operateTask(QbtAction action, String hash) {
        // Each success fetches the list again so the row shows its new state; a failure changes
        // nothing, and the next poll shows the real state.
        QbtManageTaskAPI api = new QbtManageTaskAPI(mLoginSession);
        api.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url) {
                getQbtList();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {

            }
        });
        api.manage(action, hash);
    }

    public void operateAllTask(QbtAction action, int headerType) {
        // Builds the hash argument: "all" for pause-all and resume-all, or a "|"-joined list such
        // as "h1|h2|h3" taken from one group. It stays null when the chosen group is empty or no
        // branch matches the action and headerType.
        String hash = null;
        if (action == QbtAction.PAUSEALL || action == QbtAction.RESUMEALL) {
            hash = "all";
        } else if (action == QbtAction.DELETE) {
            // headerType here is a task status code, not a section header type: 4 selects the
            // finished list and 5 the failed list.
            if (headerType == 4) {
                for (QbtSection section : mCompleteTaskList){
                    if (hash == null){
                        hash = section.t.getHash();
                    }else {
                        hash += "|" + section.t.getHash();
                    }
                }
            }else if (headerType == 5){
                for (QbtSection section : mFailedTaskList){
                    if (hash == null){
                        hash = section.t.getHash();
                    }else {
                        hash += "|" + section.t.getHash();
                    }
                }
            }
        } else if (action == QbtAction.RESUME) {
            // RESUME through this method retries every failed task; single-task resume goes
            // through operateTask instead.
            for (QbtSection section : mFailedTaskList){
                if (hash == null){
                    hash = section.t.getHash();
                }else {
                    hash += "|" + section.t.getHash();
                }
            }
        }else if (action == QbtAction.DELETESHIFT){
            // For DELETESHIFT, only headerType 1, the active group, is handled.
            if (headerType == 1) {
                //删除所有下载中的任务
                for (QbtSection section : mActiveTaskList) {
                    if (hash == null){
                        hash = section.t.getHash();
                    }else {
                        hash += "|" + section.t.getHash();
                    }
                }
            }
        }
        QbtManageTaskAPI api = new QbtManageTaskAPI(mLoginSession);
        api.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url) {
                getQbtList();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {

            }
        });
        Log.d(TAG, "operateAllTask: hash is " + hash);
        api.manage(action, hash);
    }

    /**
     * 判断界面上有没有失败的任务
     * @return
     */
    public boolean haveFailedTask(){
        // Both checks reflect the lists as of the last refreshTransferList, not the server's
        // current state.
        return !EmptyUtils.isEmpty(mFailedTaskList);
    }

    /**
     * 判断界面上有没有活动任务
     * @return
     */
    public boolean haveActiveTask(){
        return !EmptyUtils.isEmpty(mActiveTaskList);
    }

    private void startRefreshUIThread() {
        // A new thread is started only when none exists or the old one has ended, because a Thread
        // object cannot be started twice.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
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
        } else {
            startRefreshUIThread();
        }
    }

    private void stopRefreshUIThread() {
        // mThread is nulled so that the next resume builds a fresh thread instead of resuming a
        // stopping one.
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Poller that runs off the main thread and only posts messages; all fetching and UI work stays
     * on the handler's thread.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // While paused, it blocks on its own monitor until resumeThread clears the flag
                // and calls notify; the inner while guards against waking while still paused.
                if (pause) {
                    try {
                        synchronized (this) {
                            while (pause) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // It posts first and then sleeps, so the first refresh happens right after
                    // start or resume, then every 2 seconds.
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    sleep(2000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            // notify must be called while holding this object's monitor, the same one run waits
            // on; without it the call would throw IllegalMonitorStateException.
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            // The interrupt breaks an ongoing sleep or wait so the loop sees stop without waiting
            // out the 2-second delay.
            stop = true;
            interrupt();
        }
    }
}
