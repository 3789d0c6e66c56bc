/*
 * Lists files from Baidu cloud with name, creation time, size and an icon, using Glide thumbnails
 * for pictures and videos, plus selection checkboxes. Selection state lives in two places:
 * mPositionSelectedList maps layout positions to checked flags and is filled by init, and
 * isSelectedAll overrides it by checking every selectable row. folderAble decides whether folders
 * can be selected. Select-button clicks are registered as child clicks for the host.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.baidu.BaiduFileInfo;
import com.telvelia.yunpan.utils.FileUtils;

import java.util.HashMap;
import java.util.List;

public class BaiduFileListAdapter extends BaseQuickAdapter<BaiduFileInfo, BaseViewHolder> {
    /**
     * Keys are layout positions. convert unboxes the value for each bound position, so init must
     * have created an entry for every row, and it must be rebuilt whenever the data or its order
     * changes.
     */
    public HashMap<Integer, Boolean> mPositionSelectedList = new HashMap<>();

    private Context mContext;
    private boolean isSelectedAll = false;
    private boolean folderAble = false;

    public BaiduFileListAdapter(Context context, @Nullable List<BaiduFileInfo> data) {
        super(R.layout.item_listview_filelist, data);
        mContext = context;
    }

    /**
     * Clearing first drops entries for positions beyond the new list size. Each index from 0 to
     * size-1 then receives the same flag.
     */
    public void init(List<BaiduFileInfo> dataList, boolean isSelected) {
        mPositionSelectedList.clear();
        for (int i = 0; i < dataList.size(); i++) {
            if (isSelected)
                mPositionSelectedList.put(i, true);
            else
                mPositionSelectedList.put(i, false);
        }
    }

    public void setFolderAble(boolean folderAble) {
        this.folderAble = folderAble;
    }

    @Override
    protected void convert(BaseViewHolder helper, BaiduFileInfo item) {
        final String fileName = item.getFilename();
        // The creation time is in seconds and is scaled to milliseconds; 1,600,000,000 becomes
        // 1,600,000,000,000. The 1000L makes the product a long.
        String time = FileUtils.formatTime(item.getsFileCreateTime()*1000L);

        helper.setText(R.id.txt_name, fileName);
        helper.setText(R.id.txt_time, time);
        helper.setText(R.id.txt_size, FileUtils.fmtFileSize(item.getSize()));

        // An isDir of 1 marks a folder. Its size is hidden, and its checkbox and select button
        // appear only when folderAble is set.
        if (1 == item.getIsDir()) {
            // folder
            helper.setGone(R.id.txt_size, false);
            helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);
            if (!folderAble) {
                helper.setGone(R.id.cb_select, false);
                helper.setGone(R.id.ibtn_select, false);
            }
            else {
                helper.setGone(R.id.cb_select, true);
                helper.setGone(R.id.ibtn_select, true);
            }
        } else {
            helper.setGone(R.id.cb_select, true);
            helper.setGone(R.id.ibtn_select, true);
            helper.setGone(R.id.txt_size, true);
            if (FileUtils.isPictureFile(item.getFilename())) {
                // If building the thumbnail request throws, any pending Glide load on the view is
                // cleared before the static icon is set. This keeps a late thumbnail from a
                // recycled row from overwriting it.
                try {
                    Glide.with(mContext).load(item.getThumbs().getUrl3()).apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic)).into((ImageView) helper.getView(R.id.iv_icon));
                } catch (Exception e) {
                    e.printStackTrace();
                    Glide.with(mContext).clear((ImageView) helper.getView(R.id.iv_icon));
                    helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_pic);
                }
            }
            else if (FileUtils.isVideoFile(item.getFilename())) {
                try {
                    Glide.with(mContext).load(item.getThumbs().getUrl3()).apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video)).into((ImageView) helper.getView(R.id.iv_icon));
                } catch (Exception e) {
                    e.printStackTrace();
                    Glide.with(mContext).clear((ImageView) helper.getView(R.id.iv_icon));
                    helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_video);
                }
            } else {
                helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(fileName));
            }
        }

        helper.addOnClickListener(R.id.ibtn_select);

        // Select-all ignores the position map. Folders that cannot be selected stay hidden, and
        // every other row shows a checked box.
        if (isSelectedAll) {
            if (1 == item.getIsDir() && false == folderAble) {
                helper.setGone(R.id.cb_select, false);
                helper.setGone(R.id.ibtn_select, false);
            } else {
                helper.setGone(R.id.ibtn_select, true);
                helper.setGone(R.id.cb_select, true);
                helper.setChecked(R.id.cb_select, true);
            }
        }
        else {
            // Without select-all, the checkbox shows only for positions marked true. This also
            // hides it for unmarked files, overriding the earlier setGone on cb_select, while the
            // select button keeps the visibility set above.
            int position = helper.getLayoutPosition();
            if (mPositionSelectedList != null && position >= 0 && mPositionSelectedList.get(position) == true) {
                helper.setGone(R.id.cb_select, true);
                helper.setChecked(R.id.cb_select, true);
            } else {
                helper.setGone(R.id.cb_select, false);
                helper.setChecked(R.id.cb_select, false);
            }
        }
    }

    public boolean isSelectedAll() {
        return isSelectedAll;
    }

    /**
     * This only stores the flag; rows change only when the host triggers a refresh.
     */
    public void setSelectedAll(boolean selectedAll) {
        isSelectedAll = selectedAll;
    }
}
