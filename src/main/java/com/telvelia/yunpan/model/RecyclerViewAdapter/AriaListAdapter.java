/*
 * Renders download tasks from aria grouped under section headers. For each AriaInfo, convert
 * derives a display name, byte progress, speed and status label, then shows or hides row widgets
 * by status. convertHead fills each header and offers a right-side control only when the section
 * enables it. Clicks on the control icon, the progress ring and the header control are registered
 * as child clicks for the host screen.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.util.Log;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.aria.AriaFile;
import com.telvelia.yunpan.model.oneos.aria.AriaInfo;
import com.telvelia.yunpan.model.oneos.aria.AriaSection;
import com.telvelia.yunpan.model.oneos.aria.BitTorrent;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.CircleStateProgressBar;

import java.util.List;

public class AriaListAdapter extends BaseSectionQuickAdapter<AriaSection, BaseViewHolder> {

    private static final String TAG = AriaListAdapter.class.getSimpleName();
    private BaseActivity context;

    public AriaListAdapter(BaseActivity context, List<AriaSection> data) {
        super(R.layout.item_recyclerview_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, AriaSection item) {
        CircleStateProgressBar progressBar = helper.getView(R.id.progress);
        ImageView ivPlayPause = helper.getView(R.id.iv_control);

        long completedLength = 0;
        long totalLength = 0;
        long downloadSpeed = 0;
        int progress = 0;

        String taskName = "";
        boolean shouldGetFileName = false;
        int icon = R.drawable.file_icon_bt;
        AriaInfo ariaInfo = item.t;
        // A torrent task uses the torrent's own name, or else the name of its first file. Any
        // other task joins the names of all its files, each followed by a space, as in "a.iso
        // b.iso ".
        BitTorrent bt = ariaInfo.getBittorrent();
        if (bt != null) {
            shouldGetFileName = true;
            if (bt.getInfo() != null) {
                taskName = bt.getInfo().getName();
            } else {
                List<AriaFile> files = ariaInfo.getFiles();
                if (!files.isEmpty()) {
                    taskName = FileUtils.getFileName(files.get(0).getPath());
                }
            }
        } else {
            List<AriaFile> ariaFiles = ariaInfo.getFiles();
            if (ariaFiles != null && ariaFiles.size() > 0) {
                for (AriaFile ariaFile : ariaFiles) {
                    taskName += (FileUtils.getFileName(ariaFile.getPath()) + " ");
                }
            }
        }

        // Lengths and speed arrive as strings. A parse failure is caught, and whatever was not yet
        // parsed stays 0. The percent is computed in long before dividing, so 512 of 2048 bytes
        // gives 51200 / 2048 = 25. A zero total skips the division and leaves 0%.
        try {
            completedLength = Long.valueOf(ariaInfo.getCompletedLength());
            totalLength = Long.valueOf(ariaInfo.getTotalLength());
            downloadSpeed = Long.valueOf(ariaInfo.getDownloadSpeed());

            if (totalLength > 0) {
                progress = (int) (completedLength * 100 / totalLength);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String progressText = Utils.formatSize(completedLength) + "/" + Utils.formatSize(totalLength);
        String speedText = "";
        int typeStringId = 0;
        CircleStateProgressBar.ProgressState progressState = CircleStateProgressBar.ProgressState.START;
        String status = ariaInfo.getStatus();
        // Status matching ignores case. Each known status picks a label, a ring state and the
        // play/pause icon; error, complete and removed leave the icon alone because those rows
        // hide the control below.
        if (status.equalsIgnoreCase("active")) {//正在下载
            speedText += (Utils.formatSize(downloadSpeed));
            speedText += "/s";
            typeStringId = R.string.downloading;
            progressState = CircleStateProgressBar.ProgressState.START;
            ivPlayPause.setImageResource(R.drawable.selector_button_transfer_pause);
        } else if (status.equalsIgnoreCase("waiting")) {//等待状态
            typeStringId = R.string.waiting;
            progressState = CircleStateProgressBar.ProgressState.WAIT;
            ivPlayPause.setImageResource(R.drawable.selector_button_transfer_pause);
        } else if (status.equalsIgnoreCase("paused")) {//暂停状态
            typeStringId = R.string.pause;
            progressState = CircleStateProgressBar.ProgressState.PAUSE;
            ivPlayPause.setImageResource(R.drawable.selector_button_transfer_continue);
        } else if (status.equalsIgnoreCase("error")) {//错误状态
            typeStringId = R.string.download_failed;
            progressState = CircleStateProgressBar.ProgressState.FAILED;
        } else if (status.equalsIgnoreCase("complete")) {//完成状态
            typeStringId = R.string.download_finish;
        } else if (status.equalsIgnoreCase("removed")) {//已移除状态
            typeStringId = R.string.tip_task_removed;
        } else {
            // unknown status: clear the control icon
            ivPlayPause.setImageResource(0);
        }

        Log.d(TAG, String.format("aria task name is %s, status is %s, speed is %s", taskName, status, speedText));

        // The icon variable is never reassigned above, so both branches show file_icon_bt.
        if (shouldGetFileName) {
            helper.setImageResource(R.id.iv_icon, icon);
        } else {
            helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_bt);
        }
        helper.setText(R.id.tv_filename, taskName);

        // In this helper, setGone(id, true) shows a view and false hides it. Finished, failed and
        // removed tasks show only the label and hide speed, percent, ring and control.
        if (status.equalsIgnoreCase("complete") || status.equalsIgnoreCase("error") || status.equalsIgnoreCase("removed")) {
            helper.setText(R.id.tv_type, typeStringId).setGone(R.id.tv_speed, false)
                    .setGone(R.id.tv_progress, false).setGone(R.id.progress, false)
                    .setGone(R.id.iv_control, false);
        } else {
            // typeStringId stays 0 only for an unrecognised status. In that case the label, speed
            // and percent views keep whatever the recycled row last showed, while the ring below
            // is still updated.
            if (typeStringId != 0) {
                helper.setText(R.id.tv_type, typeStringId).setGone(R.id.tv_speed, true)
                        .setText(R.id.tv_speed, speedText)
                        .setGone(R.id.tv_progress, true)
                        .setText(R.id.tv_progress, progress + "%")
                        .setGone(R.id.iv_control, true)
                        .addOnClickListener(R.id.iv_control)
                        .addOnClickListener(R.id.progress)
                        .setVisible(R.id.progress, true);
            }
            progressBar.setProgress(progress);
            progressBar.setState(progressState);
        }
    }

    @Override
    protected void convertHead(BaseViewHolder helper, AriaSection item) {
        helper.setText(R.id.tv_header_left, item.header);
        // When the control is disabled, the right text is blanked so a recycled header does not
        // show a stale title.
        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        } else {
            helper.setText(R.id.tv_header_right, "");
        }
    }
}
