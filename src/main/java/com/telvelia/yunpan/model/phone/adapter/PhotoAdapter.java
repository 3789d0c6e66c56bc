/*
 * List adapter for photo albums that shows each album's cover, name and photo count, plus a backup
 * switch when built in backup mode. It keeps its own copy of the backup directory paths.
 * markBackupDirs sets each album's backup flag by checking whether the parent path of its cover is
 * in that copy, and it runs on every setBacupDirList and notifyDataSetChanged. Tapping a switch
 * edits the same copy and the album's flag, then passes the album to the listener if one is set.
 */
package com.telvelia.yunpan.model.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.phone.PhotoDirectory;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册列表（item_listview_photo_dir）。备份模式下每行有开关 btn_state，开关状态取自备份目录列表
 */
public class PhotoAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Context context;
    private final List<PhotoDirectory> directories;
    private final boolean isBackupMode;
    /**
     * Filled by copying in setBacupDirList, so later changes to the caller's list do not affect
     * it; switch taps change only this copy.
     */
    private final List<String> backupDirList = new ArrayList<>();
    private OnPhotoClickListener listener;

    public PhotoAdapter(Context context, List<PhotoDirectory> directories, boolean isBackupMode) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.directories = directories;
        this.isBackupMode = isBackupMode;
    }

    public void setOnClickListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    /** 已设为备份的目录路径（不带结尾的 "/"） */
    public void setBacupDirList(List<String> dirs) {
        backupDirList.clear();
        backupDirList.addAll(dirs);
        markBackupDirs();
    }

    public int getFileNum(int position) {
        return directories.get(position).getPhotos().size();
    }

    private static String getDirPath(PhotoDirectory dir) {
        String cover = dir.getCoverPath();
        // Cuts at the last slash: /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera, with no
        // trailing slash, matching the format of backupDirList entries. The cover path must
        // contain a slash, or substring receives -1 and throws.
        return cover.substring(0, cover.lastIndexOf("/"));
    }

    private void markBackupDirs() {
        for (PhotoDirectory dir : directories) {
            dir.setBackup(backupDirList.contains(getDirPath(dir)));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Flags are recomputed before every redraw, so albums added to the shared directories list
        // get the right switch state.
        markBackupDirs();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return directories.size();
    }

    @Override
    public Object getItem(int position) {
        return directories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_local_photo_dir, parent, false);
        }
        final PhotoDirectory dir = directories.get(position);
        Glide.with(context).load(dir.getCoverPath()).into((ImageView) convertView.findViewById(R.id.iv_cover));
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(dir.getName());
        ((TextView) convertView.findViewById(R.id.txt_count))
                .setText(context.getString(R.string.fmt_photo_count, dir.getPhotos().size()));
        CompoundButton state = convertView.findViewById(R.id.btn_state);
        state.setVisibility(isBackupMode ? View.VISIBLE : View.GONE);
        // The switch state comes from the album flag, which markBackupDirs and the click handler
        // below keep in line with backupDirList.
        state.setChecked(dir.isBackup());
        state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch shows its new state by now.
                boolean checked = ((CompoundButton) v).isChecked();
                String path = getDirPath(dir);
                // Removing first and then re-adding keeps at most one entry per path, however
                // often the switch is toggled.
                backupDirList.remove(path);
                if (checked) {
                    backupDirList.add(path);
                }
                // Updating the flag keeps the switch correct if this row is rebound before
                // markBackupDirs runs again.
                dir.setBackup(checked);
                if (listener != null) {
                    // The listener receives the switch view, so it can read the new checked state
                    // from it.
                    listener.onClick(v, dir);
                }
            }
        });
        return convertView;
    }

    public interface OnPhotoClickListener {
        void onClick(View v, PhotoDirectory dir);
    }
}
