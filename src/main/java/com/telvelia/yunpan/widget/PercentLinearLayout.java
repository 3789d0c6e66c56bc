package com.telvelia.yunpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout whose content, when the layout is taller than it, starts at a fixed share
 * ({@link #CONTENT_TOP_PERCENT}) of the height instead of the top; the content is never pushed past
 * the bottom.
 */
public class PercentLinearLayout extends LinearLayout {
    static final float CONTENT_TOP_PERCENT = 0.2f;
    private boolean mPercentContent = true;

    public PercentLinearLayout(Context context) {
        this(context, null);
    }

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True: the content starts at a share of the height; false: laid out as a plain LinearLayout. */
    public void setPercentContent(boolean percent) {
        if (mPercentContent != percent) {
            mPercentContent = percent;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mPercentContent || getOrientation() != VERTICAL) return;
        int top = Integer.MAX_VALUE, bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            top = Math.min(top, child.getTop());
            bottom = Math.max(bottom, child.getBottom());
        }
        if (top == Integer.MAX_VALUE) return;
        int wanted = Math.min((int) ((b - t) * CONTENT_TOP_PERCENT), (b - t) - getPaddingBottom() - (bottom - top));
        int shift = Math.max(wanted, getPaddingTop()) - top;
        if (shift == 0) return;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(shift);
        }
    }
}
