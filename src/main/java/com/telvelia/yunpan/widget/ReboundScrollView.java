/*
 * Lets the first child be dragged beyond either scroll end at half the finger speed, then animates
 * it back on release. onLayout records the child's normal bounds, dispatchTouchEvent moves the
 * child away from them by re-laying it out while the pull lasts, and ACTION_UP or ACTION_CANCEL
 * restores them.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * A ScrollView whose content can be pulled past its ends and springs back when released.
 */
public class ReboundScrollView extends ScrollView {
    private View mContent;
    private final Rect mOriginal = new Rect();
    private float mStartY;
    private boolean mPulling;

    public ReboundScrollView(Context context) {
        super(context);
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) mContent = getChildAt(0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mContent != null) {
            // Captured on each layout pass; these are the bounds that pulls are offset from and
            // restored to.
            mOriginal.set(mContent.getLeft(), mContent.getTop(), mContent.getRight(), mContent.getBottom());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mContent == null) return super.dispatchTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Half the finger travel since mStartY. A 100 px drag moves the content 50 px.
                int offset = (int) ((ev.getY() - mStartY) / 2);
                boolean atTop = getScrollY() == 0, atBottom = mContent.getHeight() <= getHeight() + getScrollY();
                // Downward pulls count only at the top and upward pulls only at the bottom. In the
                // middle the ScrollView scrolls as usual.
                if (offset > 0 && atTop || offset < 0 && atBottom) {
                    mPulling = true;
                    mContent.layout(mOriginal.left, mOriginal.top + offset, mOriginal.right, mOriginal.bottom + offset);
                    // Returning without calling super keeps the ScrollView from scrolling while
                    // the content is being pulled.
                    return true;
                }
                // While not pulling, the start point follows the finger, so a pull begins from
                // where the end was reached and the content does not jump by the distance already
                // scrolled.
                mStartY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    // The animation starts at the current pull offset and ends at zero while the
                    // layout is reset at once, so the content appears to slide back over 300 ms.
                    TranslateAnimation back = new TranslateAnimation(0, 0, mContent.getTop() - mOriginal.top, 0);
                    back.setDuration(300);
                    mContent.startAnimation(back);
                    mContent.layout(mOriginal.left, mOriginal.top, mOriginal.right, mOriginal.bottom);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
