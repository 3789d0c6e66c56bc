/*
 * Builds a one-row search bar in code: a ClearEditText that fills the free width and a cancel
 * label after it. Both report through OnSearchActionListener.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;

/**
 * A search bar: Enter in the box reports the typed filter, "cancel" reports the end of the search.
 */
public class SearchPanel extends LinearLayout {
    private final ClearEditText mSearchEdit;
    private OnSearchActionListener mListener;

    public SearchPanel(Context context) {
        this(context, null);
    }

    public SearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mSearchEdit = new ClearEditText(context);
        mSearchEdit.setHint(R.string.hint_search_all);
        mSearchEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is acted on, so one press reports a single search.
                // With no listener set, Enter is left unhandled.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && mListener != null) {
                    // Leading and trailing spaces are trimmed, so an input of only spaces reports
                    // an empty filter.
                    mListener.onSearch(mSearchEdit.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        // Zero width with weight 1 lets the box take all the width the cancel label leaves.
        addView(mSearchEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView cancel = new TextView(context);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is emptied before onCancel, so the next search starts blank.
                mSearchEdit.setText("");
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });
        addView(cancel);
    }

    public void setOnSearchActionListener(OnSearchActionListener listener) {
        mListener = listener;
    }

    public interface OnSearchActionListener {
        void onSearch(String filter);

        void onCancel();
    }
}
