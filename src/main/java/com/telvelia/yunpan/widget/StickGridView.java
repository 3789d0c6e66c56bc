package com.telvelia.yunpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, when its height is not fixed by its parent (e.g. inside a ScrollView), is as tall
 * as all its rows, so every cell is laid out and the parent scrolls them.
 */
public class StickGridView extends GridView {

    public StickGridView(Context context) {
        super(context);
    }

    public StickGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
