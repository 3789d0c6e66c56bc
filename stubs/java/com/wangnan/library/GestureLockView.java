// Stand-in for com.wangnan.library.GestureLockView (gesture lock library, served by no registry): a
// 3x3 grid of nodes joined by a finger stroke; the gesture is reported as the string of the digits
// (0-8, row by row) of the nodes in the order they were touched.
package com.wangnan.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.wangnan.library.listener.OnGestureLockListener;
import com.wangnan.library.painter.Painter;

import java.util.ArrayList;
import java.util.List;

public class GestureLockView extends View {
    private final List<Integer> selected = new ArrayList<>();
    private OnGestureLockListener listener;
    private Painter painter = new Painter() {
    };
    private int lineThickness = 4;
    private boolean lineTop;
    private float radiusRatio = 1f;
    private float touchX, touchY;
    private boolean touching;

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureLockListener(OnGestureLockListener listener) {
        this.listener = listener;
    }

    public void setLineThickness(int px) {
        lineThickness = px;
        invalidate();
    }

    public void setPainter(Painter painter) {
        this.painter = painter;
        invalidate();
    }

    /** true: the line is drawn over the nodes; false: under them. */
    public void setLineTop(boolean lineTop) {
        this.lineTop = lineTop;
        invalidate();
    }

    /** Node radius as a fraction of a third of a cell's side (1 = nodes fill 2/3 of their cells). */
    public void setRadiusRatio(float ratio) {
        radiusRatio = ratio;
        invalidate();
    }

    /** Forgets the drawn gesture. */
    public void clearView() {
        selected.clear();
        touching = false;
        invalidate();
    }

    private float cell() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float cx(int node) {
        float side = cell() * 3;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2;
        return left + (node % 3 + 0.5f) * cell();
    }

    private float cy(int node) {
        float side = cell() * 3;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2;
        return top + (node / 3 + 0.5f) * cell();
    }

    private float radius() {
        return cell() / 3 * radiusRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : resolveSize(w, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!lineTop) drawLine(canvas);
        for (int node = 0; node < 9; node++) {
            if (selected.contains(node)) {
                painter.drawPressPoint(canvas, cx(node), cy(node), radius());
            } else {
                painter.drawNormalPoint(canvas, cx(node), cy(node), radius());
            }
        }
        if (lineTop) drawLine(canvas);
    }

    private void drawLine(Canvas canvas) {
        if (selected.isEmpty()) return;
        Path path = new Path();
        path.moveTo(cx(selected.get(0)), cy(selected.get(0)));
        for (int i = 1; i < selected.size(); i++) path.lineTo(cx(selected.get(i)), cy(selected.get(i)));
        if (touching) path.lineTo(touchX, touchY);
        Paint paint = painter.getLinePaint();
        paint.setStrokeWidth(lineThickness);
        canvas.drawPath(path, paint);
    }

    private int hit(float x, float y) {
        float r = radius();
        for (int node = 0; node < 9; node++) {
            float dx = x - cx(node), dy = y - cy(node);
            if (dx * dx + dy * dy <= r * r) return node;
        }
        return -1;
    }

    private String gesture() {
        StringBuilder sb = new StringBuilder();
        for (int node : selected) sb.append(node);
        return sb.toString();
    }

    /** Adds {@code node}, and first the node it jumps over on the way from the last one. */
    private void select(int node) {
        if (node < 0 || selected.contains(node)) return;
        if (!selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            int r1 = last / 3, c1 = last % 3, r2 = node / 3, c2 = node % 3;
            if ((r1 + r2) % 2 == 0 && (c1 + c2) % 2 == 0) {
                int middle = (r1 + r2) / 2 * 3 + (c1 + c2) / 2;
                if (!selected.contains(middle)) {
                    selected.add(middle);
                    if (listener != null) listener.onProgress(gesture());
                }
            }
        }
        selected.add(node);
        if (listener != null) listener.onProgress(gesture());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected.clear();
                touching = true;
                if (listener != null) listener.onStarted();
                select(hit(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) select(hit(touchX, touchY));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!touching) break;
                touching = false;
                invalidate();
                if (listener != null) listener.onComplete(gesture());
                return true;
        }
        invalidate();
        return true;
    }
}
