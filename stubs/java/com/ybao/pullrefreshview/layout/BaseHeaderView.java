// Stand-in for com.ybao.pullrefreshview.layout.BaseHeaderView (PullRefreshView library, served by no
// registry): the pull-to-refresh header; put it in a PullRefreshLayout above the list.
package com.ybao.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;

public class BaseHeaderView extends BasePullView {

    public interface OnRefreshListener {
        void onRefresh(BaseHeaderView headerView);
    }

    private OnRefreshListener onRefreshListener;

    public BaseHeaderView(Context context) {
        this(context, null);
    }

    public BaseHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /** Shows the header refreshing and calls the listener, as if the user had pulled. */
    public void startRefresh() {
        start();
    }

    public void stopRefresh() {
        stop();
    }

    /** The pull state: 0 idle (not pulled), 1 pulling, 2 pulled far enough to refresh, 3 refreshing. */
    public int getType() {
        return getState();
    }

    @Override
    String pullArrow() {
        return "\u2193";
    }

    @Override
    void fire() {
        if (onRefreshListener != null) onRefreshListener.onRefresh(this);
    }
}
