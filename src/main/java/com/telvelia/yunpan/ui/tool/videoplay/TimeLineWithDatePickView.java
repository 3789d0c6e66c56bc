/*
 * Shows a horizontal row of date buttons above a TimeLineControlView and keeps the two in step.
 * Recording items, or a JSON array of date strings, become one DateItem per day plus a final
 * live-play entry, and each entry is inflated as a tagged button. Callbacks from the timeline are
 * forwarded to the outer callback and then move the highlighted button to the date of the new
 * time. Tapping a button, or selecting one in code, updates the play time and reports the date's
 * start time, or 1 for the live entry. The highlighted button, the live flag and the end of the
 * last recording are shared state that all of these paths read and update.
 */
package com.telvelia.yunpan.ui.tool.videoplay;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.TimeItem;
import com.telvelia.yunpan.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * mDateItems always ends with the live entry (startTime 0), so its last index is the live button.
 */
public class TimeLineWithDatePickView extends LinearLayout implements TimeLineControlView.TimeLineCallback {
    private static final String TAG = "TimeLinePickView";

    LayoutInflater mLayoutInflater;
    TimeLineControlView mTimeLineControlView;
    HorizontalScrollView mHorizontalScrollView;
    LinearLayout mDatePick;

    TimeLineControlView.TimeLineCallback mTimeLineCallback;
    TextView mCurrentSelectView;

    /**
     * End time of the last recording. updatePlayTime treats any later time as live play;
     * setTimeItems leaves it unchanged when given an empty list.
     */
    long mLastRecordTime;
    boolean mIsRealPlay = true;
    ArrayList<DateItem> mDateItems = new ArrayList<>();

    public TimeLineWithDatePickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onUpdateTime(long time) {
        if (mTimeLineCallback != null) {
            mTimeLineCallback.onUpdateTime(time);
        }
        // After the outer callback runs, the date bar follows the new time.
        setSeletciontTime(time);
    }

    @Override
    public void onSelectTime(long time) {
        if (mTimeLineCallback != null) {
            mTimeLineCallback.onSelectTime(time);
        }
        setSeletciontTime(time);
    }

    @Override
    public void onPlayLive() {
        if (mTimeLineCallback != null) {
            mTimeLineCallback.onPlayLive();
        }
        // Selects the live entry, which both setTimeItems and setNewTimeItems append last.
        setSeletction(mDateItems.size() -1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLayoutInflater = LayoutInflater.from(getContext());
        mTimeLineControlView = findViewById(R.id.time_line_control);
        mTimeLineControlView.setTimeLineCallback(this);

        mHorizontalScrollView = findViewById(R.id.date_pick_scroll);
        mDatePick = findViewById(R.id.date_pick);
    }

    /**
     * 刷新日期栏视图
     */
    void refreshDate() {
        mDatePick.removeAllViews();
        for (int i = 0; i < mDateItems.size(); ++i) {
            DateItem dateItem = mDateItems.get(i);
            // Each button's tag holds its DateItem, which the click handler and setSeletction read
            // back. Every button starts in the unselected style.
            View view = mLayoutInflater.inflate(R.layout.time_line_date_pick_item, null);
            TextView textView = view.findViewById(R.id.date_txt);

            textView.setBackgroundResource(R.drawable.player_button_02);
            textView.setTag(dateItem);
            textView.setText(dateItem.dateStr);
            textView.setTextColor(ColorStateList.valueOf(0xffb2b2b2));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlighting first means the setSeletction call reached through selectDate
                    // and updatePlayTime sees no change and does not report the date again.
                    setSeletctionView((TextView) v);

                    Object obj = mCurrentSelectView.getTag();
                    if (obj != null && obj instanceof DateItem) {
                        Log.d(TAG, "onClick: 选时");
                        // This passes the tapped item's own label, so the live button reports 1
                        // rather than its start time of 0.
                        selectDate(mCurrentSelectView, (DateItem) obj, dateItem.dateStr);
                    }
                }
            });
            mDatePick.addView(view);
        }

        // 刷新选中项目
        setSeletciontTime(getSelectTime());
    }

    /**
     * 选中日期回调
     *
     * @param view
     * @param dateItem
     */
    void selectDate(View view, DateItem dateItem, String dateTime) {
        // For the live entry startTime is 0, so updatePlayTime switches to live play despite the
        // false argument.
        updatePlayTime(dateItem.startTime, false);
        if (mTimeLineCallback != null) {
            if (dateTime.equals(getResources().getString(R.string.real_play))) {
                Log.d(TAG, "selectDate: 选时");
                mTimeLineCallback.onSelectTime(1);
            }
            else {
                mTimeLineCallback.onSelectTime(dateItem.startTime);
            }
        }
    }

    /**
     * 时间改变，修改日期栏的选中项
     *
     * @param time
     */
    void setSeletciontTime(long time) {
        // Live play and time 0 both map to the live button. Otherwise the first item whose label
        // equals TimeUtils.getData(time) is chosen; if none matches, the highlight stays where it
        // was.
        if (isPlayRealTime() || time == 0) {
            setSeletction(mDateItems.size() -1);
            return;
        }

        String date = TimeUtils.getData(time);
        for (int i = 0; i < mDateItems.size(); ++i) {
            if (date.equals(mDateItems.get(i).dateStr)) {
                setSeletction(i);
                return;
            }
        }
    }

    /**
     * 选中某一个日期按钮
     *
     * @param view
     */
    void setSeletctionView(TextView view) {
        // Restores the previous button's unselected background and grey text before styling the
        // new one, so at most one button looks selected.
        if (mCurrentSelectView == view) {
            return;
        }

        if (mCurrentSelectView != null) {
            mCurrentSelectView.setBackgroundResource(R.drawable.player_button_02);
            mCurrentSelectView.setTextColor(ColorStateList.valueOf(0xffb2b2b2));
        }

        mCurrentSelectView = view;
        mCurrentSelectView.setBackgroundResource(R.drawable.player_button_01);
        mCurrentSelectView.setTextColor(ColorStateList.valueOf(0xffffffff));
    }

    /**
     * 选中某一个日期按钮
     *
     * @param i
     */
    public void setSeletction(int i) {
        // An out-of-range index, such as -1 when there are no date items, does nothing.
        if (i < 0 || i >= mDatePick.getChildCount()) {
            return;
        }

        View view = mDatePick.getChildAt(i);
        TextView textView = view.findViewById(R.id.date_txt);
        boolean changed = mCurrentSelectView != textView;
        setSeletctionView(textView);

        // A selection made in code (not a tap) plays from that date. mCurrentSelectView is set
        // before this call, so when selectDate leads back here the changed check ends the cycle.
        Object obj = textView.getTag();
        if (changed && obj instanceof DateItem) {
            // The third argument is the first item's label, so the live branch in selectDate runs
            // only when that label is the live text, for example when the live entry is the only
            // item.
            selectDate(textView, (DateItem) obj, mDateItems.get(0).dateStr);
        }

        // Asks the scroll view to bring the chosen button into view.
        mHorizontalScrollView.requestChildFocus(mDatePick, textView);
    }

    public void setTimeLineCallback(TimeLineControlView.TimeLineCallback timeLineCallback) {
        this.mTimeLineCallback = timeLineCallback;
    }

    public void setTimeItems(List<TimeItem> lists) {
        if (lists.size() > 0) {
            mLastRecordTime = lists.get(lists.size() - 1).endTime;
        }
        mTimeLineControlView.setTimeItems(lists);
        // A new DateItem is added only when an item starts at or after lastTime. lastTime is the
        // following midnight plus 10 ms, so with sorted input, items at 09:00 and 15:00 on one day
        // yield a single entry that starts at 09:00.
        mDateItems.clear();


        long lastTime = 0;
        for (int i = 0; i < lists.size(); ++i) {
            TimeItem timeItem = lists.get(i);
            if (timeItem.startTime >= lastTime) {
                DateItem dateItem = new DateItem();
                dateItem.startTime = timeItem.startTime;
                dateItem.dateStr = TimeUtils.getData(timeItem.startTime);
                mDateItems.add(dateItem);


                // 计算当前天的零点时间
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeZone(TimeUtils.getTimeZone());
                calendar.setTimeInMillis(timeItem.startTime);
                // Rebuilds the calendar from only the year, month and day, which drops the time of
                // day and leaves midnight of the item's date.
                GregorianCalendar calendar1 = new GregorianCalendar(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));
                calendar1.setTimeZone(TimeUtils.getTimeZone());
                calendar.setTimeInMillis(calendar1.getTimeInMillis() + 1000 * 60 * 60 * 24 + 10);
                lastTime = calendar.getTimeInMillis();
            }
        }

        DateItem dateItem = new DateItem();
        dateItem.startTime = 0;
        dateItem.dateStr = getResources().getString(R.string.real_play);
        mDateItems.add(dateItem);

        // The live entry is added after the loop, so it exists even when the list is empty.
        refreshDate();
    }

    /**
     * Each string is parsed as yyyy-MM-dd to get its start time, and its month and day parts are
     * joined with a slash to make the label.
     */
    public void setNewTimeItems(JSONArray lists) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        mDateItems.clear();

        //解析日期字符串
        for (int i = 0; i < lists.length(); i++) {
            DateItem dateItem = new DateItem();
            try {
                String date = lists.getString(i);

                try {
                    Date parse = sdf.parse(date);
                    // If parsing fails, startTime stays 0, the same value the live entry uses.
                    dateItem.startTime = parse.getTime();
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }

                String[] date2 = lists.getString(i).split("-");
                Log.d(TAG, "setNewTimeItems: item=" + date2);
                dateItem.dateStr = date2[1] + "/" + date2[2];
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            // The item is added even when reading the array fails, in which case its label stays
            // null.
            mDateItems.add(dateItem);
        }

        DateItem dateItem = new DateItem();
        dateItem.startTime = 0;
        dateItem.dateStr = getResources().getString(R.string.real_play);
        mDateItems.add(dateItem);

        refreshDate();
    }

    public void synCurrentTime(long currentTime) {
        // A time of 0 never reaches the timeline.
        if (currentTime == 0) {
            return;
        }

        mTimeLineControlView.synCurrentTime(currentTime);
    }

    public void updatePlayTime(long time, boolean isPlayRealTime) {
        mIsRealPlay = isPlayRealTime;

        // 超出回放时
        if (time > mLastRecordTime || time == 0) {
            mIsRealPlay = true;
        }

        if (mIsRealPlay) {
            synCurrentTime(time);
        }
        mTimeLineControlView.updatePlayTime(time);

        setSeletciontTime(time);
    }

    public long getSelectTime() {
        return mTimeLineControlView.getSelectTime();
    }

    public boolean isPlayRealTime() {
        return mIsRealPlay;
    }

    public boolean getIsPress() {
        return mTimeLineControlView.getIsPress();
    }

    /**
     * startTime is in epoch milliseconds (0 for the live entry). dateStr is the button text that
     * setSeletciontTime compares against.
     */
    static class DateItem {
        long startTime;
        String dateStr;
    }
}
