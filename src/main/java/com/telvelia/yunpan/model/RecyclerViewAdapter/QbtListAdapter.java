/*
 * Shows torrent download tasks under section headers, each row with a name, status text, speed and
 * a circular progress control. convert maps the raw task state to a status code through
 * QbtContants, then uses three private lookups to pick the status string, the control icon and the
 * progress bar state from that code. Finished tasks (code 4) hide the progress bar, so for that
 * code the results of the icon and bar-state lookups go unused. convertHead fills header rows and
 * makes their right-hand text clickable only when the section enables it.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.qbt.QbtContants;
import com.telvelia.yunpan.model.oneos.qbt.QbtSection;
import com.telvelia.yunpan.model.oneos.qbt.QbtTaskInfo;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.CircleStateProgressBar;

import java.util.List;

/**
 * 任务状态: 1 下载中, 2 等待, 3 暂停, 4 下载完成, 5 下载失败
 */
public class QbtListAdapter extends BaseSectionQuickAdapter<QbtSection, BaseViewHolder> {

    private static final String TAG = "QbtListAdapter";

    private BaseActivity context;

    public QbtListAdapter(BaseActivity context, List<QbtSection> list) {
        super(R.layout.item_recyclerview_transfer, R.layout.layout_transfer_header, list);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, QbtSection item) {

        // The progress bar is the row's tap target. iv_control is hidden below but still receives
        // the control icon.
        CircleStateProgressBar progressBar = helper.getView(R.id.progress);

        String str_speed = "";

        CircleStateProgressBar.ProgressState progressState =
                CircleStateProgressBar.ProgressState.START;

        ImageView iv_control = helper.getView(R.id.iv_control);

        QbtTaskInfo mTaskInfo = item.t;            //表示正在下载的qbt任务

        String name = mTaskInfo.getName();
        // Progress is a fraction, so 0.437 becomes 43 after truncation.
        int progress = (int) (mTaskInfo.getProgress() * 100);

        int qbtTaskStatus = QbtContants.getQbtTaskStatus(mTaskInfo.getState());

        Log.d(TAG, "baidu task name is " + name + ", status is " + qbtTaskStatus);

        int getctrlId = getctrlId(qbtTaskStatus);
        int stateId = getStateId(qbtTaskStatus);
        progressState = getCircleState(qbtTaskStatus);

        int fileIcon = FileUtils.fmtFileIcon(mTaskInfo.getName());

        //只有在下载状态时才显示下载速度 否则为空
        if (qbtTaskStatus == 1) {
            // Speed is read only while downloading; every other state keeps the empty string.
            str_speed = Utils.formatSize(mTaskInfo.getDlspeed())  +  "/s";
        }
        helper.setText(R.id.tv_filename, name)
                .setText(R.id.tv_type, stateId)
                .setText(R.id.tv_speed, str_speed)
                .setVisible(R.id.iv_control, false)
                .setVisible(R.id.tv_progress, false)
                .addOnClickListener(R.id.progress);   //只有progressbar 才增加点击事件
        if (qbtTaskStatus == 1) {   //只有在下载状态 才显示速度
            helper.setVisible(R.id.tv_speed, true);
        } else {
            helper.setVisible(R.id.tv_speed, false);
        }
        // For code 4 getCircleState returns null and getctrlId returns 0. This branch keeps both
        // values off the views for finished tasks.
        if (qbtTaskStatus != 4) {
            iv_control.setImageResource(getctrlId);

            progressBar.setProgress(progress);
            progressBar.setState(progressState);
            progressBar.setVisibility(View.VISIBLE);
            // Unfinished tasks whose name has no recognised extension get the torrent icon instead
            // of the generic unknown icon. Finished tasks keep the generic one.
            if (fileIcon == R.drawable.file_icon_unknown) {
                fileIcon = R.drawable.file_icon_bt;
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        helper.setImageResource(R.id.iv_icon, fileIcon);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, QbtSection item) {

        helper.setText(R.id.tv_header_left, item.header);

        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        } else {
            // Clearing the text matters because header holders are recycled and could otherwise
            // keep another section's control title.
            helper.setText(R.id.tv_header_right, "");
        }


    }



    /**
     * 根据任务状态 获取下载进度条的状态
     */
    private CircleStateProgressBar.ProgressState getCircleState(int state) {
        // Code 4 and any code outside 1 to 5 leave null.
        CircleStateProgressBar.ProgressState tempState = null;
        if (state == 1) {
            tempState = CircleStateProgressBar.ProgressState.START;
        } else if (state == 2) {
            tempState = CircleStateProgressBar.ProgressState.WAIT;
        } else if (state == 3) {
            tempState = CircleStateProgressBar.ProgressState.PAUSE;
        } else if (state == 5) {
            tempState = CircleStateProgressBar.ProgressState.FAILED;
        }
        return tempState;
    }


    /**
     * 根据任务状态 获取状态文本的res id
     */
    private int getStateId(int state) {
        // Any code outside 1 to 5 leaves 0.
        int res_id = 0;
        if (state == 1) {
            res_id = R.string.downloading;
        } else if (state == 2) {
            res_id = R.string.waiting;
        } else if (state == 3) {
            res_id = R.string.pause;
        } else if (state == 5) {
            res_id = R.string.download_failed;
        } else if (state == 4) {
            res_id = R.string.download_finish;
        }
        return res_id;
    }

    /**
     * 根据任务状态 确定下载控制按钮 返回其 res id
     */
    private int getctrlId(int state) {
        // Downloading and waiting both offer pause. Code 4 and unknown codes leave 0.
        int control_res_id = 0;
        if (state == 1 || state == 2) {     //下载中或等待
            control_res_id = R.drawable.selector_button_transfer_pause;
        } else if (state == 3) {
            control_res_id = R.drawable.selector_button_transfer_continue;
        } else if (state == 5) {       //下载失败
            control_res_id = R.drawable.selector_button_transfer_again;
        }
        return control_res_id;
    }


}
