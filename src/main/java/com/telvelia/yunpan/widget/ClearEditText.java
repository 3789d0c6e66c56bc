/*
 * Puts a clear icon in the right-hand compound drawable slot whenever the field has focus and
 * text, and leaves the other three slots unchanged. The text watcher and onFocusChanged both call
 * updateClearIcon, so the icon follows typing, setText and focus changes. Releasing a touch over
 * the icon's strip at the right edge empties the field.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at its end, shown while it has focus and text; a tap on the icon
 * empties the text.
 */
public class ClearEditText extends EditText {
    private final Drawable mClearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables draws with the bounds as given, so they are set to the intrinsic
        // size once here.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        setSingleLine(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        updateClearIcon();
    }

    private void updateClearIcon() {
        if (mClearDrawable == null) return; // focus may change while EditText is being built
        Drawable[] d = getCompoundDrawables();
        boolean show = hasFocus() && length() > 0;
        // Slot 2 is the right one; left, top and bottom are passed back as they were.
        setCompoundDrawables(d[0], d[1], show ? mClearDrawable : null, d[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift counts, and only while the icon is shown. The hit area is the icon's
        // width measured in from the right padding, over the full height.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getBounds().width()) {
            // This setText runs the watcher, which hides the icon because the length is now 0.
            // Returning true consumes the touch, so the normal handling is skipped for it.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
