package com.telvelia.yunpan.widget.sticky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/** An adapter whose items are grouped under headers: consecutive items with one header id form a group. */
public interface StickyHeadersAdapter extends ListAdapter {
    long getHeaderId(int position);

    /** The header of the group {@code position} belongs to. */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
