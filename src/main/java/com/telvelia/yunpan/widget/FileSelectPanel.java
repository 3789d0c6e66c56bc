/*
 * Keeps a multi-select top bar in step with the caller's selection: the caller reports counts
 * through updateCount, and the bar turns clicks into OnFileSelectListener calls. The select-all
 * label and the value sent by onSelect both come from isAllSelected, which only updateCount sets.
 * showPanel and hidePanel act only when visibility really changes, so onDismiss fires once per
 * shown-then-hidden cycle.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;

/**
 * The top bar of the multi-choose mode: "n of m selected", select all / none and cancel. Hiding the
 * bar (cancel, or hidePanel while shown) reports onDismiss once, which ends the caller's mode.
 */
public class FileSelectPanel extends LinearLayout {
    private final TextView mCountTxt;
    private final TextView mSelectAllTxt;
    private OnFileSelectListener mListener;
    /**
     * Set only by updateCount, never by a click, so the toggle flips only after the caller applies
     * the selection and reports the new counts back.
     */
    private boolean isAllSelected = false;

    public FileSelectPanel(Context context) {
        this(context, null);
    }

    public FileSelectPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.white);
        LayoutInflater.from(context).inflate(R.layout.layout_file_select_panel, this, true);
        mCountTxt = findViewById(R.id.txt_select_count);
        mSelectAllTxt = findViewById(R.id.txt_select_all);
        mSelectAllTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Asks for the opposite of the current state. With 5 of 5 selected it sends
                    // false (select none); with 3 of 5 it sends true.
                    mListener.onSelect(!isAllSelected);
                }
            }
        });
        findViewById(R.id.txt_select_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through hidePanel, so it reports onDismiss the same way a caller's
                // own hidePanel does.
                hidePanel(true);
            }
        });
    }

    public void setOnSelectListener(OnFileSelectListener listener) {
        mListener = listener;
    }

    public void updateCount(int totalCount, int selectedCount) {
        // An empty list never counts as all selected. 0 of 0 gives false and the label reads
        // "select all"; 5 of 5 or more gives true.
        isAllSelected = totalCount > 0 && selectedCount >= totalCount;
        mCountTxt.setText(getResources().getString(R.string.fmt_select_count, selectedCount, totalCount));
        mSelectAllTxt.setText(isAllSelected ? R.string.select_none : R.string.select_all);
    }

    public void showPanel(boolean isAnim) {
        // A second showPanel while visible returns early, so the slide-in animation does not
        // replay.
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        if (isAnim) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top));
        }
    }

    public void hidePanel(boolean isAnim) {
        // Hiding an already hidden panel returns here, which keeps onDismiss from firing twice.
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (isAnim) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top));
        }
        setVisibility(GONE);
        // Fires for hidePanel(false) too, so a caller that hides the bar itself also gets
        // onDismiss.
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    public interface OnFileSelectListener {
        /** @param isSelectAll true: select every file, false: none */
        void onSelect(boolean isSelectAll);

        void onDismiss();
    }
}
