/*
 * Binds AriaFile rows into the shared file-list row layout, reusing each row through a ViewHolder.
 * Each bind turns the file's length strings into numbers for a percent and a size text. It also
 * ties the row's checkbox to that file's selected flag, so the caller's list itself holds the
 * choice.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.aria.AriaFile;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;

import java.util.List;

/**
 * The files of one aria2 task: name, downloaded/total size, progress, and whether it is selected
 * for download.
 */
public class AriaFileAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final List<AriaFile> mFileList;

    public AriaFileAdapter(Context context, List<AriaFile> fileList) {
        mInflater = LayoutInflater.from(context);
        mFileList = fileList;
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public AriaFile getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < mFileList.size() ? mFileList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_listview_filelist, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.iv_icon);
            holder.name = convertView.findViewById(R.id.txt_name);
            // The layout's time field is reused to show the progress percent.
            holder.progress = convertView.findViewById(R.id.txt_time);
            holder.size = convertView.findViewById(R.id.txt_size);
            holder.select = convertView.findViewById(R.id.cb_select);
            // Done once at inflation: the checkbox replaces the row's select button, and recycled
            // rows keep that setup.
            holder.select.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.ibtn_select).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AriaFile file = mFileList.get(position);
        String name = FileUtils.getFileName(file.getPath());
        long length = parse(file.getLength());
        long completed = parse(file.getCompletedLength());
        holder.icon.setImageResource(FileUtils.fmtFileIcon(name));
        holder.name.setText(name);
        // Integer percent, e.g. 512 of 2048 bytes gives 25%; a zero or unparsed length shows 0%
        // instead of dividing by zero.
        holder.progress.setText((length > 0 ? completed * 100 / length : 0) + "%");
        holder.size.setText(Utils.formatSize(completed) + "/" + Utils.formatSize(length));
        holder.select.setChecked(file.isSelected());
        // Set on every bind, so a recycled row writes to the file it now shows, not the one it
        // first held.
        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                file.setSelected(((CheckBox) v).isChecked());
            }
        });
        return convertView;
    }

    /**
     * Lengths arrive as text; null or non-numeric text counts as 0.
     */
    private static long parse(String number) {
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name, progress, size;
        CheckBox select;
    }
}
