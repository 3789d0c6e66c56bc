package com.telvelia.yunpan.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * A vertical LinearLayoutManager for lists whose data a background refresh replaces while a layout
 * pass is running: the pass that finds the adapter out of step with its views is dropped (and logged)
 * instead of crashing; the next pass lays out the new data.
 */
public class RecyclerLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = RecyclerLinearLayoutManager.class.getSimpleName();

    public RecyclerLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "layout skipped: adapter changed during layout", e);
        }
    }

    /** Predictive animations would replay the stale positions, so they are off. */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
