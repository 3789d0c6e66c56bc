// Stand-in for the common part of the PullRefreshView library's header and footer
// (com.ybao.pullrefreshview, served by no registry): a pull state and its default indicator.
package com.ybao.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

abstract class BasePullView extends FrameLayout {
    static final int NONE = 0, PULLING = 1, LOOSENT = 2, ACTIVE = 3;

    private int state = NONE;
    private TextView arrow;
    private ProgressBar progress;

    BasePullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(Math.round(56 * getResources().getDisplayMetrics().density));
    }

    /** Arrow that points the way to pull: down for a header, up for a footer. */
    abstract String pullArrow();

    /** Tells the listener that the view became active (refreshing or loading). */
    abstract void fire();

    int getState() {
        return state;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() == 0) {
            arrow = new TextView(getContext());
            arrow.setTextSize(20);
            addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            progress = new ProgressBar(getContext());
            addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            onStateChange(state);
        }
    }

    /** Shows {@code state}; a subclass with its own views overrides this. */
    protected void onStateChange(int state) {
        if (arrow == null) return;
        progress.setVisibility(state == ACTIVE ? VISIBLE : GONE);
        arrow.setVisibility(state == PULLING || state == LOOSENT ? VISIBLE : GONE);
        arrow.setText(state == LOOSENT ? (pullArrow().equals("\u2193") ? "\u2191" : "\u2193") : pullArrow());
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        onStateChange(newState);
        ViewParent parent = getParent();
        if (parent instanceof PullRefreshLayout) ((PullRefreshLayout) parent).onPullStateChanged(this, newState);
    }

    /** The user has pulled this view {@code distance} px into sight. */
    void onPull(int distance) {
        if (state == ACTIVE) return;
        setState(distance <= 0 ? NONE : distance >= getHeight() ? LOOSENT : PULLING);
    }

    /** The user let go: starts if pulled far enough. */
    void onRelease() {
        if (state == LOOSENT) {
            start();
        } else if (state != ACTIVE) {
            setState(NONE);
        }
    }

    void start() {
        if (state == ACTIVE) return;
        setState(ACTIVE);
        fire();
    }

    void stop() {
        setState(NONE);
    }
}
