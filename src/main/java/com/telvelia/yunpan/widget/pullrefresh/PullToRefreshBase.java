package com.telvelia.yunpan.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical container around a scrolling view: pulling the view down past its top reveals a header
 * that, released far enough, starts a refresh (onPullDownToRefresh); in {@link Mode#BOTH} pulling up
 * past its end does the same with a footer (onPullUpToRefresh). The indicator stays until
 * {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /** Only pulling down from the top refreshes. */
        PULL_FROM_START,
        /** Pulling down from the top and pulling up from the end both refresh. */
        BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final LoadingLayout mHeader;
    protected final LoadingLayout mFooter;
    private T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mListener;
    private LoadingLayout mPulled;
    private LoadingLayout mRefreshing;
    private float mStartY;
    private final int mTouchSlop;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = new LoadingLayout(context, true);
        mFooter = new LoadingLayout(context, false);
        T view = createRefreshableView(context, attrs);
        if (view != null) setRefreshableView(view);
    }

    /** The scrolling view, or null when it comes later as the XML child. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Puts header, view (taking the room left) and footer in place. */
    protected void setRefreshableView(T view) {
        mRefreshableView = view;
        if (view.getParent() == null) addView(view);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addHeader(mHeader, view);
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Puts the header above the view; a list makes it its first row instead. */
    protected void addHeader(LoadingLayout header, T view) {
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    /** Shows the header refreshing and calls onPullDownToRefresh, as if the user had pulled. */
    public void setRefreshing() {
        if (mRefreshing == null) startRefresh(mHeader);
    }

    /** Hides the header and footer: the refresh has ended. */
    public void onRefreshComplete() {
        refreshComplete(mHeader);
        refreshComplete(mFooter);
    }

    protected void refreshComplete(LoadingLayout layout) {
        layout.setState(LoadingLayout.RESET);
        if (mRefreshing == layout) mRefreshing = null;
    }

    protected void startRefresh(LoadingLayout layout) {
        mRefreshing = layout;
        layout.setPullHeight(layout.getContentSize());
        layout.setState(LoadingLayout.REFRESHING);
        onRefresh(layout == mHeader);
    }

    /** Tells the listener that a refresh started from the top ({@code fromStart}) or the end. */
    protected void onRefresh(boolean fromStart) {
        if (mListener == null) return;
        if (fromStart) {
            mListener.onPullDownToRefresh(this);
        } else {
            mListener.onPullUpToRefresh(this);
        }
    }

    /** The indicator a vertical move of {@code dy} starts pulling, if any. */
    private LoadingLayout pullTarget(float dy) {
        if (mRefreshing != null || mRefreshableView == null) return null;
        if (dy > mTouchSlop && !mRefreshableView.canScrollVertically(-1)) return mHeader;
        if (dy < -mTouchSlop && mMode == Mode.BOTH && !mRefreshableView.canScrollVertically(1)) return mFooter;
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                mPulled = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPulled == null) {
                    mPulled = pullTarget(ev.getY() - mStartY);
                    if (mPulled != null) mStartY = ev.getY();
                }
                break;
        }
        return mPulled != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPulled == null) {
                    mPulled = pullTarget(ev.getY() - mStartY);
                    if (mPulled != null) mStartY = ev.getY();
                    return true;
                }
                float dy = (ev.getY() - mStartY) / 2;
                int distance = (int) Math.max(0, mPulled == mHeader ? dy : -dy);
                mPulled.setPullHeight(distance);
                mPulled.setState(distance == 0 ? LoadingLayout.RESET
                        : distance >= mPulled.getContentSize() ? LoadingLayout.RELEASE : LoadingLayout.PULL);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulled != null) {
                    LoadingLayout released = mPulled;
                    mPulled = null;
                    if (released.getState() == LoadingLayout.RELEASE) {
                        startRefresh(released);
                    } else {
                        released.setState(LoadingLayout.RESET);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
