/*
 * Shows the user's transfer tasks as a sectioned list and lets them pause, resume or delete tasks
 * by sending AriaCmd objects to "/jsonrpc" through OneOSAriaTaskAPI. While the fragment is
 * resumed, a polling thread posts a refresh message to `handler` every 2.5 seconds. Each refresh
 * fetches three task lists one after another (request codes 1, then 0, then 2), and only the last
 * reply rebuilds the rows in refreshTransferList. onResume, onPause and onDestroy resume, pause
 * and stop that thread. Clicks and long clicks turn a row's status or a header's label into a
 * command, and operateAllAriaTask sends one request per task for the bulk actions.
 */
package com.telvelia.yunpan.ui.tansfer.offlineDownload;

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
import com.telvelia.yunpan.model.RecyclerViewAdapter.AriaListAdapter;
import com.telvelia.yunpan.model.oneos.api.download.OneOSAriaTaskAPI;
import com.telvelia.yunpan.model.oneos.aria.AriaCmd;
import com.telvelia.yunpan.model.oneos.aria.AriaInfo;
import com.telvelia.yunpan.model.oneos.aria.AriaSection;
import com.telvelia.yunpan.model.oneos.aria.AriaUtils;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
  * 传输任务界面
  */
public class AriaTaskFragment extends Fragment {

    private static final String TAG = "AriaTaskFragment";

    private AriaListAdapter mAdapter;

    /**
     * Rows handed to AriaListAdapter at setup. refreshTransferList rebuilds them in place and
     * never reassigns the list, in the order: transfer header, active, waiting, finish header,
     * stopped.
     */
    private List<AriaSection> mAriaList = new ArrayList<>();

    /**
     * Sections built from the request-1 list. haveActiveTask and the bulk REMOVE (case 3) read it.
     */
    private List<AriaSection> mAriaActiveList = new ArrayList<>();

    /**
     * Every task from the request-2 list, whatever its status. mAriaFailedList and mAriaFinishList
     * split these same section objects by whether the status is "error".
     */
    private List<AriaSection> mAriaStopList = new ArrayList<>();

    private List<AriaSection> mAriaFailedList = new ArrayList<>();

    private List<AriaSection> mAriaFinishList = new ArrayList<>();

    /**
     * Sections built from the request-0 list. If it is non-empty, the transfer header's control
     * reads the "continue" text.
     */
    private List<AriaSection> mAriaWattingList = new ArrayList<>();

    /**
     * Null until the first onResume and again after onDestroy. resumeRefreshUIThread uses null to
     * choose between starting a new thread and waking the existing one.
     */
    private UIThread mThread = null;

    private static final int MSG_REFRESH_UI = 0x0a;

    private AriaNewActivity mCurActivity;
    
    private EmptyLayout mEmptyLayout;

    /**
     * Built with the no-argument constructor, so messages are handled on the Looper of the thread
     * that creates the fragment, and each poll's getAriaList(1) runs there rather than on the
     * polling thread.
     */
    final Handler handler = new Handler() {

        // 接收消息
        @Override
        public void handleMessage(Message msg) {
            // 处理消息
            if (msg.what == MSG_REFRESH_UI) {

                // Request code 1 starts the chain 1 → 0 → 2, which ends in refreshTransferList.
                getAriaList(1);

            }
            super.handleMessage(msg);
        }
    };
    private void startRefreshUIThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * 暂停轮询线程 如果想要释放线程和外部资源 可以调用 mThread.stopThread()
     */
    private void pauseRefreshUIThread() {
        // Only sets a flag. The thread sees it at the top of its next loop, so at most one more
        // refresh can still be posted after onPause.
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    /**
     * 恢复轮询线程
     */
    private void resumeRefreshUIThread() {
        // The first onResume creates and starts the thread; later ones clear the pause flag and
        // notify it.
        if (mThread != null) {
            mThread.resumeThread();
        } else {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void stopRefreshUIThread() {
        // Nulling the field lets a later resume start a fresh thread, since a Java Thread that has
        // finished cannot be started again.
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * 轮询刷新UI
     */
    public class UIThread extends Thread {
        private boolean stop = false;

        /**
         * Read both outside and inside the monitor. resumeThread changes it under the monitor so
         * that its notify wakes the wait loop below.
         */
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {

                // While paused, the thread blocks in wait() on itself until resumeThread's notify
                // or an interrupt releases it.
                if (pause) {
                    try {
                        synchronized (this) {
                            while (pause) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e1) {
                        // An interrupt from stopThread while paused lands here. The loop then
                        // still sends one refresh and sleeps 2.5 s before it checks stop.
                        e1.printStackTrace();
                    }
                }

                try {
                    // 发送消息，刷新UI
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);

                    // Sets the 2.5 s poll period. An interrupt during this sleep is caught below,
                    // and the loop exits at the stop check.
                    sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                // notify must be called while holding this object's monitor, so the flag change
                // and the notify share one synchronized block.
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            interrupt();// 避免线程在sleep或wait中等待
        }
    }
    /**
     * Raw results for request codes 1, 0 and 2 respectively. Each is cleared and refilled in place
     * before the next request in the chain starts.
     */
    private List<AriaInfo> mListOne = new ArrayList<>();
    private List<AriaInfo> mListTwo = new ArrayList<>();
    private List<AriaInfo> mListThree = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        /* 传输界面采用轮询方式获取task list 每次恢复时会刷新UI */
        resumeRefreshUIThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        /* 暂停轮询防止UI不可见时刷新UI*/
        pauseRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /* 销毁时停止轮询线程*/
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        // The cast means only AriaNewActivity can host this fragment; its $ helper, showLoading
        // and dismissLoading are used throughout.
        mCurActivity = (AriaNewActivity) getActivity();
        initEmptyLayout(view);
        RecyclerView recyclerView = (RecyclerView) mCurActivity.$(view, R.id.recycler_view);
        recyclerView.
                addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity)
                        .colorResId(R.color.line_gray)
                        .sizeResId(R.dimen.divider_height)
                        .showLastDivider()
                        .build());
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));

        mAdapter = new AriaListAdapter (mCurActivity,mAriaList);
        recyclerView.setAdapter(mAdapter);
        initAdapter();
    }

    private void initEmptyLayout(View view) {
        // Starts hidden; refreshTransferList shows it when there are no rows.
        mEmptyLayout = (EmptyLayout) mCurActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_transmit_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
    }

    private void initAdapter() {

        mAdapter.openLoadAnimation(3);
        /* 长按条目，弹出单个任务删除dialog */
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                AriaSection ariaSection = mAdapter.getItem(position);
                // Header rows carry no task, so a long press on one does nothing but still
                // consumes the event by returning true.
                if(null==ariaSection || ariaSection.isHeader)return true;
                AriaInfo ariaInfo = ariaSection.t;
                if(null == ariaInfo)return true;
                String status = ariaInfo.getStatus();
                AriaCmd cmd = new AriaCmd();
                cmd.setEndUrl("/jsonrpc");
                cmd.setContent(ariaInfo.getGid());
                // Tasks with status "error" or "complete" get DELETE and any other status gets
                // REMOVE. Either command is sent only after the user confirms.
                if(status.equalsIgnoreCase("error") || status.equalsIgnoreCase("complete")){
                    cmd.setAction(AriaCmd.AriaAction.DELETE);
                }else{
                    cmd.setAction(AriaCmd.AriaAction.REMOVE);
                }

                notifyConfirmDeleteDialog(cmd);

                return true;
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The control icon and the progress bar both toggle the task: active or waiting is
                // force-paused and paused is resumed. For any other status this code sets no
                // action before sending.
                if(view.getId() == R.id.iv_control || view.getId() == R.id.progress){
                    AriaSection ariaSection = mAdapter.getItem(position);
                    if(null == ariaSection)return;
                    AriaInfo ariaInfo = ariaSection.t;
                    if(null == ariaInfo)return;
                    AriaCmd cmd = new AriaCmd();
                    cmd.setEndUrl("/jsonrpc");
                    cmd.setContent(ariaInfo.getGid());
                    String status = ariaInfo.getStatus();
                    if(status.equalsIgnoreCase("active")){
                        cmd.setAction(AriaCmd.AriaAction.FORCEPAUSE);
                    }else if(status.equalsIgnoreCase("waiting")){
                        cmd.setAction(AriaCmd.AriaAction.FORCEPAUSE);
                    }else if(status.equalsIgnoreCase("paused")){
                        cmd.setAction(AriaCmd.AriaAction.RESUME);
                    }
                    doOperateAriaTask(cmd);


                }else if(view.getId() == R.id.tv_header_right){
                    AriaSection ariaSection = mAdapter.getItem(position);
                    if(ariaSection == null) return;
                    if(ariaSection.isHeader){
                        AriaSection ariaSection1 = mAdapter.getItem(position);
                        // A record header's right text runs case 4 and then case 2: one DELETE per
                        // completed task, then one per failed task.
                        if(ariaSection1.isRecordHeader){
                                operateAllAriaTask(4);
                                operateAllAriaTask(2);


                        }else{
                            // Other headers act on the label refreshTransferList gave them. The
                            // pause text pauses all (1), the continue text resumes all (0), and
                            // any other label does nothing.
                            String str = ariaSection.ctrlTitle.toString();
                            Log.d(TAG, "onClick: str ==== " + str );
                            if(str.equals(getResources().getString(R.string.txt_task_pause))){
                                operateAllAriaTask(1);
                            }else if(str.equals(getResources().getString(R.string.txt_task_continue))){
                                operateAllAriaTask(0);
                            }
                        }
                    }
                }
            }
        });


    }

    /* 删除单个正在下载任务确认 */
    private void notifyConfirmDeleteDialog(final AriaCmd cmd) {
        // Nothing is sent unless the positive button is pressed; the command built by the
        // long-click handler is passed through unchanged.
        new MiDialog.Builder(mCurActivity)
                .title(R.string.tips)
                .content(R.string.confirm_del_active_aria)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        doOperateAriaTask(cmd);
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

    /**
     * 执行单个任务操作
     * @param cmd 操作命令对象
     */
    private void doOperateAriaTask(AriaCmd cmd) {
        // Without a login session the command is dropped silently and no loading view appears.
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }

        OneOSAriaTaskAPI request = new OneOSAriaTaskAPI(session);
        request.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {

            @Override
            public void onStart(String url) {
                // Every single command shows the activity's loading view, and both outcomes hide
                // it two seconds later. Neither outcome refreshes the list; that is left to the
                // next poll.
                mCurActivity.showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String url, String resultStr) {
                dismissProgressDelay();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                Log.e(TAG, "Exception is " + strMsg);
                dismissProgressDelay();
            }

        });
        request.doOperateAriaTask(cmd);
    }

    /**
     * 操作所有 全部继续 全部暂停 清除所有失败任务 全部删除 清除已完成任务
     * @param operate 0 全部继续, 1 全部暂停, 2 清除失败任务, 3 全部删除, 4 清除已完成任务
     */
    public void operateAllAriaTask(int operate){
        // One AriaCmd and one gid list are reused for every request in the loop cases. Before each
        // request the list is reset to a single gid.
        AriaCmd cmd = new AriaCmd();
        cmd.setEndUrl("/jsonrpc");
        ArrayList<String> list;
        switch (operate){
            case 0: //全部继续
                cmd.setAction(AriaCmd.AriaAction.RESUME_ALL);
                doOperateAriaTask(cmd);
                break;

            case 1:     //全部暂停
                cmd.setAction(AriaCmd.AriaAction.PAUSE_ALL);
                doOperateAriaTask(cmd);
                break;

            case 2:     //清除所有失败任务
                list = new ArrayList<String>();
                // Only sections whose status is still "error" are deleted; for example, three
                // failed sections give three separate DELETE requests.
                synchronized (this.mAriaFailedList) {
                    for(AriaSection mAria : mAriaFailedList){
                        AriaInfo aria = mAria.t;
                        String status = aria.getStatus();
                        if(status.equalsIgnoreCase("error")){
                            list.clear();
                            list.add(aria.getGid());
                            cmd.setContentList(list);
                            cmd.setAction(AriaCmd.AriaAction.DELETE);
                            doOperateAriaTask(cmd);
                        }
                    }
                }
                break;

            case 3:     //全部删除
                List total;
                list = new ArrayList<String>();

                // Active and waiting sections are merged into one list, so 2 active plus 3 waiting
                // tasks become 5 REMOVE requests.
                synchronized (this.mAriaActiveList) {
                    total = new ArrayList<AriaSection>();
                    total.addAll(this.mAriaActiveList);
                    total.addAll(this.mAriaWattingList);

                    for(AriaSection mAria : (List<AriaSection>)total){
                        AriaInfo aria = mAria.t;
                        list.clear();
                        list.add(aria.getGid());
                        cmd.setContentList(list);
                        cmd.setAction(AriaCmd.AriaAction.REMOVE);
                        doOperateAriaTask(cmd);
                    }
                }

                break;
            case 4:     //清除已完成任务
                list = new ArrayList<String>();
                synchronized (this.mAriaFinishList) {
                    // One DELETE per finished section from the last refresh.
                    for(AriaSection mAria : mAriaFinishList){
                        AriaInfo aria = mAria.t;
                        list.clear();
                        list.add(aria.getGid());
                        cmd.setContentList(list);
                        cmd.setAction(AriaCmd.AriaAction.DELETE);
                        doOperateAriaTask(cmd);
                    }
                }
                break;
        }
    } // && End of operateAllAriaTask()

    private void dismissProgressDelay() {
        // A new Handler on the calling thread, which needs a Looper, runs dismissLoading after
        // 2000 ms. Overlapping commands each schedule their own dismissal.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCurActivity.dismissLoading();
            }
        }, 2000);
    }

    /**
     * Synchronized on the fragment, as refreshTransferList is. cmd selects the list requested and
     * the field its reply fills, and each success starts the next request from inside the
     * callback.
     */
    private synchronized void getAriaList(final int cmd) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }

        OneOSAriaTaskAPI request = new OneOSAriaTaskAPI(session);
        request.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {

            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, String resultStr) {
                List<AriaInfo> list = new ArrayList<AriaInfo>();
                list.addAll(AriaUtils.getAriaList(resultStr));
                // The order is fixed: 1 fills mListOne and asks for 0, 0 fills mListTwo and asks
                // for 2, and 2 fills mListThree and redraws.
                if(cmd == 0){
                    mListTwo.clear();
                    mListTwo.addAll(AriaUtils.getAriaList(resultStr));
                    getAriaList(2);
                }else if(cmd == 1){
                    mListOne.clear();
                    mListOne.addAll(AriaUtils.getAriaList(resultStr));
                    getAriaList(0);
                }else if(cmd == 2){
                    mListThree.clear();
                    mListThree.addAll(AriaUtils.getAriaList(resultStr));

                    refreshTransferList();
                }

            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                // A failed step only logs. Later steps are not requested, so the screen keeps the
                // previous lists until the next poll.
                Log.d(TAG, "onFailure: errorMsg = " + strMsg);
            }

        });
        // The code is set on the request before getTaskList sends it.
        request.initAriaCmdParam(cmd);
        request.getTaskList();

    }

    public synchronized void refreshTransferList() {
        // getString below needs an attached fragment, so a callback that arrives after detach
        // returns here without touching any list.
        if (!isAdded()) {
            return;
        }
        this.mAriaList.clear();

        this.mAriaActiveList.clear();
        if(!mListOne.isEmpty()){
            for(AriaInfo info : mListOne){
                AriaSection section = new AriaSection(info);
                mAriaActiveList.add(section);
            }
        }


        this.mAriaWattingList.clear();
        if(!mListTwo.isEmpty()){
            for(AriaInfo info : mListTwo){
                AriaSection section = new AriaSection(info);
                mAriaWattingList.add(section);
            }
        }

        // The transfer header appears only when something is active or waiting. Its count is
        // active plus waiting (2 + 3 shows 5), and its control reads continue whenever any task is
        // waiting, otherwise pause.
        if(!mAriaWattingList.isEmpty() || !mAriaActiveList.isEmpty()){
            String ctrlTitle;
                if (!EmptyUtils.isEmpty(mAriaWattingList)) {
                    ctrlTitle = getString(R.string.txt_task_continue);
                } else if (!EmptyUtils.isEmpty(mAriaActiveList)) {
                    ctrlTitle = getString(R.string.txt_task_pause);
                }else{
                    ctrlTitle = getString(R.string.txt_task_continue);
                }

                AriaSection aria = new AriaSection(false,true,String.format(getString(R.string.fmt_transfer), mAriaActiveList.size() +
                        mAriaWattingList.size()),ctrlTitle);
            this.mAriaList.add(aria);
        }

        if(!mAriaActiveList.isEmpty()){
            this.mAriaList.addAll(this.mAriaActiveList);
        }

        if(!mAriaWattingList.isEmpty()){
            this.mAriaList.addAll(this.mAriaWattingList);
        }


        this.mAriaStopList.clear();
        this.mAriaFailedList.clear();
        this.mAriaFinishList.clear();
        // Every stopped task goes into mAriaStopList, and also into the failed list for "error" or
        // the finished list otherwise. Four tasks with one error give a header count of 4, 1
        // failed and 3 finished.
        if(!mListThree.isEmpty()){
                for(AriaInfo info : mListThree){
                    AriaSection section = new AriaSection(info);
                    mAriaStopList.add(section);
                    String status = info.getStatus();
                    if(status.equalsIgnoreCase("error")){
                        mAriaFailedList.add(section);
                    }else{
                        mAriaFinishList.add(section);
                    }
                }
                AriaSection section = new AriaSection(true, true,String.format(getString(R.string.fmt_finish), mAriaStopList.size()),getString(R.string.clear));
                this.mAriaList.add(section);
                this.mAriaList.addAll(this.mAriaStopList);
        }
        Log.d(TAG, "refreshTransferList: ========================================== " +  mAriaList.size());
        // The empty layout replaces the list only when neither header was added.
        if(EmptyUtils.isEmpty(mAriaList)){
            mEmptyLayout.setVisibility(View.VISIBLE);
        }else{
            mEmptyLayout.setVisibility(View.GONE);
        }
        // A full notifyDataSetChanged follows every rebuild, because each poll creates new
        // AriaSection objects for every row.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Reflects the last completed refresh, not the server's current state.
     */
    public boolean haveActiveTask() {
        return !EmptyUtils.isEmpty(mAriaActiveList) || !EmptyUtils.isEmpty(mAriaWattingList);
    }

    /**
     * True when the last refresh found any task with status "error".
     */
    public boolean haveFailedTask() {
        return !EmptyUtils.isEmpty(mAriaFailedList);
    }

}
