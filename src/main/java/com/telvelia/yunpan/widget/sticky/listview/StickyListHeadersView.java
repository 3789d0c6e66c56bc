package com.telvelia.yunpan.widget.sticky.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvelia.yunpan.widget.sticky.StickyHeaderHelper;

/**
 * A ListView whose {@link StickyListHeadersAdapter} items are grouped under header rows, the top
 * group's header pinned at the top. Item listeners and {@link #setSelection} use the adapter's
 * positions; header rows are not items.
 */
public class StickyListHeadersView extends ListView {
    private StickyHeaderHelper mHelper;

    public StickyListHeadersView(Context context) {
        super(context);
    }

    public StickyListHeadersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private StickyHeaderHelper helper() {
        if (mHelper == null) mHelper = new StickyHeaderHelper(this, null);
        return mHelper;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(helper().wrap(adapter, 1));
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(helper().wrap(listener));
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(helper().wrap(listener));
    }

    /** Scrolls to the item at adapter position {@code position}. */
    @Override
    public void setSelection(int position) {
        super.setSelection(helper().toEntry(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHelper != null) mHelper.draw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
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
