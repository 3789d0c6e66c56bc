/*
 * Builds the GridView for the pull container. Its column count is read from the same XML
 * attributes that build the container.
 */
package com.telvelia.yunpan.widget.pullrefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

/** A pull-to-refresh GridView; android:numColumns of the XML element goes to the grid. */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        this(context, null);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView grid = new GridView(context);
        // The array holds one attribute, so index 0 is numColumns. It defaults to 1 when the
        // attribute is absent, including when attrs is null from the one-argument constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.numColumns});
        grid.setNumColumns(a.getInt(0, 1));
        a.recycle();
        return grid;
    }
}
