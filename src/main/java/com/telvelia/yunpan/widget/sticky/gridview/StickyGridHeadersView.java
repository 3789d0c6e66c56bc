/*
 * Extends GridView so that a StickyHeaderHelper, created on first use, stands between the grid and
 * its adapter, item listeners, selection, drawing and touch events. setAdapter, the listener
 * setters and setSelection pass the helper's wrapped adapter, listeners and entry positions on to
 * GridView, while setNumColumns and onMeasure keep the helper's column count in step with the
 * grid. After the children are drawn, the helper paints the pinned header, and header taps come
 * back through onHeaderClick to the registered listener.
 */
package com.telvelia.yunpan.widget.sticky.gridview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.telvelia.yunpan.widget.sticky.StickyHeaderHelper;

/**
 * A GridView whose {@link StickyGridHeadersSimpleAdapter} items are grouped under full-width headers,
 * the top group's header pinned at the top. Item listeners and {@link #setSelection} use the
 * adapter's positions; a tap on a header goes to the {@link OnHeaderClickListener}.
 */
public class StickyGridHeadersView extends GridView implements StickyHeaderHelper.HeaderClickTarget {

    public interface OnHeaderClickListener {
        void onHeaderClick(AdapterView<?> parent, View header, long headerId);
    }

    private StickyHeaderHelper mHelper;
    private OnHeaderClickListener mHeaderClickListener;
    /** Set by setNumColumns, which GridView's constructor calls before this class's fields are set. */
    private int mRequestedColumns;

    public StickyGridHeadersView(Context context) {
        super(context);
    }

    public StickyGridHeadersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Created lazily, so setNumColumns and onMeasure touch the helper only once it exists.
     */
    private StickyHeaderHelper helper() {
        if (mHelper == null) mHelper = new StickyHeaderHelper(this, this);
        return mHelper;
    }

    /**
     * getNumColumns is not positive until GridView has resolved the count, so the last requested
     * count is used, at least 1; a requested AUTO_FIT (-1) counts as 1.
     */
    private int columns() {
        int n = getNumColumns();
        return n > 0 ? n : Math.max(1, mRequestedColumns);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mRequestedColumns = numColumns;
        if (mHelper != null) mHelper.setColumns(columns());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measuring is where GridView settles the real column count, so the helper is updated
        // afterwards.
        if (mHelper != null) mHelper.setColumns(columns());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(helper().wrap(adapter, columns()));
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(helper().wrap(listener));
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(helper().wrap(listener));
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mHeaderClickListener = listener;
    }

    @Override
    public void onHeaderClick(View header, long headerId) {
        if (mHeaderClickListener != null) mHeaderClickListener.onHeaderClick(this, header, headerId);
    }

    /** Scrolls to the item at adapter position {@code position}. */
    @Override
    public void setSelection(int position) {
        super.setSelection(helper().toEntry(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super so the pinned header covers the children scrolled under it.
        if (mHelper != null) mHelper.draw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // After a pinned-header tap the grid has already seen the DOWN, so it gets a CANCEL copy
        // to drop its pressed state; the copy is recycled because obtain takes it from a pool.
        if (mHelper != null && mHelper.onTouch(ev)) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
