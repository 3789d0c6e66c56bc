/*
 * Builds one list row per local file, reusing rows through convertView. A directory shows a folder
 * icon and, in the size slot, a backup or download label when it is marked as one. Any other file
 * shows its size and either a Glide thumbnail (pictures and videos, when showThumbnail is set) or
 * a type icon. In multi-select mode the row checkbox reflects mSelectedList and the per-row select
 * button is hidden; otherwise that button, tagged with its position, forwards clicks to the
 * listener.
 */
package com.telvelia.yunpan.model.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.utils.FileUtils;

import java.util.ArrayList;

/**
 * 本地文件列表（item_listview_filelist）；备份目录与下载目录在大小处显示标记
 */
public class LocalFileListAdapter extends LocalFileBaseAdapter {
    private final boolean showThumbnail;

    /**
     * @param showThumbnail 图片、视频显示缩略图而非类型图标
     */
    public LocalFileListAdapter(Context context, boolean showThumbnail, ArrayList<LocalFile> fileList,
                                ArrayList<LocalFile> selectedList, OnMultiChooseClickListener listener) {
        super(context, fileList, selectedList, listener);
        this.showThumbnail = showThumbnail;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_local_file_list, parent, false);
        }
        ImageView icon = convertView.findViewById(R.id.iv_icon);
        TextView size = convertView.findViewById(R.id.txt_size);
        CheckBox select = convertView.findViewById(R.id.cb_select);
        ImageButton selectBtn = convertView.findViewById(R.id.ibtn_select);

        LocalFile file = mFileList.get(position);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(file.getName());
        ((TextView) convertView.findViewById(R.id.txt_time)).setText(FileUtils.formatTime(file.lastModified()));
        // A recycled row may still have a thumbnail load pending; clearing it stops an old image
        // from landing on top of the folder or type icon set below.
        Glide.with(context).clear(icon);
        if (file.isDirectory()) {
            icon.setImageResource(R.drawable.file_icon_folder);
            // 0 means no label. A directory that is both a backup and a download directory shows
            // the backup label.
            int mark = file.isBackupDir() ? R.string.local_dir_backup : file.isDownloadDir() ? R.string.local_dir_download : 0;
            size.setVisibility(mark == 0 ? View.GONE : View.VISIBLE);
            if (mark != 0) {
                size.setText(mark);
            }
        } else {
            size.setVisibility(View.VISIBLE);
            size.setText(FileUtils.fmtFileSize(file.length()));
            if (showThumbnail && (FileUtils.isPictureFile(file.getName()) || FileUtils.isVideoFile(file.getName()))) {
                Glide.with(context).load(file.getFile()).into(icon);
            } else {
                icon.setImageResource(FileUtils.fmtFileIcon(file.getName()));
            }
        }

        boolean isMulti = isMultiChooseModel();
        select.setVisibility(isMulti ? View.VISIBLE : View.GONE);
        // The isMulti check leaves rows unchecked outside multi-select mode, even if mSelectedList
        // is not empty.
        select.setChecked(isMulti && mSelectedList.contains(file));
        selectBtn.setVisibility(isMulti ? View.GONE : View.VISIBLE);
        // The tag is set on every bind because a recycled button still holds the position of its
        // previous row.
        selectBtn.setTag(position);
        // Each bind replaces the listener, so the recycled button reports only the current row's
        // tag.
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        });
        return convertView;
    }
}
