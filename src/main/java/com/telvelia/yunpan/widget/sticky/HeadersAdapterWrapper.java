/*
 * Wraps a StickyHeadersAdapter and rebuilds a flat table of entries whenever the delegate's data
 * or the column count changes. Each entry is a kind (item, header or filler) plus an adapter
 * position. The list or grid reads only these entries. getView reuses views by entry type and
 * sizes fillers from the view handed out just before them. release must be called to unregister
 * from the delegate.
 */
package com.telvelia.yunpan.widget.sticky;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.Arrays;

/**
 * What a sticky list or grid shows of a {@link StickyHeadersAdapter}: each group's header as a row of
 * its own, then the group's items; in a grid the header row and the group's last row are filled up
 * with invisible cells, so every group starts on a new row. Entries are the wrapper's positions,
 * items keep their adapter positions.
 */
public class HeadersAdapterWrapper extends BaseAdapter {
    /**
     * Kind codes. HEADER and FILLER also give the offset of their extra view types after the
     * delegate's types.
     */
    static final int ITEM = 0, HEADER = 1, FILLER = 2;

    final StickyHeadersAdapter mDelegate;
    private int mColumns;
    private int mSize;
    /**
     * mKind and mPos are parallel and indexed by entry, with only the first mSize entries in use.
     * mEntryOfPos is indexed by adapter position.
     */
    private int[] mKind = new int[0];
    private int[] mPos = new int[0];
    private int[] mEntryOfPos = new int[0];
    /** The header or item view handed out last: fillers take its height, so a row keeps one height. */
    private View mRowLeader;

    /**
     * The table is rebuilt before the list is notified, so the list reads counts and kinds that
     * already match the new data.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            rebuild();
            notifyDataSetInvalidated();
        }
    };

    public HeadersAdapterWrapper(StickyHeadersAdapter delegate, int columns) {
        mDelegate = delegate;
        // A column count below 1 is treated as 1, so that the modulo in rebuild never divides by
        // zero.
        mColumns = Math.max(1, columns);
        delegate.registerDataSetObserver(mObserver);
        rebuild();
    }

    void release() {
        mDelegate.unregisterDataSetObserver(mObserver);
    }

    void setColumns(int columns) {
        columns = Math.max(1, columns);
        if (columns != mColumns) {
            mColumns = columns;
            rebuild();
            notifyDataSetChanged();
        }
    }

    /**
     * Grows both arrays together to twice the size plus 16; for example, capacity goes 0, 16, 48,
     * 112.
     */
    private void add(int kind, int pos) {
        if (mSize == mKind.length) {
            mKind = Arrays.copyOf(mKind, mSize * 2 + 16);
            mPos = Arrays.copyOf(mPos, mKind.length);
        }
        mKind[mSize] = kind;
        mPos[mSize++] = pos;
    }

    /**
     * For example, with 3 columns and header ids A,A,A,A,B: header A plus 2 fillers take entries
     * 0-2, and items 0-3 take entries 3-6. Then 2 fillers complete that row at entries 7-8, header
     * B plus 2 fillers take entries 9-11, and item 4 takes entry 12. No fillers follow the very
     * last item.
     */
    private void rebuild() {
        mSize = 0;
        int count = mDelegate.getCount();
        mEntryOfPos = new int[count];
        int column = 0;
        long lastId = 0;
        for (int p = 0; p < count; p++) {
            long id = mDelegate.getHeaderId(p);
            // Position 0 always opens a group, so the initial lastId never matters.
            if (p == 0 || id != lastId) {
                // Fillers that close a group point at that group's last item (p - 1).
                for (; column != 0; column = (column + 1) % mColumns) add(FILLER, p - 1);
                add(HEADER, p);
                for (int c = 1; c < mColumns; c++) add(FILLER, p);
                lastId = id;
            }
            mEntryOfPos[p] = mSize;
            add(ITEM, p);
            column = (column + 1) % mColumns;
        }
    }

    boolean isHeader(int entry) {
        return entry >= 0 && entry < mSize && mKind[entry] == HEADER;
    }

    boolean isItem(int entry) {
        return entry >= 0 && entry < mSize && mKind[entry] == ITEM;
    }

    /** The adapter position of an entry (for a header or filler: an item of its group). */
    int getPosition(int entry) {
        return mPos[entry];
    }

    int getEntry(int position) {
        // A position outside the delegate's range is returned unchanged.
        return position >= 0 && position < mEntryOfPos.length ? mEntryOfPos[position] : position;
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public Object getItem(int entry) {
        // Headers and fillers have no data object.
        return mKind[entry] == ITEM ? mDelegate.getItem(mPos[entry]) : null;
    }

    @Override
    public long getItemId(int entry) {
        switch (mKind[entry]) {
            case ITEM:
                return mDelegate.getItemId(mPos[entry]);
            case HEADER:
                return mDelegate.getHeaderId(mPos[entry]);
            default:
                return -1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two extra view types: one for headers and one for fillers.
        return mDelegate.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int entry) {
        if (mKind[entry] == ITEM) return mDelegate.getItemViewType(mPos[entry]);
        // HEADER (1) maps to the delegate's type count, and FILLER (2) maps to one more than that;
        // for example, with 1 delegate type, a header is type 1 and a filler is type 2.
        return mDelegate.getViewTypeCount() + mKind[entry] - 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int entry) {
        // Headers are enabled while fillers never are, so fillers cannot be clicked or selected.
        return mKind[entry] == HEADER || mKind[entry] == ITEM && mDelegate.isEnabled(mPos[entry]);
    }

    @Override
    public boolean isEmpty() {
        return mDelegate.isEmpty();
    }

    @Override
    public View getView(int entry, View convertView, ViewGroup parent) {
        int pos = mPos[entry];
        switch (mKind[entry]) {
            case ITEM:
                mRowLeader = mDelegate.getView(pos, convertView, parent);
                return mRowLeader;
            case HEADER:
                // A recycled view of the header type is always a HeaderFrame, so its previous
                // header is offered back to the delegate for reuse.
                HeaderFrame frame = convertView instanceof HeaderFrame ? (HeaderFrame) convertView : new HeaderFrame(parent);
                View old = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
                View header = mDelegate.getHeaderView(pos, old, frame);
                // The frame's child is swapped only when the delegate returns a different view.
                if (header != old) {
                    frame.removeAllViews();
                    frame.addView(header);
                }
                mRowLeader = frame;
                return frame;
            default:
                View filler = convertView != null ? convertView : new View(parent.getContext());
                filler.setVisibility(View.INVISIBLE);
                // The filler copies the measured height of the header or item returned just before
                // it, or 0 if none has been returned yet.
                int height = mRowLeader != null ? mRowLeader.getMeasuredHeight() : 0;
                filler.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
                return filler;
        }
    }

    /** Holds a header and spans the whole width of the list or grid, whatever its cell width. */
    static class HeaderFrame extends FrameLayout {
        private final ViewGroup mList;

        HeaderFrame(ViewGroup list) {
            super(list.getContext());
            mList = list;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The frame takes the list's inner width instead of the cell width, so a header spans
            // all columns. Before the list has a width, it falls back to the width it was offered.
            int width = mList.getWidth() - mList.getPaddingLeft() - mList.getPaddingRight();
            if (width <= 0) width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
