/*
 * Binds the files inside a torrent to file-list rows, showing name, extension icon, downloaded and
 * total size, and a checkbox that tells whether the file is set to download.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.content.Context;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.qbt.QbtFileInfo;
import com.telvelia.yunpan.utils.FileUtils;

import java.util.List;

/**
 * qbt 的文件列表的适配器
 *
 */
public class QbtFilesAdapter extends BaseQuickAdapter<QbtFileInfo, BaseViewHolder> {


    private Context mContext;

    public QbtFilesAdapter(Context context, @Nullable List<QbtFileInfo> data) {
        super(R.layout.item_listview_filelist, data);

        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, QbtFileInfo item) {

        //单个qbt文件 相关的信息
        String path_name = item.getName();
        String file_name = path_name;
        long file_size = item.getSize();
        // Progress is a fraction of the file, so 1000 bytes at progress 0.25 gives 250 bytes
        // downloaded; the cast truncates any fraction of a byte.
        long download_size = (long) (file_size * item.getProgress());   //已经下载的大小 字节


        int download_priority = item.getPriority();


        helper.setText(R.id.txt_name, item.getName());
        helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(file_name));

        helper.addOnClickListener(R.id.ibtn_select);

        // Placed in the time text view, in place of a date.
        String strSize = FileUtils.fmtFileSize(download_size) + "/" + FileUtils.fmtFileSize(file_size);

        //右侧的文字
        helper.setText(R.id.txt_time, strSize);
        // setVisible(false) hides the button but keeps its layout space, unlike setGone.
        helper.setVisible(R.id.ibtn_select, false);
        //设置 初始状态..
        //文件状态 ui表现 只有两种..  打钩 和不打钩.
        //qbt 不打钩. 其实就是优先级为0的时候 即不准备下载的文件.
        helper.setChecked(R.id.cb_select, (download_priority > 0));

    }


}
