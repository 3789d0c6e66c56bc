// Stand-in for com.chaos.view.PinView (PinView library, served by no registry): an EditText for a
// short numeric code, drawn as one box per digit.
package com.chaos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class PinView extends EditText {
    private static final int DEFAULT_ITEM_COUNT = 4;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public PinView(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library, which takes the box count and sizes from app:itemCount and its other
     * item attributes, this stub reads none of them. The count follows android:maxLength, and the
     * boxes are fitted to the view's size.
     */
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        if (!hasLengthFilter()) {
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(DEFAULT_ITEM_COUNT)});
        }
        setCursorVisible(false);
        setBackground(null);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    private boolean hasLengthFilter() {
        for (InputFilter f : getFilters()) if (f instanceof InputFilter.LengthFilter) return true;
        return false;
    }

    /** Number of boxes: the android:maxLength of the view, else 4. */
    private int itemCount() {
        for (InputFilter f : getFilters()) {
            if (f instanceof InputFilter.LengthFilter) return ((InputFilter.LengthFilter) f).getMax();
        }
        return DEFAULT_ITEM_COUNT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = itemCount();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float gap = w / n / 5;
        float side = Math.min(h, (w - gap * (n - 1)) / n);
        float left = getPaddingLeft() + (w - side * n - gap * (n - 1)) / 2;
        float top = getPaddingTop() + (h - side) / 2;
        CharSequence text = getText();
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        boxPaint.setColor(getCurrentTextColor());
        for (int i = 0; i < n; i++) {
            float x = left + i * (side + gap);
            box.set(x, top, x + side, top + side);
            boxPaint.setAlpha(i == text.length() && isFocused() ? 255 : 120);
            canvas.drawRoundRect(box, side / 8, side / 8, boxPaint);
            if (i < text.length()) {
                float baseline = box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(text, i, i + 1, box.centerX(), baseline, textPaint);
            }
        }
    }
}
