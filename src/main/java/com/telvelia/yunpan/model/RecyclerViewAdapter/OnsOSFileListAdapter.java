/*
 * Binds remote file entries to list rows with name, time, size, a type icon and selection
 * controls. convert builds each row in two passes. The first pass works by entry type: folders
 * hide the size and, unless setFolderAble(true) was called, the select controls, while pictures
 * and videos load server thumbnails through Glide when a session exists. The second pass works by
 * selection, where the select-all flag overrides the per-position map that init fills. Callers
 * should call init with the displayed list, and set the flags, before rows rebind.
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
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.FileUtils;

import java.util.HashMap;
import java.util.List;

public class OnsOSFileListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {

    private Context mContext;

    /**
     * Keyed by adapter position, not by file. convert unboxes the Boolean it finds, so every
     * displayed position needs an entry.
     */
    public HashMap<Integer, Boolean> mPositionSelectedList = new HashMap<>();

    /**
     * When true, convert ticks every selectable row and ignores mPositionSelectedList.
     */
    private boolean isSelectedAll = false;
    /**
     * When false, folder rows hide the checkbox and select button during the type pass.
     */
    private boolean folderAble = false;

    /**
     * A null session makes picture and video rows fall back to static icons instead of thumbnail
     * requests.
     */
    private LoginSession mLoginSession;

    public OnsOSFileListAdapter(Context context, LoginSession session, @Nullable List<OneOSFile> data) {
        super(R.layout.item_listview_filelist, data);
        mContext = context;
        mLoginSession = session;
    }

    /**
     * Rebuilds the selection map with one entry per index of list, each set to isMulti; three
     * items with isMulti true give {0:true, 1:true, 2:true}. It does not refresh rows itself.
     */
    public void init(List<OneOSFile> list, boolean isMulti) {
        mPositionSelectedList.clear();
        for (int i = 0; i < list.size(); i++) {
            if (isMulti) {
                mPositionSelectedList.put(i, true);
            } else {
                mPositionSelectedList.put(i, false);
            }
        }
    }

    public void setFolderAble(boolean able) {
        folderAble = able;
    }

    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        helper.setText(R.id.txt_name, item.getName());
        // The item time is in seconds. Multiplying by the long 1000L gives the milliseconds that
        // formatTime takes without int overflow, so 1500000000 becomes 1500000000000.
        helper.setText(R.id.txt_time, FileUtils.formatTime(item.getTime() * 1000L));
        helper.setText(R.id.txt_size, FileUtils.fmtFileSize(item.getSize()));
        // Cancels any Glide load still aimed at this recycled ImageView, so a late thumbnail for
        // an earlier item cannot overwrite this row's icon.
        Glide.with(mContext).clear((ImageView) helper.getView(R.id.iv_icon));
        if (item.isDirectory()) {
            helper.setGone(R.id.txt_size, false);
            helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);
            if (!folderAble) {
                helper.setGone(R.id.cb_select, false);
                helper.setGone(R.id.ibtn_select, false);
            }

        } else {
            // File rows must show these views again because a recycled holder may come from a
            // folder row that hid them.
            helper.setGone(R.id.cb_select, true);
            helper.setGone(R.id.ibtn_select, true);
            helper.setGone(R.id.txt_size, true);
            if (FileUtils.isPictureFile(item.getName())) {
                if (mLoginSession == null) {
                    helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_pic);
                } else {
                    // Building the thumbnail URL or the request may throw. The exception is only
                    // printed, and no icon is set for the row in that case.
                    try {
                        Glide.with(mContext)
                                .load(OneOSAPIs.genThumbnailUrl(mLoginSession, item))
                                .apply(new RequestOptions()
                                        .error(R.drawable.file_icon_pic)
                                        .placeholder(R.drawable.file_icon_pic)
                                )
                                .into((ImageView) helper.getView(R.id.iv_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (FileUtils.isVideoFile(item.getName())) {
                if (mLoginSession == null) {
                    helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_video);
                } else {
                    try {
                        Glide.with(mContext)
                                .load(OneOSAPIs.genThumbnailUrl(mLoginSession, item))
                                .apply(new RequestOptions()
                                        .error(R.drawable.file_icon_video)
                                        .placeholder(R.drawable.file_icon_video)
                                )
                                .into((ImageView) helper.getView(R.id.iv_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                helper.setImageResource(R.id.iv_icon, item.getIcon());
            }

        }

        // Registers the select button so the adapter's child-click listener receives taps on it.
        helper.addOnClickListener(R.id.ibtn_select);

        if (isSelectedAll) {
            if (item.isDirectory() && !folderAble) {
                helper.setGone(R.id.cb_select, false);
                helper.setGone(R.id.ibtn_select, false);
            } else {
                helper.setGone(R.id.ibtn_select, true);
                helper.setGone(R.id.cb_select, true);
                helper.setChecked(R.id.cb_select, true);
            }
        } else {
            // getLayoutPosition returns -1 when the holder has no layout position, and the pos >=
            // 0 check sends that case to the unselected branch.
            int pos = helper.getLayoutPosition();
            if (mPositionSelectedList != null && pos >= 0 && mPositionSelectedList.get(pos)) {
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
     * Only stores the flag; rows reflect it after the caller refreshes the list.
     */
    public void setSelectedAll(boolean isSelectedAll) {
        this.isSelectedAll = isSelectedAll;
    }
}
