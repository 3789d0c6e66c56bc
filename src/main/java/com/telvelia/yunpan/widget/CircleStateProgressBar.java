/*
 * Draws everything in onDraw from two fields, the progress and the state, so the setters only
 * store a value and call invalidate. Each setter compares before invalidating, so repeating a
 * value causes no redraw. The ring and the middle glyph share one Paint, whose style and colour
 * are set again on every draw. The glyph is sized from the ring's radius, so it scales with the
 * view.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telvelia.yunpan.R;

/**
 * A ring that fills clockwise with the progress (0..100) and shows the task's state in its middle:
 * running (START) a pause sign, paused (PAUSE) a play sign, waiting (WAIT) three dots, failed
 * (FAILED) an exclamation mark on a red ring.
 */
public class CircleStateProgressBar extends View {

    public enum ProgressState {
        START, WAIT, PAUSE, FAILED
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final Path mPath = new Path();
    private final int mTrackColor;
    private final int mProgressColor;
    private int mProgress;
    private ProgressState mState = ProgressState.START;

    public CircleStateProgressBar(Context context) {
        this(context, null);
    }

    public CircleStateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackColor = getResources().getColor(R.color.line_gray);
        mProgressColor = getResources().getColor(R.color.primary);
    }

    /** Progress in percent; values outside 0..100 are clamped. */
    public void setProgress(int progress) {
        // Clamped before the comparison: 120 is stored as 100 and -5 as 0.
        progress = Math.max(0, Math.min(100, progress));
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
        }
    }

    /** The state shown in the middle; null shows the ring alone. */
    public void setState(ProgressState state) {
        if (state != mState) {
            mState = state;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The side of the largest square that fits inside the padding; a view with no room draws
        // nothing.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        // The stroke is a twelfth of the size but at least 2 px; a 48 px square gets a 4 px
        // stroke.
        float stroke = Math.max(2, size / 12);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The radius is pulled in by half the stroke so the stroke's outer edge meets the square
        // instead of being clipped. With 48 px and a 4 px stroke, r is 22.
        float r = size / 2 - stroke / 2;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        int color = mState == ProgressState.FAILED ? Color.RED : mProgressColor;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(mTrackColor);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(color);
        // Starts at -90 degrees (twelve o'clock) and sweeps clockwise over the grey full circle
        // drawn just before; progress 25 gives a 90-degree arc.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);

        // A null state stops here because switch on a null enum would throw.
        if (mState == null) return;
        // Every shape below is measured in this unit, a third of the radius, around the centre
        // (cx, cy).
        float u = r / 3;
        mPaint.setStyle(Paint.Style.FILL);
        switch (mState) {
            case START:
                // Two bars, each 2u/3 wide, with a gap of 2u/3 between them.
                canvas.drawRect(cx - u, cy - u, cx - u / 3, cy + u, mPaint);
                canvas.drawRect(cx + u / 3, cy - u, cx + u, cy + u, mPaint);
                break;
            case PAUSE:
                mPath.reset();
                // A triangle with its point at the right, shifted left of centre by 0.7u at its
                // base.
                mPath.moveTo(cx - u * 0.7f, cy - u);
                mPath.lineTo(cx + u, cy);
                mPath.lineTo(cx - u * 0.7f, cy + u);
                mPath.close();
                canvas.drawPath(mPath, mPaint);
                break;
            case WAIT:
                for (int i = -1; i <= 1; i++) canvas.drawCircle(cx + i * u * 0.8f, cy, u / 4, mPaint);
                break;
            case FAILED:
                canvas.drawRect(cx - u / 5, cy - u, cx + u / 5, cy + u / 3, mPaint);
                canvas.drawCircle(cx, cy + u * 0.75f, u / 5, mPaint);
                break;
        }
    }
}
