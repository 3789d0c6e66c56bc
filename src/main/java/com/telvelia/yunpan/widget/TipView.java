/*
 * Shows short positive or negative tip popups centred over a given view, one at a time, through a
 * single shared instance. Every show overload ends in the five-argument version, which first
 * dismisses any tip still visible, inflates a fresh full-screen popup with an icon and optional
 * text, and schedules it to close itself after DEFAULT_TIME milliseconds. mTipPop holds the
 * current popup and is cleared by the timer only if no newer tip has replaced it. isShown reports
 * whether that current popup is on screen.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.utils.EmptyUtils;

public class TipView {
    /**
     * Auto-hide delay in milliseconds.
     */
    private static final int DEFAULT_TIME = 1200;
    private PopupWindow mTipPop;
    private static TipView INSTANCE = new TipView();

    private TipView() {
    }

    public static TipView getInstance() {
        return INSTANCE;
    }

    public void show(Context context, View root, int resourceID, boolean ok) {
        show(context, root, context.getResources().getString(resourceID), ok, null);
    }

    public void show(Context context, View root, String string, boolean ok) {
        show(context, root, string, ok, null);
    }

    public void show(Context context, View root, int resourceID, boolean ok,
            PopupWindow.OnDismissListener dismissListener) {
        show(context, root, context.getResources().getString(resourceID), ok, dismissListener);
    }

    public void show(Context context, View root, String string, boolean ok,
            PopupWindow.OnDismissListener dismissListener) {
        if (context == null) {
            return;
        }

        dismiss();

        View view = LayoutInflater.from(context).inflate(R.layout.layout_pop_tip, null);
        mTipPop = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // An empty bitmap drawable gives the popup a background that draws nothing, so only the
        // inflated layout is visible.
        mTipPop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        // The text view is filled in and made visible only for non-empty text; otherwise it keeps
        // whatever visibility the layout gives it.
        if (!EmptyUtils.isEmpty(string)) {
            TextView tipView = view.findViewById(R.id.txt_tip);
            tipView.setText(string);
            tipView.setVisibility(View.VISIBLE);
        }

        ((ImageView) view.findViewById(R.id.iv_tip))
                .setImageResource(ok ? R.drawable.ic_tip_positive : R.drawable.ic_tip_negtive);

        mTipPop.setAnimationStyle(R.style.AnimAlphaEnterAndExit);
        mTipPop.setOnDismissListener(dismissListener);

        mTipPop.showAtLocation(root, Gravity.CENTER, 0, 0);

        // Hide the tip automatically after a short delay
        final PopupWindow tipPop = mTipPop;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (tipPop.isShowing()) {
                    tipPop.dismiss();
                }
                // Clearing mTipPop only when it still points to this popup keeps isShown accurate
                // after a newer tip has replaced it.
                if (mTipPop == tipPop) {
                    mTipPop = null;
                }
            }
        }, DEFAULT_TIME);
    }

    private void dismiss() {
        if (mTipPop != null && mTipPop.isShowing()) {
            mTipPop.dismiss();
        }
    }

    public boolean isShown() {
        if (mTipPop != null && mTipPop.isShowing()) {
            return true;
        }
        return false;
    }
}
