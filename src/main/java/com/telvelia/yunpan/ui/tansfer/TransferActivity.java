/*
 * Shows the device's transfer queue and completed-transfer history as one sectioned list, and lets
 * the user pause, resume, cancel, retry or open entries. A background UIThread posts a refresh
 * message every 1200 ms. The main-thread handler answers it by rebuilding mTransferList from the
 * service's download and upload lists and the stored history, then redraws. Taps, long presses and
 * the title menu send commands to the shared OneSpaceService, and the next refresh shows their
 * effect. The activity lifecycle pauses, resumes and stops the refresh thread.
 */
package com.telvelia.yunpan.ui.tansfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.TransferHistory;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.db.dao.TransferHistoryDao;
import com.telvelia.yunpan.model.oneos.adapter.TransferAdapter;
import com.telvelia.yunpan.model.oneos.transfer.DownloadElement;
import com.telvelia.yunpan.model.oneos.transfer.TransferElement;
import com.telvelia.yunpan.model.oneos.transfer.TransferRecord;
import com.telvelia.yunpan.model.oneos.transfer.TransferSection;
import com.telvelia.yunpan.model.oneos.transfer.TransferState;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TransferActivity extends BaseActivity {
    private static final String TAG = "TransferActivity";

    /**
     * Message code the refresh thread sends and the handler checks before rebuilding the list.
     */
    private static final int MSG_REFRESH_UI = 10;

    /**
     * Menu entries for the title-bar dialog. Their order matters: showControlTaskDialog enables
     * entries by index and dispatches the selection by position, so index 0 clears tasks, 1
     * retries failed tasks and 2 clears failed tasks.
     */
    private static final int[] TRANS_CONTROL_TITLE = {
            R.string.clear_transfer_tasks, R.string.retry_failed_tasks, R.string.clear_failed_tasks
    };

    /**
     * Stay 0 and null when there is no usable login session; the history query in
     * refreshTransferList uses them as they are.
     */
    private long uid;
    private String sn;

    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private TransferAdapter mAdapter;

    /**
     * Shared transfer service taken from the application; every control action and each refresh
     * goes through it.
     */
    private OneSpaceService mTransferService = null;
    private UIThread mThread = null;

    /**
     * Backing list handed to the adapter, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<TransferSection> mTransferList = new ArrayList();
    /**
     * Failed, unfinished sections from the last refresh; it is used only to decide whether the
     * retry and clear-failed menu entries are enabled.
     */
    private List<TransferSection> mTransferFailedList = new ArrayList();

    /**
     * True when the last refresh found at least one download or upload that was not COMPLETE; it
     * gates every entry of the control menu.
     */
    private boolean isActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        initSystemBarStyle();
        // The uid and sn are read only when the session also carries OneOS info.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null && loginSession.getOneOSInfo() != null) {
            uid = loginSession.getUserInfo().getUid();
            sn = loginSession.getDeviceInfo().getSn();
        }
        initTransferService();

        initView();
        // initTransferService has already started the thread when the service exists, so this call
        // finds it alive and does nothing more.
        if (mTransferService != null) {
            startRefreshUIThread();
        }
    }

    private void initView() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.title_trans);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransferActivity.this.finish();
            }
        });

        titleLayout.setRightTxtVisible(View.GONE);
        titleLayout.setRightButton(R.drawable.nav_icon_more);
        titleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showControlTaskDialog();
            }
        });
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_transmit_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
    }

    private void initAdapter() {
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.divider_height)
                .showLastDivider()
                .build());

        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter gets the service and the shared list. It only shows new data after
        // notifyDataSetChanged, which refreshTransferList calls each time.
        mAdapter = new TransferAdapter(this, mTransferService, mTransferList);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Header rows cannot be opened, and neither can rows without an element.
                TransferSection section = (TransferSection) adapter.getItem(position);
                if (section.isHeader) {
                    return;
                }

                final TransferElement t = section.t;
                if (t == null) {
                    return;
                }

                // open file
                String filePath = t.isDownload() ? (t.getToPath() + File.separator + t.getSrcName()) : t.getSrcPath();
                File f = new File(filePath);
                // The path is worked out for every row, but only history records are opened. For a
                // download whose target is dir and whose name is a.jpg, the path is dir plus the
                // separator plus a.jpg, and it opens in the picture viewer. Any other file opens
                // with the general file opener, and uploads use their local source path.
                if (t.isRecord()) {
                    if (FileUtils.isPictureFile(t.getSrcName())) {
                        ArrayList<File> files = new ArrayList<>();
                        files.add(f);
                        FileUtils.openLocalPicture(TransferActivity.this, 0, files);
                    } else {
                        FileUtils.openLocalFile(TransferActivity.this, f);
                    }
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                TransferSection section = (TransferSection) adapter.getItem(position);
                if (section.isHeader) {
                    return true;
                }

                final TransferElement t = section.t;
                if (t == null) {
                    return true;
                }

                // The dialog text depends on the row type. A history record is deleted from the
                // database, while a running task is cancelled in the service by its source path,
                // so the row leaves the list on a later refresh.
                int title = t.isRecord()
                        ? R.string.tip_delete_transfer_record
                        : R.string.tip_delete_transfer_task;

                new MiDialog.Builder(TransferActivity.this)
                        .title(title)
                        .content(t.getSrcName())
                        .positive(R.string.confirm)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                if (t.isRecord()) {
                                    TransferHistoryDao.remove(t.getId());
                                } else {
                                    if (t.isDownload()) {
                                        mTransferService.cancelDownload(t.getSrcPath());
                                    } else {
                                        mTransferService.cancelUpload(t.getSrcPath());
                                    }
                                }

                                ToastHelper.showToast(R.string.tip_delete_success);
                            }
                        })
                        .negative(R.string.cancel)
                        .show();

                return true;
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
                // The control icon and the progress bar share one handler, so tapping either one
                // toggles the state of that row.
                switch (view.getId()) {
                    case R.id.iv_control:
                    case R.id.progress:
                        final TransferSection section = (TransferSection) adapter.getItem(pos);
                        TransferElement t = section.t;
                        // A row with no element, such as the backup row added with a null element,
                        // controls photo and video backup together. If either backup is running,
                        // both are paused; otherwise both are continued.
                        if (t == null) {
                            if (mTransferService.isBackuping() || mTransferService.isBackupingVideo()) {
                                mTransferService.pauseBackup();
                                mTransferService.pauseBackupVideo();
                            } else {
                                mTransferService.continueBackup();
                                mTransferService.continueBackupVideo();
                            }
                            return;
                        }

                        // Any task that is not PAUSE, including a failed one, gets a pause call.
                        // Only a paused task is continued.
                        if (t.isDownload()) {
                            if (t.getState() == TransferState.PAUSE) {
                                mTransferService.continueDownload(t.getSrcPath());
                            } else {
                                mTransferService.pauseDownload(t.getSrcPath());
                            }
                        } else {
                            if (t.getState() == TransferState.PAUSE) {
                                mTransferService.continueUpload(t.getSrcPath());
                            } else {
                                mTransferService.pauseUpload(t.getSrcPath());
                            }
                        }
                        break;
                }
            }
        });
    }

    private void showControlTaskDialog() {
        ArrayList<ListItemGenerator> items = new ArrayList<>();
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            // Entry 0 needs some unfinished transfer. Entries 1 and 2 also need at least one
            // failed task. For example, with isActive true and no failed tasks, only the
            // clear-tasks entry is enabled and the other two are drawn in the disabled colour.
            boolean isEnable = isActive && !(i > 0 && mTransferFailedList.isEmpty());
            int textColor = isEnable ? R.color.text_black_80 : R.color.txt_disable;
            items.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), textColor, isEnable));
        }
        new MiDialog.Builder(this)
                .itemsCuston(items)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int position, CharSequence content) {
                        dialog.dismiss();
                        // Each menu action is applied to both downloads and uploads.
                        if (position == 0) {
                            mTransferService.cancelDownload();
                            mTransferService.cancelUpload();
                        } else if (position == 1) {
                            mTransferService.retryDownload();
                            mTransferService.retryUpload();
                        } else {
                            mTransferService.clearErrorDownload();
                            mTransferService.clearErrorUpload();
                        }
                    }
                })
                .neutral(R.string.cancel)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog miDialog, @NonNull DialogAction dialogAction) {
                        miDialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Stops scheduling list rebuilds while the screen is hidden. Resume wakes the same thread
     * instead of starting a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseRefreshUIThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        // Stopping clears mThread, so a later startRefreshUIThread would create a fresh thread.
        super.onDestroy();
        stopRefreshUIThread();
    }

    @Override
    public void finish() {
        super.finish();
        // Adds the slide-out transition to every way of closing the screen, including the back
        // button in the title bar.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    /**
     * When the service is unavailable, no refresh thread starts and the list stays empty.
     */
    private void initTransferService() {
        mTransferService = MyApplication.getService();
        if (mTransferService != null) {
            startRefreshUIThread();
        } else {
            Log.e(TAG, "Get transfer service is null");
        }
    }

    /**
     * Handler created on the main thread, so refreshTransferList, which touches views and the
     * adapter, runs on the UI thread even though the timer thread sends the messages.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                refreshTransferList();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Rebuilds the whole list. The first section holds unfinished downloads and then uploads, with
     * a header counting them. The second section holds completed history records. Items marked
     * COMPLETE in the service are skipped, because finished transfers come from the history table
     * instead.
     */
    private synchronized void refreshTransferList() {
        Log.e(TAG, "#######################");
        // Both lists are emptied before the session check, so with no session the method returns
        // with them cleared and without notifying the adapter.
        mTransferList.clear();
        mTransferFailedList.clear();
        List<TransferSection> transferCache = new ArrayList<>();

        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }

        UserSettings userSettings = session.getUserSettings();
        // The backup row is added when automatic album or video backup is on. It counts toward the
        // size shown in the section title.
        if (userSettings.getIsAutoBackupAlbum() || userSettings.getIsAutoBackupVideo()) {
            transferCache.add(new TransferSection(null, true));
        }

        // isAllPaused starts true and becomes false once any unfinished item is not PAUSE. With no
        // unfinished items it stays true, so the header offers resume.
        boolean isAllPaused = true;
        boolean hasActive = false;
        boolean showHeader = false;

        List<DownloadElement> downloads = this.mTransferService.getDownloadList();
        // Reset on every refresh, so the control menu reflects only the latest lists.
        isActive = false;

        if (!EmptyUtils.isEmpty(downloads)) {
            for (DownloadElement d : downloads) {
                if (d == null) {
                    continue;
                }

                TransferState state = d.getState();
                if (state != TransferState.COMPLETE) {
                    isActive = true;
                    TransferSection section = new TransferSection(d, false);
                    transferCache.add(section);

                    // One running item makes the header offer pause. For example, two paused
                    // downloads and one failed upload give isAllPaused false and the pause label.
                    isAllPaused = (isAllPaused && (state == TransferState.PAUSE));
                    if (state == TransferState.FAILED) {
                        mTransferFailedList.add(section);
                    }
                }
            }
            // hasActive is set whenever the service list is non-empty, even when every entry in it
            // is COMPLETE.
            hasActive = true;
        }

        List<UploadElement> uploads = this.mTransferService.getUploadList();
        if (!EmptyUtils.isEmpty(uploads)) {
            for (UploadElement u : uploads) {
                if (u == null) {
                    continue;
                }

                TransferState state = u.getState();
                if (state != TransferState.COMPLETE) {
                    isActive = true;
                    TransferSection section = new TransferSection(u, false);
                    transferCache.add(section);

                    isAllPaused = (isAllPaused && (state == TransferState.PAUSE));
                    if (state == TransferState.FAILED) {
                        mTransferFailedList.add(section);
                    }
                }
            }
            hasActive = true;
        }

        // The count covers everything in transferCache. For example, backup on, two running
        // downloads and one failed upload format the title with 4.
        String title = String.format(getString(R.string.fmt_transfer), transferCache.size());
        String actionName = isAllPaused ? getString(R.string.resume) : getString(R.string.pause);
        // Header for the in-progress section; it is added only when there is at least one cached
        // row, the backup row included.
        TransferSection header = new TransferSection(false, hasActive, title, actionName);
        if (!transferCache.isEmpty()) {
            mTransferList.add(header);
            mTransferList.addAll(transferCache);
        }

        List<TransferSection> historySections = new ArrayList<>();
        // The history query uses the uid and sn read in onCreate, so records belong to the current
        // user and device.
        List<TransferHistory> histories = TransferHistoryDao.all(uid, sn);
        actionName = getString(R.string.clear);
        if (!EmptyUtils.isEmpty(histories)) {
            for (TransferHistory th : histories) {
                TransferRecord r = new TransferRecord(th);
                historySections.add(new TransferSection(r, false));
            }
            showHeader = true;
        }

        // Completed-section header with the clear action; it is added only when history records
        // exist.
        header = new TransferSection(true, showHeader, getString(R.string.completed), actionName);
        if (!historySections.isEmpty()) {
            mTransferList.add(header);
            mTransferList.addAll(historySections);
        }

        mAdapter.notifyDataSetChanged();

        // Swaps between the list and the empty placeholder after each rebuild, so the placeholder
        // shows once both sections are empty.
        if (mTransferList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    private void startRefreshUIThread() {
        // Starts a thread only when there is none or the old one has finished, so repeated calls
        // do not stack timers.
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
        }
    }

    /**
     * Sets the stop flag and wakes the thread. The reference is dropped so the thread can end on
     * its own.
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Timer loop that posts MSG_REFRESH_UI to the handler every 1200 ms until stopped. While
     * paused, it blocks on its own monitor until resumeThread notifies it.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // The pause flag is checked once here without the lock and checked again in a loop
                // under the lock, so a wakeup that finds pause still set goes back to waiting.
                if (pause) {
                    synchronized (this) {
                        try {
                            while (pause) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A fresh message is built for each tick and sent to the main-thread handler. The
                // sleep after it sets the refresh interval.
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(1200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clears the pause flag and notifies while holding the monitor that the waiting loop uses,
         * which wakes run().
         */
        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }

        /**
         * Only sets the flag. The thread finishes its current sleep and one more send before it
         * sees the flag and waits.
         */
        public void pauseThread() {
            pause = true;
        }

        /**
         * Interrupting ends a sleep or a wait at once. The exception is caught inside run(), and
         * the loop then checks stop and exits.
         */
        public void stopThread() {
            stop = true;
            interrupt();

        }
    }
}
