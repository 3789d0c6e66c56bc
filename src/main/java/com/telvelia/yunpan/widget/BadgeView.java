package com.telvelia.yunpan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red count laid over a corner of another view ({@link #setTargetView}). {@link #setText}
 * leaves the visibility to the caller; {@link #setBadgeCount} hides the badge at 0.
 */
public class BadgeView extends TextView {
    private View mTarget;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        setGravity(Gravity.CENTER);
        int h = dip(context, 1), w = dip(context, 5);
        setPadding(w, h, w, h);
        setMinWidth(dip(context, 16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(dip(context, 8));
        setBackground(bg);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
    }

    static int dip(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private FrameLayout.LayoutParams params() {
        return (FrameLayout.LayoutParams) getLayoutParams();
    }

    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams lp = params();
        lp.gravity = gravity;
        setLayoutParams(lp);
    }

    /** Margins from the target's edges, in dp. */
    public void setBadgeMargin(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams lp = params();
        lp.setMargins(dip(getContext(), left), dip(getContext(), top), dip(getContext(), right), dip(getContext(), bottom));
        setLayoutParams(lp);
    }

    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
        setVisibility(count > 0 ? VISIBLE : GONE);
    }

    /** The number shown; 0 when the text is not a number. */
    public int getBadgeCount() {
        try {
            return Integer.parseInt(getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Lays the badge over {@code target}; a second call with the same target keeps its place. */
    public void setTargetView(View target) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        mTarget = target;
        if (target == null) return;
        wrap(target).addView(this, params());
    }

    /** Not drawn while its target is hidden. */
    @Override
    public void draw(Canvas canvas) {
        if (mTarget == null || mTarget.getVisibility() == VISIBLE) super.draw(canvas);
    }

    /**
     * The FrameLayout holding {@code target}: its parent if that already is one, else a new one put
     * in the target's place with the target's layout params.
     */
    static FrameLayout wrap(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) return (FrameLayout) parent;
        FrameLayout frame = new FrameLayout(target.getContext());
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(frame, index, lp);
        }
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }
}
