/*
 * Fills a white horizontal bar with one equal-width button per FileManageItem that
 * FileManageItemGenerator returns for a file type and selection. It works for cloud files
 * (OneOSFile) and phone files (LocalFile) alike. Both overloads funnel into show, which stores the
 * selection so that clicks report the list from the latest update. showPanel and hidePanel only
 * change visibility, optionally sliding, and hidePanel can notify the listener of the dismissal.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.FileManageItem;
import com.telvelia.yunpan.model.FileManageItemGenerator;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileType;

import java.util.ArrayList;

/**
 * The bottom action bar of the multi-choose mode: the FileManageItemGenerator items for the
 * selection (the "more" items when asked), each reporting its action with the selected files.
 * Disabled items are dimmed and do nothing. With nothing selected the bar keeps its items.
 */
public class FileManagePanel extends LinearLayout {
    private OnFileManageListener mListener;
    /**
     * The wildcard lets one field hold either kind of selection; the listener receives it untyped
     * and must cast.
     */
    private ArrayList<?> mSelectedList;

    public FileManagePanel(Context context) {
        this(context, null);
    }

    public FileManagePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.color.white);
    }

    public void setOnOperateListener(OnFileManageListener listener) {
        mListener = listener;
    }

    public void updatePanelItems(OneOSFileType type, boolean isMore, ArrayList<OneOSFile> selectedList) {
        show(isMore ? FileManageItemGenerator.generateMore(type, selectedList)
                : FileManageItemGenerator.generate(type, selectedList), selectedList);
    }

    public void updatePanelItems(LocalFileType type, boolean isMore, ArrayList<LocalFile> selectedList) {
        show(isMore ? FileManageItemGenerator.generateMore(type, selectedList)
                : FileManageItemGenerator.generate(type, selectedList), selectedList);
    }

    private void show(ArrayList<FileManageItem> items, ArrayList<?> selectedList) {
        // Stored before the null check, so even an update with no items changes what existing
        // buttons report.
        mSelectedList = selectedList;
        // A null item list leaves the buttons from the previous update on screen, now tied to the
        // new selection.
        if (items == null) {
            return;
        }
        // Each update rebuilds every button, so old views and listeners do not accumulate.
        removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        for (final FileManageItem item : items) {
            TextView view = new TextView(getContext());
            view.setId(item.getId());
            view.setText(item.getTextId());
            view.setGravity(Gravity.CENTER);
            view.setPadding(0, padding, 0, padding);
            StateListDrawable icon = new StateListDrawable();
            // A StateListDrawable uses the first state that matches, so the pressed icon must come
            // before the empty catch-all state, which matches everything.
            icon.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(getContext(), item.getPressedIcon()));
            icon.addState(new int[]{}, ContextCompat.getDrawable(getContext(), item.getNormalIcon()));
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            view.setEnabled(!item.isDisable());
            view.setAlpha(item.isDisable() ? 0.4f : 1f);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && v.isEnabled()) {
                        // mSelectedList is read at click time rather than captured, so the list
                        // reported is the one stored by the latest update.
                        mListener.onClick(v, mSelectedList, item.getAction());
                    }
                }
            });
            // A width of 0 with weight 1 gives each item an equal share of the bar.
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void showPanel(boolean isAnim) {
        // An already visible bar returns early, so the slide-in animation is not restarted.
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        if (isAnim) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_bottom));
        }
    }

    /**
     * @param isCallback report onDismiss to the listener
     */
    public void hidePanel(boolean isAnim, boolean isCallback) {
        // An already hidden bar returns early, so onDismiss fires at most once per showing.
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (isAnim) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_bottom));
        }
        setVisibility(GONE);
        if (isCallback && mListener != null) {
            mListener.onDismiss();
        }
    }

    public interface OnFileManageListener {
        /** @param selectedList the selected OneOSFiles or LocalFiles */
        void onClick(View view, ArrayList<?> selectedList, FileManageAction action);

        void onDismiss();
    }
}
