/*
 * Draws a scrolling time ruler centred on mPlayTime at a fixed 4 dp per minute and turns
 * horizontal drags into play-time changes. Callers push the live time with synCurrentTime and
 * playback progress with updatePlayTime; both only set fields and invalidate, and onDraw maps each
 * time to a pixel through x(). Touch moves mPlayTime directly, clamps it to the live time and
 * reports it through TimeLineCallback. While pressed, mIsPress makes updatePlayTime a no-op, so
 * playback cannot pull the ruler out from under the finger.
 */
package com.telvelia.yunpan.ui.tool.videoplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.TimeItem;
import com.telvelia.yunpan.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A horizontal time ruler: the recorded ranges on it, the play time under the centre line, the
 * live time as its right end. Dragging moves the play time (onUpdateTime while dragging,
 * onSelectTime on release, onPlayLive when released at the live end); while pressed the ruler
 * ignores updatePlayTime.
 */
public class TimeLineControlView extends View {
    private static final long MINUTE = 60000L, TICK = 10 * MINUTE, HOUR = 60 * MINUTE;
    /**
     * Pixels per millisecond, from 4 dp per minute. Example: at density 2 this is 8 px per 60000
     * ms, so one pixel spans 7500 ms.
     */
    private final float mPxPerMs;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Formats with the time zone set from TimeUtils in the constructor.
     */
    private final SimpleDateFormat mHourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private List<TimeItem> mTimeItems = new ArrayList<>();
    /**
     * mCurrentTime is the live time (0 until first synced); mPlayTime is the time under the centre
     * line.
     */
    private long mCurrentTime, mPlayTime;
    /**
     * mMoved tells a drag from a plain tap, and a plain tap reports nothing.
     */
    private boolean mIsPress, mMoved;
    private float mLastX;
    private TimeLineCallback mTimeLineCallback;

    public TimeLineControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPxPerMs = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()) / MINUTE;
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mHourFormat.setTimeZone(TimeUtils.getTimeZone());
    }

    public void setTimeLineCallback(TimeLineCallback callback) {
        mTimeLineCallback = callback;
    }

    public void setTimeItems(List<TimeItem> items) {
        // Copied, so later changes to the caller's list do not reach onDraw.
        mTimeItems = new ArrayList<>(items);
        invalidate();
    }

    /** The live time, the right end of the ruler. */
    public void synCurrentTime(long currentTime) {
        mCurrentTime = currentTime;
        // The play time starts at live and is pulled back to live whenever it is unset or ahead of
        // it.
        if (mPlayTime == 0 || mPlayTime > currentTime) mPlayTime = currentTime;
        invalidate();
    }

    /** Moves the ruler to time (0 = the live time), unless the user is dragging it. */
    public void updatePlayTime(long time) {
        if (mIsPress) return;
        // 0 jumps to the current live time.
        mPlayTime = time == 0 ? mCurrentTime : time;
        invalidate();
    }

    public long getSelectTime() {
        // Reflects drags as they happen, since onTouchEvent writes mPlayTime directly.
        return mPlayTime;
    }

    public boolean getIsPress() {
        return mIsPress;
    }

    private float x(long time) {
        // The centre of the view is mPlayTime. Example: at 8/60000 px per ms, a time one minute
        // later sits 8 px right of centre.
        return getWidth() / 2f + (time - mPlayTime) * mPxPerMs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // Times at the two edges. Example: a 1080 px width at 8/60000 px per ms gives 540 px per
        // side, about 4,050,000 ms, so roughly 67.5 minutes either way.
        long left = mPlayTime - (long) (w / 2f / mPxPerMs), right = mPlayTime + (long) (w / 2f / mPxPerMs);
        // Paints the part of the ruler right of the live time in the page colour, only when the
        // live time is on screen.
        if (mCurrentTime > 0 && mCurrentTime < right) {
            mPaint.setColor(getResources().getColor(R.color.bg_page));
            canvas.drawRect(x(mCurrentTime), 0, w, h, mPaint);
        }
        for (TimeItem item : mTimeItems) {
            // Ranges wholly off screen are skipped, and each drawn range is at least 2 px wide so
            // very short ones stay visible.
            if (item.endTime < left || item.startTime > right) continue;
            mPaint.setColor(item.color != 0 ? item.color : getResources().getColor(R.color.bg_hour_table));
            canvas.drawRect(x(item.startTime), h * 0.35f, Math.max(x(item.endTime), x(item.startTime) + 2), h * 0.75f, mPaint);
        }
        mPaint.setColor(getResources().getColor(R.color.txt_file_gray));
        // Starts at left rounded down to a multiple of TICK since the epoch. Example: left
        // 1,234,567 ms gives a first tick at 1,200,000, just off the left edge.
        for (long t = left / TICK * TICK; t <= right; t += TICK) {
            // Hour ticks are the ones whose formatted time ends in ":00"; they get a longer line
            // and a label.
            boolean hour = mHourFormat.format(t).endsWith(":00");
            canvas.drawLine(x(t), h * 0.75f, x(t), h * (hour ? 0.55f : 0.65f), mPaint);
            if (hour) canvas.drawText(mHourFormat.format(t), x(t), h * 0.95f, mPaint);
        }
        mPaint.setColor(getResources().getColor(R.color.primary));
        // The centre line and play-time label are drawn last so they sit over the ranges and
        // ticks.
        canvas.drawLine(w / 2f, h * 0.25f, w / 2f, h * 0.8f, mPaint);
        canvas.drawText(TimeUtils.getHourTime(mPlayTime), w / 2f, h * 0.2f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsPress = true;
                mMoved = false;
                mLastX = event.getX();
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mLastX;
                mLastX = event.getX();
                // A zero move changes nothing and does not count as a drag.
                if (dx == 0) return true;
                mMoved = true;
                // Moving the finger right goes to earlier times. Example: dx = 8 px at 8/60000 px
                // per ms subtracts 60000 ms, one minute back; the cast truncates any fraction.
                mPlayTime -= (long) (dx / mPxPerMs);
                // No dragging past live; while mCurrentTime is 0 there is no upper bound.
                if (mCurrentTime > 0 && mPlayTime > mCurrentTime) mPlayTime = mCurrentTime;
                invalidate();
                if (mTimeLineCallback != null) mTimeLineCallback.onUpdateTime(mPlayTime);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsPress = false;
                // Only an UP after a real drag reports anything; a cancel or a tap just clears
                // mIsPress.
                if (mMoved && event.getActionMasked() == MotionEvent.ACTION_UP && mTimeLineCallback != null) {
                    // The clamp above keeps mPlayTime from passing the live time, so reaching it
                    // here means the ruler was released at live and playback goes live instead of
                    // seeking.
                    if (mCurrentTime > 0 && mPlayTime >= mCurrentTime) {
                        mTimeLineCallback.onPlayLive();
                    } else {
                        mTimeLineCallback.onSelectTime(mPlayTime);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface TimeLineCallback {
        /** The play time while the user drags the ruler. */
        void onUpdateTime(long time);

        /** A time chosen on the ruler (the date strip also reports 1 = pick a date). */
        void onSelectTime(long time);

        /** The ruler was released at the live time. */
        void onPlayLive();
    }
}
