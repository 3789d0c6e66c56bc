package com.telvelia.yunpan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A red dot on a corner of a target view, set up with chained calls and then
 * {@link #bindToTargetView}; shown and hidden with setVisibility.
 */
public class BadgeHelper extends View {
    /** The one badge type: a plain red dot. */
    public static final int TYPE_POINT = 0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mGravity = Gravity.END | Gravity.TOP;
    private int mLeft, mTop, mRight, mBottom;
    private int mWidth, mHeight;
    private boolean mOverlap = true;

    public BadgeHelper(Context context) {
        super(context);
        mPaint.setColor(Color.RED);
        mWidth = mHeight = BadgeView.dip(context, 8);
    }

    public BadgeHelper setBadgeType(int type) {
        if (type != TYPE_POINT) throw new IllegalArgumentException("badge type " + type);
        return this;
    }

    public BadgeHelper setBadgeGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    /** Margins in px from the target's edges. */
    public BadgeHelper setBadgeMargins(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        return this;
    }

    /** Size in px. */
    public BadgeHelper setBadgeSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    /** True: the dot lies over the target's corner; false: the target makes room for it. */
    public BadgeHelper setBadgeOverlap(boolean overlap) {
        mOverlap = overlap;
        return this;
    }

    public void bindToTargetView(View target) {
        FrameLayout frame = BadgeView.wrap(target);
        if (!mOverlap) {
            FrameLayout.LayoutParams tlp = (FrameLayout.LayoutParams) target.getLayoutParams();
            int h = Gravity.getAbsoluteGravity(mGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int v = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
            tlp.setMargins(h == Gravity.LEFT ? mWidth : 0, v == Gravity.TOP ? mHeight : 0,
                    h == Gravity.RIGHT ? mWidth : 0, v == Gravity.BOTTOM ? mHeight : 0);
            target.setLayoutParams(tlp);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mWidth, mHeight, mGravity);
        lp.setMargins(mLeft, mTop, mRight, mBottom);
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        frame.addView(this, lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(0, 0, getWidth(), getHeight(), mPaint);
    }
}
