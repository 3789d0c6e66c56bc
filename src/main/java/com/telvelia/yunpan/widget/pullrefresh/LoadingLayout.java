package com.telvelia.yunpan.widget.pullrefresh;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvelia.yunpan.R;

/**
 * The indicator of a pull container, above (header) or below (footer) the content: as tall as it
 * has been pulled, showing an arrow and "pull" / "release" text, then a spinner while refreshing.
 */
public class LoadingLayout extends FrameLayout {
    public static final int RESET = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

    private final boolean mHeader;
    private final int mContentSize;
    private final TextView mArrow;
    private final ProgressBar mProgress;
    private final TextView mText;
    private int mState = -1;
    private int mPullHeight;

    public LoadingLayout(Context context, boolean header) {
        super(context);
        mHeader = header;
        mContentSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        mArrow = new TextView(context);
        mArrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mArrow.setText(header ? "\u2193" : "\u2191");
        row.addView(mArrow);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        row.addView(mProgress);
        mText = new TextView(context);
        mText.setPadding(mContentSize / 7, 0, 0, 0);
        row.addView(mText);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mContentSize,
                header ? Gravity.BOTTOM : Gravity.TOP));
        setState(RESET);
    }

    /** The height at which a release starts a refresh, and the height kept while refreshing. */
    public int getContentSize() {
        return mContentSize;
    }

    public int getState() {
        return mState;
    }

    /** Makes the indicator {@code height} px tall (0 hides it), whatever its layout params say. */
    public void setPullHeight(int height) {
        if (height != mPullHeight) {
            mPullHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mPullHeight, MeasureSpec.EXACTLY));
    }

    public void setState(int state) {
        if (mState == state) return;
        mState = state;
        mProgress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
        mArrow.setVisibility(state == PULL || state == RELEASE ? VISIBLE : GONE);
        mArrow.setRotation(state == RELEASE ? 180 : 0);
        int text;
        if (state == REFRESHING) {
            text = mHeader ? R.string.widget_refreshing : R.string.widget_loading;
        } else if (state == RELEASE) {
            text = mHeader ? R.string.widget_release_to_refresh : R.string.widget_release_to_load;
        } else {
            text = mHeader ? R.string.widget_pull_to_refresh : R.string.widget_pull_to_load;
        }
        mText.setText(text);
        if (state == RESET) setPullHeight(0);
    }
}
