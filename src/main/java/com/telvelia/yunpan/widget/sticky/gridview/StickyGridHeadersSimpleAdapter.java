package com.telvelia.yunpan.widget.sticky.gridview;

import com.telvelia.yunpan.widget.sticky.StickyHeadersAdapter;

/** The adapter of a {@link StickyGridHeadersView}: items grouped under headers by header id. */
public interface StickyGridHeadersSimpleAdapter extends StickyHeadersAdapter {
}
