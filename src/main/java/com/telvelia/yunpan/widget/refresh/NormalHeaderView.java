/*
 * Supplies the look for the library header's pull states. It builds a centred row of arrow,
 * spinner and text, then redraws that row on every onStateChange call from BaseHeaderView.
 */
package com.telvelia.yunpan.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

/**
 * The app's pull-to-refresh header: an arrow and "pull down" / "release" text while pulled, a
 * spinner and "refreshing" while the listener works, until {@link #stopRefresh()}.
 */
public class NormalHeaderView extends BaseHeaderView {
    /** States of {@link #getType()}: idle, pulling, pulled far enough, refreshing. */
    private static final int PULLING = 1, RELEASE = 2, REFRESHING = 3;

    private final TextView mArrow;
    private final ProgressBar mProgress;
    private final TextView mText;

    public NormalHeaderView(Context context) {
        this(context, null);
    }

    /**
     * The row is built after super returns, so any state callback the base class makes during its
     * own construction finds no views.
     */
    public NormalHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        mArrow = new TextView(context);
        mArrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mArrow.setText("\u2193");
        row.addView(mArrow);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        row.addView(mProgress);
        mText = new TextView(context);
        // Text gap of 8dp from the display density; for example, density 3.0 gives 24px.
        mText.setPadding((int) (8 * getResources().getDisplayMetrics().density), 0, 0, 0);
        row.addView(mText);
        addView(row, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Applies the state the base class holds now, so a fresh header already shows matching
        // text.
        onStateChange(getType());
    }

    /**
     * Any state other than the three named ones, such as idle, hides both the arrow and the
     * spinner and shows the pull-down text.
     */
    @Override
    protected void onStateChange(int state) {
        if (mText == null) return; // called before the views exist
        mProgress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
        mArrow.setVisibility(state == PULLING || state == RELEASE ? VISIBLE : GONE);
        // The downward arrow is turned 180 degrees to point up once a release would refresh.
        mArrow.setRotation(state == RELEASE ? 180 : 0);
        mText.setText(state == REFRESHING ? R.string.widget_refreshing
                : state == RELEASE ? R.string.widget_release_to_refresh : R.string.widget_pull_to_refresh);
    }
}
