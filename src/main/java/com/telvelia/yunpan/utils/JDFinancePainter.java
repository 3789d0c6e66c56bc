package com.telvelia.yunpan.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.wangnan.library.painter.Painter;

/**
 * Gesture lock look: grey rings, blue rings with a light blue disk and a solid centre for the
 * nodes of the gesture, and a blue line.
 */
public class JDFinancePainter extends Painter {
    private static final int NORMAL_COLOR = Color.parseColor("#E0E0E0");
    private static final int PRESS_COLOR = Color.parseColor("#1E88E5");
    private static final int PRESS_FILL_COLOR = Color.parseColor("#331E88E5");
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void initPainer() {
        mNormalPaint.setColor(NORMAL_COLOR);
        mPressPaint.setColor(PRESS_COLOR);
        mLinePaint.setColor(PRESS_COLOR);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(PRESS_FILL_COLOR);
    }

    @Override
    public void drawPressPoint(Canvas canvas, float x, float y, float radius) {
        canvas.drawCircle(x, y, radius, mFillPaint);
        super.drawPressPoint(canvas, x, y, radius);
    }
}
