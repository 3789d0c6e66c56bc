// Stand-in for the container of the PullRefreshView library (com.ybao.pullrefreshview, served by no
// registry): holds a BaseHeaderView, one content view (e.g. a RecyclerView) and a BaseFooterView in
// XML; pulling the content down past its top reveals the header, pulling up past its end the footer.
package com.ybao.pullrefreshview.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class PullRefreshLayout extends ViewGroup {
    private BaseHeaderView header;
    private BaseFooterView footer;
    private View content;
    private final int touchSlop;
    private float startY;
    private int startScroll;
    private BasePullView dragging;
    private ValueAnimator animator;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof BaseHeaderView) {
            header = (BaseHeaderView) child;
        } else if (child instanceof BaseFooterView) {
            footer = (BaseFooterView) child;
        } else if (content == null) {
            content = child;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == content) {
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            } else {
                measureChild(child, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        if (header != null) header.layout(0, -header.getMeasuredHeight(), w, 0);
        if (content != null) content.layout(0, 0, w, h);
        if (footer != null) footer.layout(0, h, w, h + footer.getMeasuredHeight());
    }

    private boolean canScroll(int direction) {
        return content != null && content.canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                startScroll = getScrollY();
                dragging = null;
                break;
            case MotionEvent.ACTION_MOVE:
                detectDrag(ev);
                break;
        }
        return dragging != null;
    }

    /** Starts a drag of the header (or footer) once the content, at its top (end), is pulled further. */
    private void detectDrag(MotionEvent ev) {
        if (dragging != null) return;
        float dy = ev.getY() - startY;
        if (dy > touchSlop && header != null && header.getState() != BasePullView.ACTIVE && !canScroll(-1)) {
            dragging = header;
        } else if (dy < -touchSlop && footer != null && footer.getState() != BasePullView.ACTIVE && !canScroll(1)) {
            dragging = footer;
        }
        if (dragging != null) startY = ev.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                startScroll = getScrollY();
                return true;
            case MotionEvent.ACTION_MOVE:
                detectDrag(ev);
                if (dragging == null) return true;
                int offset = (int) ((ev.getY() - startY) / 2);
                if (dragging == header) {
                    int shown = Math.max(0, offset - startScroll);
                    scrollTo(0, -shown);
                    header.onPull(shown);
                } else {
                    int shown = Math.max(0, startScroll - offset);
                    scrollTo(0, shown);
                    footer.onPull(shown);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != null) {
                    BasePullView released = dragging;
                    dragging = null;
                    released.onRelease();
                    if (released.getState() != BasePullView.ACTIVE) smoothScrollTo(0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Keeps an active header or footer in sight and hides an idle one. */
    void onPullStateChanged(BasePullView view, int state) {
        if (state == BasePullView.ACTIVE) {
            smoothScrollTo(view == header ? -view.getHeight() : view.getHeight());
        } else if (state == BasePullView.NONE && dragging == null) {
            smoothScrollTo(0);
        }
    }

    private void smoothScrollTo(int y) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(getScrollY(), y).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
