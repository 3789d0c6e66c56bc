/*
 * Grid adapter for local pictures or videos grouped under sticky date headers. A position's header
 * id is its file's section number, so neighbouring files with the same section share one header.
 * getHeaderView looks up the title in the array passed to updateSections. Each cell loads a Glide
 * thumbnail and shows its checkbox only in multi-select mode.
 */
package com.telvelia.yunpan.model.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileType;

import java.util.ArrayList;
import java.util.List;

/**
 * 按日期分组的本地图片/视频网格；分组为 LocalFile.getSection() 在 updateSections 标题中的下标。
 * getHeaderId/getHeaderView 是 StickyGridHeaders 的分组头接口；fileType 为 PICTURE 或 VIDEO，二者都显示缩略图
 */
public class LocalStickyGridAdapter extends LocalFileBaseAdapter implements com.telvelia.yunpan.widget.sticky.gridview.StickyGridHeadersSimpleAdapter {
    /**
     * Starts empty, so every header is blank until updateSections is called.
     */
    private String[] sections = new String[0];

    public LocalStickyGridAdapter(LocalFileType fileType, Context context, List<LocalFile> fileList,
                                  ArrayList<LocalFile> selectedList, OnMultiChooseClickListener listener) {
        super(context, fileList, selectedList, listener);
    }

    public void updateSections(String[] sections) {
        // The array is kept by reference, so later changes the caller makes to it appear on the
        // next header bind.
        this.sections = sections;
    }

    public long getHeaderId(int position) {
        // The section number is the header id, so it groups files correctly only when files of one
        // section are next to each other in mFileList.
        return mFileList.get(position).getSection();
    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_local_grid_header, parent, false);
        }
        int section = mFileList.get(position).getSection();
        ((TextView) convertView.findViewById(R.id.txt_header)).setText(section < sections.length ? sections[section] : "");
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_local_photo_grid, parent, false);
        }
        LocalFile file = mFileList.get(position);
        ImageView icon = convertView.findViewById(R.id.iv_icon);
        Glide.with(context).load(file.getFile()).into(icon);
        CheckBox select = convertView.findViewById(R.id.cb_select);
        boolean isMulti = isMultiChooseModel();
        select.setVisibility(isMulti ? View.VISIBLE : View.GONE);
        // Outside multi-select mode the box is cleared, so a recycled cell never shows a stale
        // check.
        select.setChecked(isMulti && mSelectedList.contains(file));
        return convertView;
    }
}
