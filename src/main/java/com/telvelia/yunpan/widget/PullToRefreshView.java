package com.telvelia.yunpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshBase;

/**
 * A pull container around the one scrolling view given as its XML child: pulling down past the
 * child's top refreshes (OnHeaderRefreshListener), pulling up past its end loads more
 * (OnFooterRefreshListener); each indicator stays until its *RefreshComplete call.
 */
public class PullToRefreshView extends PullToRefreshBase<View> {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    private OnHeaderRefreshListener mHeaderListener;
    private OnFooterRefreshListener mFooterListener;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMode(Mode.BOTH);
    }

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) setRefreshableView(getChildAt(0));
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        mHeaderListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mFooterListener = listener;
    }

    /** Shows the header refreshing and calls onHeaderRefresh, as if the user had pulled. */
    public void headerRefreshing() {
        setRefreshing();
    }

    public void onHeaderRefreshComplete() {
        refreshComplete(mHeader);
    }

    public void onFooterRefreshComplete() {
        refreshComplete(mFooter);
    }

    @Override
    protected void onRefresh(boolean fromStart) {
        if (fromStart) {
            if (mHeaderListener != null) mHeaderListener.onHeaderRefresh(this);
        } else if (mFooterListener != null) {
            mFooterListener.onFooterRefresh(this);
        }
    }
}
