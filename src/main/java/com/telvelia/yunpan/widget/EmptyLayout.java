/*
 * Builds a vertical, centered placeholder entirely in code. The constructor adds an image, a main
 * text, a hidden second text and two hidden buttons, in that order, which is also their order on
 * screen. The setters only change the image, text, visibility or click listener of these fixed
 * children. The image takes a boolean for visibility; the second text and buttons take View
 * constants such as VISIBLE or GONE.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvelia.yunpan.R;

/**
 * What a screen shows instead of an empty list: an image, a text, an optional second text and two
 * optional buttons (retry, help), centered; with {@link #setPercentContent} they start near the top.
 */
public class EmptyLayout extends PercentLinearLayout {
    private final ImageView mEmptyImage;
    private final TextView mEmptyContent;
    private final TextView mEmptyInfo;
    private final Button mRetryBtn;
    private final Button mHelpBtn;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // false keeps the children centered until a caller asks for the near-top form.
        setPercentContent(false);
        // This 12 dp value in px serves as the layout's padding, the main text's top padding and
        // each button's top margin.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);

        mEmptyImage = new ImageView(context);
        mEmptyImage.setImageResource(R.drawable.pic_file_empty);
        addView(mEmptyImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mEmptyContent = text(16, R.color.tab_text, pad);
        mEmptyContent.setText(R.string.txt_empty_filelist);
        // A top padding of 0 places the second text directly under the main text.
        mEmptyInfo = text(14, R.color.txt_file_gray, 0);
        mEmptyInfo.setVisibility(GONE);
        mRetryBtn = button(pad);
        mHelpBtn = button(pad);
    }

    /**
     * Creates a full-width centered text, appends it as the next child and returns it; top is a
     * top padding in px.
     */
    private TextView text(int sp, int colorRes, int top) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(getResources().getColor(colorRes));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, top, 0, 0);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /**
     * Buttons start GONE; the setEmpty...BtnShow methods reveal them.
     */
    private Button button(int top) {
        Button btn = new Button(getContext());
        btn.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        addView(btn, lp);
        return btn;
    }

    public void setEmptyImage(int drawableRes) {
        mEmptyImage.setImageResource(drawableRes);
    }

    public void setEmptyImageShow(boolean show) {
        mEmptyImage.setVisibility(show ? VISIBLE : GONE);
    }

    public void setEmptyContent(int textRes) {
        mEmptyContent.setText(textRes);
    }

    /** Sets the text and the second text (shown with {@link #setEmptyInfoShow}). */
    public void setEmptyContent(int textRes, int infoRes) {
        // Setting the second text does not change its visibility; it stays hidden until
        // setEmptyInfoShow is called.
        mEmptyContent.setText(textRes);
        mEmptyInfo.setText(infoRes);
    }

    public void setEmptyInfoShow(int visibility) {
        mEmptyInfo.setVisibility(visibility);
    }

    public void setEmptyRetryBtnShow(int visibility) {
        mRetryBtn.setVisibility(visibility);
    }

    public void setTextRetryBtn(int textRes) {
        mRetryBtn.setText(textRes);
    }

    public void setRetryBtnOnClickListener(OnClickListener listener) {
        mRetryBtn.setOnClickListener(listener);
    }

    public void setEmptyHelpBtnShow(int visibility) {
        mHelpBtn.setVisibility(visibility);
    }

    public void setTexHelpBtn(int textRes) {
        mHelpBtn.setText(textRes);
    }

    public void setHelpBtnOnClickListener(OnClickListener listener) {
        mHelpBtn.setOnClickListener(listener);
    }
}
