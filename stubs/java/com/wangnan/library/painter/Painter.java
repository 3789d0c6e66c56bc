// Stand-in base type for gesture painters of com.wangnan.library (gesture lock library, served by no
// registry); the app's JDFinancePainter extends it, e.g. to set the paints' colours.
package com.wangnan.library.painter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Draws the nodes of a GestureLockView; the view draws the line with {@link #getLinePaint()}. */
public abstract class Painter {
    protected final Paint mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mPressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected Painter() {
        mNormalPaint.setStyle(Paint.Style.STROKE);
        mNormalPaint.setStrokeWidth(3);
        mNormalPaint.setColor(Color.LTGRAY);
        mPressPaint.setStyle(Paint.Style.STROKE);
        mPressPaint.setStrokeWidth(3);
        mPressPaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setColor(Color.BLUE);
    }

    /** A node not (yet) part of the gesture: a ring. */
    public void drawNormalPoint(Canvas canvas, float x, float y, float radius) {
        canvas.drawCircle(x, y, radius, mNormalPaint);
    }

    /** A node of the gesture: a ring with a filled centre. */
    public void drawPressPoint(Canvas canvas, float x, float y, float radius) {
        canvas.drawCircle(x, y, radius, mPressPaint);
        Paint.Style style = mPressPaint.getStyle();
        mPressPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius / 3, mPressPaint);
        mPressPaint.setStyle(style);
    }

    public Paint getLinePaint() {
        return mLinePaint;
    }
}
