package com.telvelia.yunpan.widget.sticky.listview;

import com.telvelia.yunpan.widget.sticky.StickyHeadersAdapter;

/** The adapter of a {@link StickyListHeadersView}: items grouped under headers by header id. */
public interface StickyListHeadersAdapter extends StickyHeadersAdapter {
}
