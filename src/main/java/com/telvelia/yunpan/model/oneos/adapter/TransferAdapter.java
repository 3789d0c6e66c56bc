/*
 * Fills a sectioned RecyclerView of transfers, in which each item is either a header or a row. A
 * row is one of three kinds: a history record, an unfinished download or upload, or the single
 * backup row marked by a null element. Unfinished and backup rows route taps on iv_control and
 * progress through the adapter's child-click listener. Header buttons are handled here. The
 * records header asks for confirmation, then clears the stored history for the logged-in user and
 * device. The other header pauses or resumes every download and upload through OneSpaceService.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.dao.TransferHistoryDao;
import com.telvelia.yunpan.model.oneos.transfer.TransferElement;
import com.telvelia.yunpan.model.oneos.transfer.TransferSection;
import com.telvelia.yunpan.model.oneos.transfer.TransferState;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.CircleStateProgressBar;

import java.util.List;

/**
 * Transfer list: unfinished downloads/uploads (and the backup row, t == null) under the
 * "transferring" header, history records under the "completed" header. Task rows report clicks on
 * iv_control/progress to the activity; the header buttons (pause/resume all, clear records) are
 * handled here.
 */
public class TransferAdapter extends BaseSectionQuickAdapter<TransferSection, BaseViewHolder> {
    /**
     * Used for the confirmation dialog and for comparing the header title against the pause
     * string.
     */
    private Context context;
    /**
     * May be null. The backup row then shows as paused and the pause/resume-all header does
     * nothing.
     */
    private OneSpaceService mService;

    public TransferAdapter(Context context, OneSpaceService service, List<TransferSection> data) {
        super(R.layout.item_recyclerview_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
        this.mService = service;
    }

    /**
     * Handles the three row kinds in order: the backup row, then history records, then unfinished
     * tasks. Each branch sets every view's visibility and content, because rows are recycled
     * across kinds.
     */
    @Override
    protected void convert(BaseViewHolder helper, TransferSection item) {
        TransferElement t = item.t;
        // A section without an element is the backup row, which has no file name, size or progress
        // of its own.
        if (t == null) {
            convertBackup(helper);
            return;
        }
        helper.setText(R.id.tv_filename, t.getSrcName())
                .setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(t.getSrcName()));

        // History rows show success or failure, the finish time and the size, with no progress
        // circle and no control.
        if (t.isRecord()) {
            boolean ok = t.getState() == TransferState.COMPLETE;
            int type = t.isDownload() ? (ok ? R.string.download_success : R.string.download_failed)
                    : (ok ? R.string.upload_success : R.string.upload_failed);
            // In this library setGone(id, true) shows the view and false hides it. So here the
            // speed and progress text views are reused to show the time and size.
            helper.setText(R.id.tv_type, type)
                    .setGone(R.id.tv_speed, true).setText(R.id.tv_speed, FileUtils.formatTime(t.getTime()))
                    .setGone(R.id.tv_progress, true).setText(R.id.tv_progress, Utils.formatSize(t.getSize()))
                    .setGone(R.id.progress, false).setGone(R.id.iv_control, false);
            return;
        }

        // Each state picks a status text, a control icon and a progress circle state. START shows
        // a pause icon, PAUSE a continue icon and FAILED a retry icon. Any other state is shown as
        // waiting with a pause icon.
        TransferState state = t.getState();
        int type;
        int control = R.drawable.selector_button_transfer_pause;
        CircleStateProgressBar.ProgressState progressState;
        if (state == TransferState.START) {
            type = t.isDownload() ? R.string.downloading : R.string.uploading;
            progressState = CircleStateProgressBar.ProgressState.START;
        } else if (state == TransferState.PAUSE) {
            type = R.string.pause;
            control = R.drawable.selector_button_transfer_continue;
            progressState = CircleStateProgressBar.ProgressState.PAUSE;
        } else if (state == TransferState.FAILED) {
            type = t.isDownload() ? R.string.download_failed : R.string.upload_failed;
            control = R.drawable.selector_button_transfer_again;
            progressState = CircleStateProgressBar.ProgressState.FAILED;
        } else {
            type = R.string.waiting;
            progressState = CircleStateProgressBar.ProgressState.WAIT;
        }
        // length is the bytes done, size the whole file; e.g. 512 of 2048 gives 25
        int progress = t.getSize() > 0 ? (int) (t.getLength() * 100 / t.getSize()) : 0;
        // The speed is visible only while START. The bytes-done/total text and the control are
        // visible in every unfinished state.
        helper.setText(R.id.tv_type, type)
                .setGone(R.id.tv_speed, state == TransferState.START)
                .setText(R.id.tv_speed, Utils.formatSize(t.getSpeed()) + "/s")
                .setGone(R.id.tv_progress, true)
                .setText(R.id.tv_progress, Utils.formatSize(t.getLength()) + "/" + Utils.formatSize(t.getSize()))
                .setGone(R.id.progress, true).setGone(R.id.iv_control, true)
                .setImageResource(R.id.iv_control, control)
                .addOnClickListener(R.id.iv_control)
                .addOnClickListener(R.id.progress);
        // The circle shows the computed percentage in the state chosen above.
        CircleStateProgressBar progressBar = helper.getView(R.id.progress);
        progressBar.setProgress(progress);
        progressBar.setState(progressState);
    }

    /** album and video backup together: running shows "uploading" and a pause control */
    private void convertBackup(BaseViewHolder helper) {
        // Counts as running if either photo backup or video backup is active.
        boolean running = mService != null && (mService.isBackuping() || mService.isBackupingVideo());
        helper.setText(R.id.tv_filename, R.string.txt_transfer_backup)
                .setImageResource(R.id.iv_icon, R.drawable.file_icon_pic)
                .setText(R.id.tv_type, running ? R.string.uploading : R.string.pause)
                .setGone(R.id.tv_speed, false).setGone(R.id.tv_progress, false)
                .setGone(R.id.progress, true).setGone(R.id.iv_control, true)
                .setImageResource(R.id.iv_control, running ? R.drawable.selector_button_transfer_pause
                        : R.drawable.selector_button_transfer_continue)
                .addOnClickListener(R.id.iv_control)
                .addOnClickListener(R.id.progress);
        CircleStateProgressBar progressBar = helper.getView(R.id.progress);
        // The backup row has no byte count, so only the circle's state carries meaning.
        progressBar.setProgress(0);
        progressBar.setState(running ? CircleStateProgressBar.ProgressState.START : CircleStateProgressBar.ProgressState.PAUSE);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, final TransferSection item) {
        // Sets the title on every header; the right-hand control depends on the section.
        helper.setText(R.id.tv_header_left, item.header);
        // header views are recycled: a disabled control gets no text and no click handler
        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.setOnClickListener(R.id.tv_header_right, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHeaderControl(item);
                }
            });
        } else {
            helper.setText(R.id.tv_header_right, "");
            helper.setOnClickListener(R.id.tv_header_right, null);
        }
    }

    private void onHeaderControl(TransferSection item) {
        // Only the records header clears history. The clear runs only after the user confirms.
        if (item.isRecordHeader) {
            new MiDialog.Builder(context)
                    .title(R.string.tip_clear_transfer_records)
                    .positive(R.string.confirm)
                    .onPositive(new MiDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            LoginSession session = LoginManage.getInstance().getLoginSession();
                            // Without a login session there is no user or device to clear records
                            // for, so nothing happens.
                            if (session != null) {
                                TransferHistoryDao.clear(session.getUserInfo().getUid(), session.getDeviceInfo().getSn());
                            }
                        }
                    })
                    .negative(R.string.cancel)
                    .show();
        } else if (mService != null) {
            // the activity titles the control "pause" unless every unfinished task is paused
            if (context.getString(R.string.pause).equals(item.ctrlTitle)) {
                // Pauses downloads and uploads together; the else branch resumes both.
                mService.pauseDownload();
                mService.pauseUpload();
            } else {
                mService.continueDownload();
                mService.continueUpload();
            }
        }
    }
}
