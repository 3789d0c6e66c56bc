/*
 * Hides and shows the soft keyboard through the input method service, directly or after a delay.
 */
package com.telvelia.yunpan.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtils {

    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity, activity.getCurrentFocus());
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // With no view and nothing focused, the decor view's window token is used, so the keyboard
        // is still hidden.
        View target = view != null ? view : activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || view == null) {
            return;
        }
        // The view is made focusable and given focus first, because showSoftInput acts on the view
        // that has focus.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the keyboard after delayMs, once the view has been laid out.
     */
    public static void showKeyboard(final Activity activity, final View view, int delayMs) {
        if (view == null) {
            return;
        }
        // Posted on the view's queue, so it runs after delayMs once layout has settled; by then a
        // finishing activity is skipped.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    showKeyboard(activity, view);
                }
            }
        }, delayMs);
    }
}
