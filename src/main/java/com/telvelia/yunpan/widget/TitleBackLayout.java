/*
 * Builds a title bar in code as a FrameLayout whose children are placed by gravity: a left group
 * on the left, a title in the centre and a right group on the right, with a one-pixel line at the
 * bottom. The constructor creates every child once. The setters only change text, visibility,
 * colour or click listeners on those children, so they may be called in any order after
 * construction. The right-side text and button stay gone until their setter shows them.
 */
package com.telvelia.yunpan.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;

/**
 * The screens' title bar: on the left a back button (ibtn_back) and a text (txt_title_back), both in
 * layout_title_left; the title in the middle; on the right a text (tv_title_right) and an image
 * button (ibtn_title_right), both hidden until set; a line along the bottom.
 */
public class TitleBackLayout extends FrameLayout {
    private final LinearLayout mLeftLayout;
    private final ImageButton mBackBtn;
    private final TextView mBackTxt;
    private final TextView mTitleTxt;
    private final TextView mRightTxt;
    private final ImageButton mRightBtn;
    private final View mLine;

    public TitleBackLayout(Context context) {
        this(context, null);
    }

    public TitleBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Padding of 8dp, shared by the back button and the right button.
        int pad = dp(8);
        setMinimumHeight(dp(48));
        setBackgroundColor(getResources().getColor(R.color.bg_title_gray));

        mLeftLayout = new LinearLayout(context);
        mLeftLayout.setId(R.id.layout_title_left);
        mLeftLayout.setGravity(Gravity.CENTER_VERTICAL);
        mBackBtn = new ImageButton(context);
        mBackBtn.setId(R.id.ibtn_back);
        mBackBtn.setImageResource(R.drawable.file_edit_icon_back);
        mBackBtn.setBackgroundColor(Color.TRANSPARENT);
        mBackBtn.setPadding(pad, pad, pad, pad);
        mBackBtn.setContentDescription(getResources().getString(R.string.title_back));
        mLeftLayout.addView(mBackBtn);
        mBackTxt = textView(16, R.color.tab_text);
        mBackTxt.setId(R.id.txt_title_back);
        mBackTxt.setText(R.string.title_back);
        mLeftLayout.addView(mBackTxt);
        // The left group fills the bar's height, and its children are centred vertically by the
        // group's gravity.
        addView(mLeftLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));

        mTitleTxt = textView(18, R.color.tab_text);
        mTitleTxt.setSingleLine(true);
        mTitleTxt.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The title is single-line and at most half the display width; a longer title is cut with
        // an ellipsis at its end.
        mTitleTxt.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 2);
        // The title is centred on the whole bar, independent of how wide the left and right groups
        // are.
        addView(mTitleTxt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout right = new LinearLayout(context);
        right.setGravity(Gravity.CENTER_VERTICAL);
        mRightTxt = textView(16, R.color.primary);
        mRightTxt.setId(R.id.tv_title_right);
        mRightTxt.setVisibility(GONE);
        right.addView(mRightTxt);
        mRightBtn = new ImageButton(context);
        mRightBtn.setId(R.id.ibtn_title_right);
        mRightBtn.setBackgroundColor(Color.TRANSPARENT);
        mRightBtn.setPadding(pad, pad, pad, pad);
        mRightBtn.setVisibility(GONE);
        right.addView(mRightBtn);
        addView(right, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        mLine = new View(context);
        mLine.setBackgroundColor(getResources().getColor(R.color.title_bottom_line));
        // The bottom line is 1 raw pixel tall, not 1dp.
        addView(mLine, new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero; for example, 8dp
     * at density 2.0 gives 16px.
     */
    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Builds a vertically centred text view, sized in sp, with 8dp of padding on the left and 12dp
     * on the right. colorRes is a colour resource id.
     */
    private TextView textView(int sp, int colorRes) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(getResources().getColor(colorRes));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(dp(8), 0, dp(12), 0);
        return tv;
    }

    public void setTitle(int resId) {
        mTitleTxt.setText(resId);
    }

    public void setTitle(String title) {
        mTitleTxt.setText(title);
    }

    /** Text beside the back button (txt_title_back); shown while the left text is visible. */
    public void setBackTitle(int resId) {
        mBackTxt.setText(resId);
    }

    /**
     * Sets the same text view as setBackTitle.
     */
    public void setLeftTxt(int resId) {
        mBackTxt.setText(resId);
    }

    /** Shows or hides the whole left part: back button and left text. */
    public void setBackVisible(boolean visible) {
        mLeftLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Hides only the button; because the left group wraps its content, the left text then moves to
     * the bar's left edge.
     */
    public void setBackBtnVisible(boolean visible) {
        mBackBtn.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLeftTextVisible(boolean visible) {
        mBackTxt.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The back button and the left text finish {@code activity}. */
    public void setOnClickBack(final Activity activity) {
        // A single listener is shared, so tapping either the button or the text finishes the given
        // activity.
        OnClickListener finish = new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        };
        mBackBtn.setOnClickListener(finish);
        mBackTxt.setOnClickListener(finish);
    }

    /**
     * Replaces only the button's listener; the left text keeps any listener set earlier, such as
     * the one from setOnClickBack.
     */
    public void setOnBackClickListener(OnClickListener listener) {
        mBackBtn.setOnClickListener(listener);
    }

    public void setLeftTextOnClickListener(OnClickListener listener) {
        mBackTxt.setOnClickListener(listener);
    }

    /** Sets the right text and shows it. */
    public void setRightTxt(int resId) {
        mRightTxt.setText(resId);
        mRightTxt.setVisibility(VISIBLE);
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE), unlike the boolean setters
     * for the left side.
     */
    public void setRightTxtVisible(int visibility) {
        mRightTxt.setVisibility(visibility);
    }

    /**
     * colorRes is a resource id, resolved here to a colour.
     */
    public void setRightTxtColor(int colorRes) {
        mRightTxt.setTextColor(getResources().getColor(colorRes));
    }

    public void setOnRightTxtClickListener(OnClickListener listener) {
        mRightTxt.setOnClickListener(listener);
    }

    /** Sets the right button's image and shows it. */
    public void setRightButton(int drawableRes) {
        mRightBtn.setImageResource(drawableRes);
        mRightBtn.setVisibility(VISIBLE);
    }

    public void setRightButtonVisible(int visibility) {
        mRightBtn.setVisibility(visibility);
    }

    public void setOnRightClickListener(OnClickListener listener) {
        mRightBtn.setOnClickListener(listener);
    }

    /** Fills the bar with a color resource. */
    public void setBackground(int colorRes) {
        setBackgroundColor(getResources().getColor(colorRes));
    }

    /**
     * Shows or hides the 1px bottom line.
     */
    public void setLineNavBarShow(boolean show) {
        mLine.setVisibility(show ? VISIBLE : GONE);
    }
}
