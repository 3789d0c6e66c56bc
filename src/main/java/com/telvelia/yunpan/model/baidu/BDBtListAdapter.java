package com.telvelia.yunpan.model.baidu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.utils.FileUtils;

import java.util.ArrayList;

/**
 * The torrent files of the Baidu pan (offline download, BT tab). Row taps go to the ListView's
 * item listener; the given listener gets taps on a row's icon (tag = position).
 */
public class BDBtListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<BaiduFileInfo> mFileList;
    private final View.OnClickListener mListener;

    public BDBtListAdapter(Context context, ArrayList<BaiduFileInfo> fileList, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mFileList = fileList;
        mListener = listener;
    }

    /**
     * @param reset true when the list was replaced: the rows are rebuilt instead of rebound
     */
    public void notifyDataSetChanged(boolean reset) {
        if (reset) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public BaiduFileInfo getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_listview_bt_view, parent, false);
        }
        BaiduFileInfo file = getItem(position);
        ((TextView) convertView.findViewById(R.id.file_name)).setText(file.getFilename());
        ((TextView) convertView.findViewById(R.id.txt_size)).setText(FileUtils.fmtFileSize(file.getSize()));
        ((TextView) convertView.findViewById(R.id.txt_time)).setText(FileUtils.formatTime(file.getsFileCreateTime() * 1000L));
        ImageView icon = convertView.findViewById(R.id.file_icon);
        icon.setTag(position);
        icon.setOnClickListener(mListener);
        return convertView;
    }
}
