// Stand-in for com.ybao.pullrefreshview.layout.BaseFooterView (PullRefreshView library, served by no
// registry): the pull-up load-more footer; put it in a PullRefreshLayout below the list.
package com.ybao.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;

public class BaseFooterView extends BasePullView {

    public interface OnLoadListener {
        void onLoad(BaseFooterView footerView);
    }

    private OnLoadListener onLoadListener;

    public BaseFooterView(Context context) {
        this(context, null);
    }

    public BaseFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }

    public void stopLoad() {
        stop();
    }

    @Override
    String pullArrow() {
        return "\u2191";
    }

    @Override
    void fire() {
        if (onLoadListener != null) onLoadListener.onLoad(this);
    }
}
