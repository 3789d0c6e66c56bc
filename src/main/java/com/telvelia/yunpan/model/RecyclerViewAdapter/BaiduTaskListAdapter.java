/*
 * Binds transfer tasks into a sectioned list. Section headers carry a title and an optional
 * clickable right-hand control. Each task row shows the file name, a status label, speed, a file
 * icon and a circular progress bar. convert first parses the current size, total size and speed
 * from the task. It then derives the label, the bar state and the control icon from the numeric
 * status code through getStateId, getCircleState and getctrlId. The task type given to the
 * constructor decides whether labels use upload or download wording.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.baidu.BaiduTaskInfo;
import com.telvelia.yunpan.model.baidu.BaiduTaskSection;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.CircleStateProgressBar;

import java.util.List;

/**
 * 传输列表adapter
 */

public class BaiduTaskListAdapter extends BaseSectionQuickAdapter<BaiduTaskSection, BaseViewHolder> {

    private static final String TAG = BaiduTaskListAdapter.class.getSimpleName();
    /**
     * 任务类型
     */
    private int mTaskType = 2;
    /**
     * Resolves the status label's string id into text on each bind.
     */
    private BaseActivity context;


    /**
     * tasktype selects label wording in getStateId: 2 gives upload labels, 1 or 3 give download
     * labels, and any other value leaves every row's label empty.
     */
    public BaiduTaskListAdapter(BaseActivity context, List<BaiduTaskSection> data, int tasktype) {
        super(R.layout.item_recyclerview_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
        this.mTaskType = tasktype;
    }

    @Override
    protected void convert(BaseViewHolder helper, BaiduTaskSection item) {
        CircleStateProgressBar progress = helper.getView(R.id.progress);
        CircleStateProgressBar.ProgressState state = CircleStateProgressBar.ProgressState.START;
        ImageView ivControl = helper.getView(R.id.iv_control);

        BaiduTaskInfo taskInfo = item.t;

        String fileName = taskInfo.getName();
        long downCount = 0;
        long totalCount = 0;
        long speed = 0;
        int percent;
        // Any exception from these conversions lands in the catch with percent 0. Values converted
        // before the failure, such as downCount, keep them and still feed the speed text.
        try {
            downCount = Long.valueOf(taskInfo.getCurSize());
            totalCount = Long.valueOf(taskInfo.getSize());
            speed = Long.valueOf(taskInfo.getSpeed());
            // A zero or negative total would divide by zero or give a meaningless ratio, so the
            // bar shows 0 instead.
            if(totalCount <= 0){
                percent = 0;
            }else{
                // Truncated integer percent: 512 of 2048 gives 51200 / 2048 = 25.
                percent = (int)((downCount * 100) / totalCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            percent = 0;
        }

        String strProgress = Utils.formatSize(downCount)+ "/"
                + Utils.formatSize(totalCount);


        int statusCode = taskInfo.getStatus();
        Log.d(TAG, "baidu task name is " + fileName + ", status is " + statusCode);
        //任务控制图标
        int ctrlIcon = getctrlId(statusCode);
        //任务状态
        int typeId = getStateId(statusCode);
        //CircleProgressBar 状态
        CircleStateProgressBar.ProgressState progressState = getCircleState(statusCode);
        String speedLbl = "";
        // Speed text is built only for status 3 (in progress); every other status gets an empty
        // string.
        if (statusCode == 3) {
            speedLbl = Utils.formatSize(speed)+"/s";
        }
        int imgId = 0;
        imgId = FileUtils.fmtFileIcon(taskInfo.getName());
        // Status 2 (offline downloading) replaces the name-based icon with the BT icon.
        if (statusCode == 2){
            imgId = R.drawable.file_icon_bt;
        }


        // Text, icon and visibility are set on every bind because the holder may be reused from
        // another row. The control icon and text progress are hidden. Clicks on the progress bar
        // go to the adapter's item-child click listener.
        helper.setText(R.id.tv_filename, fileName)
                .setText(R.id.tv_type, typeId != 0 ? context.getString(typeId) : "")
                .setText(R.id.tv_speed, speedLbl)
                .setVisible(R.id.iv_control, false)
                .setVisible(R.id.tv_progress, false)
                .setImageResource(R.id.iv_icon, imgId)
                .addOnClickListener(R.id.progress);

        // The else branch is needed so a reused holder does not keep speed visible from an
        // in-progress row.
        if (statusCode == 3){
            helper.setVisible(R.id.tv_speed, true);
        }else{
            helper.setVisible(R.id.tv_speed, false);
        }

        // Completed tasks (status 5) hide the bar but keep its space with INVISIBLE. Every other
        // status pushes percent, bar state and control icon.
        if (statusCode != 5) {
            ivControl.setImageResource(ctrlIcon);
            progress.setProgress(percent);
            progress.setState(progressState);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.INVISIBLE);
        }

        // Offline downloads also hide the bar, even though it was configured just above.
        if (statusCode == 2) {
            progress.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * The right-hand header text gets a click listener only when the section enables it. Otherwise
     * its text is cleared so a reused header holder shows nothing stale.
     */
    @Override
    protected void convertHead(BaseViewHolder helper, BaiduTaskSection item) {
        helper.setText(R.id.tv_header_left,item.header);

        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right,item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        }else {
            helper.setText(R.id.tv_header_right, "");
        }
    }

    /**
     * 获取文本显示id
     *
     * @param state 传输状态
     * @return 文本id
     */
    private int getStateId(int state) {
        // 0 means no label; convert then shows an empty string rather than resolving the id.
        int id = 0;

        if(2 == mTaskType){
            if (state == 3) {//进行中
                id = R.string.uploading;
            } else if (state == 1) {//等待中
                id = R.string.waiting;
            } else if (state == 4) {//暂停中
                id = R.string.pause;
            } else if (state == 6) {//失败
                id = R.string.upload_failed;
            } else if (state == 5) {//已完成
                id = R.string.upload_success;
            }

        }else if(1 == mTaskType || 3 == mTaskType){
            if (state == 3) {//进行中
                id = R.string.downloading;
            } else if (state == 1) {//等待中
                id = R.string.waiting;
            } else if (state == 4) {//暂停中
                id = R.string.pause;
            } else if (state == 6) {//失败
                id = R.string.download_failed;
            } else if (state == 5) {//已完成
                id = R.string.download_success;
            }else if(state == 2){
                id = R.string.offline_downloading;
            }
        }




        return id;
    }

    /**
     * 获取cir状态
     *
     * @param state 传输状态
     * @return CircleStateProgressBar
     */
    private CircleStateProgressBar.ProgressState getCircleState(int state) {
        // Starts as null, so any code other than 1, 2, 3, 4 or 6 returns null. For status 5
        // convert does not apply the result.
        CircleStateProgressBar.ProgressState pState = null;

        if (state == 3 || state == 2) {//进行中
            pState = CircleStateProgressBar.ProgressState.START;
        } else if (state == 1) {//等待中
            pState = CircleStateProgressBar.ProgressState.WAIT;
        } else if (state == 4) {//暂停中
            pState = CircleStateProgressBar.ProgressState.PAUSE;
        } else if (state == 6) {//失败
            pState = CircleStateProgressBar.ProgressState.FAILED;
        }

        return pState;
    }

    /**
     * 获取控制图标id
     *
     * @param state 传输状态
     * @return 控制图标id
     */
    private int getctrlId(int state) {
        // Running, offline and waiting tasks get the pause control, paused tasks get continue,
        // failed tasks get retry, and any other code returns 0.
        int ctrlId = 0;
        if (state == 3 || state == 2 || state == 1) {//进行中  等待中
            ctrlId = R.drawable.selector_button_transfer_pause;
        } else if (state == 4) {//暂停中
            ctrlId = R.drawable.selector_button_transfer_continue;
        } else if (state == 6) {//失败
            ctrlId = R.drawable.selector_button_transfer_again;
        }
        return ctrlId;
    }

}
