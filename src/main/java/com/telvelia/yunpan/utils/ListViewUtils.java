/*
 * Caps a ListView's height at half the screen by measuring every row of its adapter.
 */
package com.telvelia.yunpan.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {

    /**
     * Sizes the list to its rows, but at most half the screen height, so a long list scrolls
     * inside a popup instead of pushing it off the screen.
     */
    public static void setListViewMaxHeight(Activity activity, ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int maxHeight = dm.heightPixels / 2;

        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each row is built afresh without a recycled view and measured with at most the
            // screen width and unbounded height, which yields its natural height.
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        if (count > 1) {
            // n rows have n - 1 dividers: rows of 100, 120 and 100 px with 2 px dividers give 324
            // px, which is then cut to the half-screen cap if larger.
            totalHeight += listView.getDividerHeight() * (count - 1);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            // A list not yet attached has no layout params; new ones take the full width.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        params.height = Math.min(totalHeight, maxHeight);
        listView.setLayoutParams(params);
    }
}
