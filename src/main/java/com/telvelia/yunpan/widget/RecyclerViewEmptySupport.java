/*
 * Watches the current adapter through one shared AdapterDataObserver and sets the empty view to
 * VISIBLE when the item count is zero, GONE otherwise. Only the empty view's visibility changes;
 * the list's own visibility is left alone.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows an empty view while its adapter has no items; it stays in place itself,
 * so a pull-to-refresh container around it keeps working.
 */
public class RecyclerViewEmptySupport extends RecyclerView {
    private View mEmptyView;

    /**
     * Insertions, removals and full changes are the callbacks here that can change the item count,
     * so they are the ones that recheck it.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is moved off the old adapter first, so changes to a replaced adapter no
        // longer toggle the empty view.
        Adapter old = getAdapter();
        if (old != null) old.unregisterAdapterDataObserver(mObserver);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(mObserver);
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Does nothing until both an adapter and an empty view are set. Both setters call this, so
        // they can be called in either order.
        if (mEmptyView == null || getAdapter() == null) return;
        boolean empty = getAdapter().getItemCount() == 0;
        mEmptyView.setVisibility(empty ? VISIBLE : GONE);
    }
}
