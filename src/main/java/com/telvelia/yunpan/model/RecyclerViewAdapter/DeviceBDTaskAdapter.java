/*
 * Binds device-side Baidu transfer tasks into a sectioned list of headers and task rows. Each row
 * parses transferred length, size and speed. The status code then yields a label, a bar state and
 * a control icon, and each helper falls back to a default for codes it does not list. Folder tasks
 * (ftype 1) add a file counter and a folder icon. Completed tasks show their destination directory
 * behind a prefix chosen by task type.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.baidu.DeviceBDTaskInfo;
import com.telvelia.yunpan.model.baidu.DeviceBDTaskSection;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.CircleStateProgressBar;

import java.util.List;

/**
 * 传输列表adapter
 */

public class DeviceBDTaskAdapter extends BaseSectionQuickAdapter<DeviceBDTaskSection, BaseViewHolder> {

    private static final String TAG = "DeviceBDTaskAdapter";
    /**
     * 任务类型
     */
    private int mTaskType = 2;
    /**
     * Resolves the destination prefix strings shown for completed tasks.
     */
    private BaseActivity context;

    /**
     * 传输列表
     *
     * @param data 传输list
     */
    public DeviceBDTaskAdapter(BaseActivity context, List<DeviceBDTaskSection> data, int taskType) {
        super(R.layout.item_recyclerview_transfer, R.layout.layout_transfer_header, data);
        this.context = context;
        // With taskType 2 the rows get the 'my file' prefix and plain upload labels. With 1 or 3
        // they get the Baidu prefix and upload-to-Baidu labels. Any other value falls back to the
        // waiting label.
        this.mTaskType = taskType;
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceBDTaskSection item) {
        CircleStateProgressBar progress = helper.getView(R.id.progress);
        CircleStateProgressBar.ProgressState state = CircleStateProgressBar.ProgressState.START;
        ImageView ivControl = helper.getView(R.id.iv_control);

        DeviceBDTaskInfo taskInfo = item.t;

        String fileName = taskInfo.getName();
        long downCount = 0;
        long totalCount = 0;
        long speed = 0;
        int percent;
        // Progress is measured by transferred length. Any exception leaves percent at 0, while
        // values converted before it are kept.
        try {
            downCount = Long.valueOf(taskInfo.getLength());
            totalCount = Long.valueOf(taskInfo.getSize());
            speed = Long.valueOf(taskInfo.getSpeed());
            // Length 300 of size 1200 gives 30000 / 1200 = 25; a zero or negative size shows 0.
            percent = totalCount <= 0 ? 0 : (int) ((downCount * 100) / totalCount);
        } catch (Exception e) {
            e.printStackTrace();
            percent = 0;
        }

        String strProgress = Utils.formatSize(downCount) + "/" + Utils.formatSize(totalCount);

        int statusCode = taskInfo.getStatus();
        //任务控制图标
        int ctrlIcon = getctrlId(statusCode);
        //任务状态
        int typeId = getStateId(statusCode);
        //CircleProgressBar 状态
        CircleStateProgressBar.ProgressState progressState = getCircleState(statusCode);

        String fileCount = "";
        // A current count above the total is clamped, so 12 of 10 shows (10/10). Completed folders
        // show no counter.
        if (taskInfo.getFtype() == 1) {
            int curCount = taskInfo.getCount();
            int totalFiles = taskInfo.getTotal();
            if (curCount > totalFiles) {
                curCount = totalFiles;
            }
            if (statusCode != 5) {
                fileCount = "  (" + curCount + "/" + totalFiles + ")";
            }
        }

        // Built for every status but used only while in progress; the trailing tab separates it
        // from the counter.
        String speedLbl = Utils.formatSize(speed) + "/s \t";
        String des = fileCount;
        // Completed tasks show their destination and in-progress tasks show speed plus counter.
        // Every other status shows just the counter, which is empty for plain files.
        if (statusCode == 5) {
            if(mTaskType == 2){
                des = context.getResources().getString(R.string.item_type_myFile) + taskInfo.getToDir();
            }else{
                des = context.getResources().getString(R.string.item_tool_baidu) + taskInfo.getToDir();
            }

            // Cuts a folder destination after its last slash, so prefix + /a/b becomes prefix +
            // /a/. With no slash, lastIndexOf gives -1 and the result is empty.
            if (taskInfo.getFtype() == 1) {
                des = des.substring(0, (des.lastIndexOf("/") + 1));
            }
        } else if (statusCode == 3) {
            des = speedLbl + fileCount;
        }

        int imgId = 0;
        imgId = FileUtils.fmtFileIcon(taskInfo.getName());

        // The folder icon replaces the name-based one, and status 2 below replaces both with the
        // BT icon.
        if (taskInfo.getFtype() == 1) {
            //文件夹
            imgId = R.drawable.file_icon_folder;
        }

        if (statusCode == 2) {
            imgId = R.drawable.file_icon_bt;
        }


        // tv_type gets the string resource id directly; getStateId falls back to waiting, so a
        // valid id is passed for any code. setGone with false removes the control icon and text
        // progress from layout.
        helper.setText(R.id.tv_filename, fileName)
                .setText(R.id.tv_type, typeId)
                .setText(R.id.tv_speed, des)
                .setGone(R.id.iv_control, false)
                .setGone(R.id.tv_progress, false)
                .setImageResource(R.id.iv_icon, imgId)
                .addOnClickListener(R.id.progress);

        // The description line is shown for every status, including completed tasks, where it
        // holds the destination.
        helper.setGone(R.id.tv_speed, true);


        // Completed tasks hide the bar but keep its space. For every other status the bar gets
        // percent, state and control icon.
        if (statusCode != 5) {
            ivControl.setImageResource(ctrlIcon);
            progress.setProgress(percent);
            progress.setState(progressState);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.INVISIBLE);
        }

        // Offline downloads hide the bar after it was configured above.
        if (statusCode == 2) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The right-hand header text gets a click listener only when the section enables it. Otherwise
     * it is cleared so a reused header holder shows nothing stale.
     */
    @Override
    protected void convertHead(BaseViewHolder helper, DeviceBDTaskSection item) {
        helper.setText(R.id.tv_header_left, item.header);

        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        } else {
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
        // Defaults to waiting, so unknown codes or task types still yield a displayable id. Status
        // 0 (initializing) gets its own waiting text.
        int id = R.string.waiting;
        if (2 == mTaskType) {
            if (state == 3) {//进行中
                id = R.string.uploading;
            } else if (state == 1) {//等待中
                id = R.string.waiting;
            } else if (state == 4) {//暂停中
                id = R.string.pause;
            } else if (state == 6) {//失败
                id = R.string.upload_failed;
            } else if (state == 5) {//已完成
                id = R.string.upload_to;
            } else if (state == 0) {//初始化
                id = R.string.task_watting;
            }

        } else if (1 == mTaskType || 3 == mTaskType) {
            if (state == 3) {//进行中
                // For types 1 and 3 the running and failed labels name the upload to Baidu, and
                // completion reads as pushed to.
                id = R.string.uploading_to_baidu;
            } else if (state == 1) {//等待中
                id = R.string.waiting;
            } else if (state == 4) {//暂停中
                id = R.string.pause;
            } else if (state == 6) {//失败
                id = R.string.upload_to_baidu_failed;
            } else if (state == 5) {//已完成
                id = R.string.push_to;
            } else if (state == 2) {
                id = R.string.offline_downloading;
            } else if (state == 0) {//初始化
                id = R.string.task_watting;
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
        // Defaults to WAIT, so status 0 and unknown codes get the waiting bar state. convert
        // applies the result for every status except 5.
        CircleStateProgressBar.ProgressState pState = CircleStateProgressBar.ProgressState.WAIT;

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
        // Defaults to the pause control, so status 0 and unknown codes show pause.
        int ctrlId = R.drawable.selector_button_transfer_pause;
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
