package com.telvelia.yunpan.widget.sticky;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * The common part of the sticky list and grid: wraps their {@link StickyHeadersAdapter}, maps entry
 * positions back to adapter positions for the item listeners, and pins the header of the topmost
 * group at the top (pushed up by the next group's header); a tap on the pinned header is a header
 * click.
 */
public class StickyHeaderHelper {

    /** Receives clicks on a group's header, in the list or pinned at the top. */
    public interface HeaderClickTarget {
        void onHeaderClick(View header, long headerId);
    }

    private final AbsListView mList;
    private final HeaderClickTarget mTarget;
    private HeadersAdapterWrapper mWrapper;
    private View mPinned;
    private long mPinnedId;
    private int mPinnedBottom = -1;
    private boolean mPinnedDown;
    private float mDownX, mDownY;

    public StickyHeaderHelper(AbsListView list, HeaderClickTarget target) {
        mList = list;
        mTarget = target;
    }

    /** The adapter to give the list: a wrapper for a StickyHeadersAdapter, else {@code adapter}. */
    public ListAdapter wrap(ListAdapter adapter, int columns) {
        if (mWrapper != null) mWrapper.release();
        mWrapper = adapter instanceof StickyHeadersAdapter
                ? new HeadersAdapterWrapper((StickyHeadersAdapter) adapter, columns) : null;
        mPinned = null;
        return mWrapper != null ? mWrapper : adapter;
    }

    public void setColumns(int columns) {
        if (mWrapper != null) mWrapper.setColumns(columns);
    }

    /** The list position of adapter position {@code position}. */
    public int toEntry(int position) {
        return mWrapper != null ? mWrapper.getEntry(position) : position;
    }

    public AdapterView.OnItemClickListener wrap(final AdapterView.OnItemClickListener listener) {
        if (listener == null) return null;
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int entry, long id) {
                if (mWrapper == null) {
                    listener.onItemClick(parent, view, entry, id);
                } else if (mWrapper.isHeader(entry)) {
                    if (view instanceof HeadersAdapterWrapper.HeaderFrame && ((ViewGroup) view).getChildCount() > 0) {
                        view = ((ViewGroup) view).getChildAt(0);
                    }
                    if (mTarget != null) mTarget.onHeaderClick(view, id);
                } else if (mWrapper.isItem(entry)) {
                    listener.onItemClick(parent, view, mWrapper.getPosition(entry), id);
                }
            }
        };
    }

    public AdapterView.OnItemLongClickListener wrap(final AdapterView.OnItemLongClickListener listener) {
        if (listener == null) return null;
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int entry, long id) {
                if (mWrapper == null) return listener.onItemLongClick(parent, view, entry, id);
                return mWrapper.isItem(entry) && listener.onItemLongClick(parent, view, mWrapper.getPosition(entry), id);
            }
        };
    }

    /** Draws the pinned header; call after the list has drawn its children. */
    public void draw(Canvas canvas) {
        mPinnedBottom = -1;
        int first = mList.getFirstVisiblePosition();
        if (mWrapper == null || mList.getChildCount() == 0 || first >= mWrapper.getCount()) return;
        int top = mList.getPaddingTop();
        if (mWrapper.isHeader(first) && mList.getChildAt(0).getTop() >= top) return;
        int position = mWrapper.getPosition(first);
        int width = mList.getWidth() - mList.getPaddingLeft() - mList.getPaddingRight();
        mPinned = mWrapper.mDelegate.getHeaderView(position, mPinned, mList);
        mPinnedId = mWrapper.mDelegate.getHeaderId(position);
        mPinned.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = mPinned.getMeasuredHeight();
        mPinned.layout(0, 0, width, height);
        int offset = 0;
        for (int i = 1; i < mList.getChildCount(); i++) {
            if (mWrapper.isHeader(first + i)) {
                offset = Math.min(0, mList.getChildAt(i).getTop() - top - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(mList.getPaddingLeft(), top + offset);
        canvas.clipRect(0, 0, width, height);
        mPinned.draw(canvas);
        canvas.restore();
        mPinnedBottom = top + offset + height;
    }

    /**
     * Watches a tap on the pinned header: returns true when the event was the end of one (the
     * header click was delivered and the list must get a cancel instead).
     */
    public boolean onTouch(MotionEvent ev) {
        if (mTarget == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPinnedDown = mPinnedBottom > 0 && ev.getY() < mPinnedBottom;
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(mList.getContext()).getScaledTouchSlop();
                if (Math.abs(ev.getX() - mDownX) > slop || Math.abs(ev.getY() - mDownY) > slop) mPinnedDown = false;
                break;
            case MotionEvent.ACTION_UP:
                if (mPinnedDown) {
                    mPinnedDown = false;
                    if (mTarget != null) mTarget.onHeaderClick(mPinned, mPinnedId);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mPinnedDown = false;
                break;
        }
        return false;
    }
}
