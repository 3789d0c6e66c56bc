/*
 * Draws a list of Pickers as a vertical wheel of five visible rows, with the selected row between
 * two lines at the centre and rows further off drawn smaller. Touch changes mOffset, the drag
 * distance from the centre; each half row of drag moves mSelected by one and takes a row height
 * off the offset, so the two together give the wheel's position. Releasing the finger resets the
 * offset and reports the centre row.
 */
package com.telvelia.yunpan.widget.timepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.telvelia.yunpan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of Pickers: the centre row is the selected one. Dragging turns the wheel by
 * whole rows; on release it settles on the centre row and reports it.
 */
public class WheelPicker extends View {
    private static final int VISIBLE = 5;
    private List<Pickers> mData = new ArrayList<>();
    private int mSelected;
    private float mOffset, mLastY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTextSize;
    private OnItemSelectedListener mListener;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(ArrayList<Pickers> data) {
        mData = data;
        // Keeps the selection inside the new list; for an empty list min gives -1 and max lifts it
        // to 0.
        mSelected = Math.max(0, Math.min(mSelected, data.size() - 1));
        invalidate();
    }

    /** Turns the wheel to that row without reporting it. */
    public void setSelectedItemPosition(int position) {
        mSelected = Math.max(0, Math.min(position, mData.size() - 1));
        mOffset = 0;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    private float itemHeight() {
        // Before layout the height is 0, so twice the text size is used as the row height.
        return getHeight() > 0 ? getHeight() / (float) VISIBLE : mTextSize * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = itemHeight(), centre = getHeight() / 2f;
        mPaint.setColor(getResources().getColor(R.color.line_gray));
        canvas.drawLine(0, centre - h / 2, getWidth(), centre - h / 2, mPaint);
        canvas.drawLine(0, centre + h / 2, getWidth(), centre + h / 2, mPaint);
        // Draws one row beyond the visible ones on each side, so rows slide in while dragging;
        // with mSelected 10 that is rows 7 to 13, clipped to the list.
        for (int i = Math.max(0, mSelected - VISIBLE / 2 - 1); i <= Math.min(mData.size() - 1, mSelected + VISIBLE / 2 + 1); i++) {
            float y = centre + (i - mSelected) * h + mOffset;
            // Text shrinks with distance from the centre: with h 40, a row 80 px away gives 1 -
            // 80/100 = 0.2, raised to the floor of 0.4.
            float scale = Math.max(0.4f, 1 - Math.abs(y - centre) / (h * VISIBLE / 2f));
            mPaint.setTextSize(mTextSize * scale);
            mPaint.setColor(getResources().getColor(i == mSelected ? R.color.primary : R.color.txt_disable));
            // Subtracting half of descent plus ascent centres the glyphs vertically on y.
            canvas.drawText(mData.get(i).getShowContent(), getWidth() / 2f, y - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData.isEmpty()) return false;
        float h = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                // Keeps a scrolling parent from taking the drag away.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // With h 40 and a drag of +50, one pass moves to the previous row and leaves an
                // offset of 10; neither loop goes past the ends of the list.
                while (mOffset > h / 2 && mSelected > 0) {
                    mSelected--;
                    mOffset -= h;
                }
                while (mOffset < -h / 2 && mSelected < mData.size() - 1) {
                    mSelected++;
                    mOffset += h;
                }
                // At the ends of the list the offset is clamped to half a row, so the wheel cannot
                // be pulled further.
                mOffset = Math.max(-h / 2, Math.min(h / 2, mOffset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0;
                invalidate();
                // A cancel also reports the current row, just as a release does.
                if (mListener != null) mListener.onItemSelected(this, mData.get(mSelected), mSelected);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Pickers data, int position);
    }
}
