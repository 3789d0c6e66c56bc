/*
 * Supplies DateSection hour cells to a grid with sticky day headers. getHeaderId groups cells by
 * their section index, and getHeaderView titles each group from the array set by updateSections.
 * Selection is kept per position in mSelectedList, which init rebuilds with the list, while
 * isSelectedAll overrides it when drawing. Only hours with status 1 are colored; other hours keep
 * a transparent background and disabled text.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.DateInfo;
import com.telvelia.yunpan.model.camera.DateSection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hour cells of the recordings grid, grouped under their day; getHeaderId/getHeaderView give
 * the day headers of the sticky grid. Hours with recordings (status 1) are highlighted, selected
 * ones filled.
 */
public class CameraVideoListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Context mContext;
    private List<DateSection> mList;
    /**
     * Empty until updateSections is called, so headers show no title before then.
     */
    private String[] mSections = new String[0];
    private boolean isSelectedAll = false;
    /** Selection state by position, filled by init for every position. */
    public Map<Integer, Boolean> mSelectedList = new HashMap<>();

    /**
     * The constructor leaves mSelectedList empty, so every cell counts as unselected until init.
     */
    public CameraVideoListAdapter(Context context, List<DateSection> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    /** Shows list with every position selected or not. */
    public void init(List<DateSection> list, boolean selected) {
        mList = list;
        // Cleared and refilled so the keys match the new list's positions, e.g. a 24-item list
        // gets keys 0 to 23.
        mSelectedList.clear();
        for (int i = 0; i < list.size(); i++) {
            mSelectedList.put(i, selected);
        }
    }

    /** The day titles, indexed by DateSection.getSection(). */
    public void updateSections(String[] sections) {
        mSections = sections;
    }

    public boolean isSelectedAll() {
        return isSelectedAll;
    }

    public void setSelectedAll(boolean selectedAll) {
        isSelectedAll = selectedAll;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DateSection getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).getId();
    }

    /**
     * Cells with an equal section share one header.
     */
    public long getHeaderId(int position) {
        return mList.get(position).getSection();
    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_camera_date_header, parent, false);
        }
        // A section beyond the titles array shows an empty header rather than throwing.
        int section = mList.get(position).getSection();
        ((TextView) convertView.findViewById(R.id.header)).setText(section < mSections.length ? mSections[section] : "");
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_gridview_date, parent, false);
        }
        DateInfo info = mList.get(position).t;
        TextView hour = convertView.findViewById(R.id.tv_hour);
        hour.setText(info.getHours() + ":00");
        // Null for a position init never filled; Boolean.TRUE.equals then treats it as unselected.
        Boolean selected = mSelectedList.get(position);
        int background = R.color.transparent, text = R.color.txt_disable;
        if (info.getStatus() == 1) {
            // isSelectedAll takes precedence over the per-position map.
            boolean on = isSelectedAll || Boolean.TRUE.equals(selected);
            background = on ? R.color.primary : R.color.bg_hour_table;
            text = on ? R.color.capture_color : R.color.primary;
        }
        hour.setBackgroundColor(mContext.getResources().getColor(background));
        hour.setTextColor(mContext.getResources().getColor(text));
        return convertView;
    }
}
