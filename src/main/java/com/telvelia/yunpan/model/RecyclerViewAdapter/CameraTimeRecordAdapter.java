/*
 * Binds recording schedules into list rows. Each row shows a time range or all-day text, the days
 * it repeats, and an on/off switch whose clicks go to the adapter's item-child click listener. Day
 * names come from a string array loaded at construction.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.content.Context;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.CameraInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraTimeRecordAdapter extends BaseQuickAdapter<CameraInfo, BaseViewHolder> {

    private Context mContext;
    /**
     * Static, so each new instance reassigns it. Index i names the day for bit i of the type
     * parameter.
     */
    private static String[] WEEKDAY;

    public CameraTimeRecordAdapter(Context con, @Nullable List<CameraInfo> data) {
        super(R.layout.item_listview_timerecord, data);
        mContext = con;
        WEEKDAY = mContext.getResources().getStringArray(R.array.arrayWeek);
    }

    @Override
    protected void convert(BaseViewHolder helper, CameraInfo item) {
        // A negative start time marks an all-day schedule; otherwise start and end are minutes of
        // the day.
        if(item.getStartTime() < 0){
            helper.setText(R.id.time_bucket, mContext.getResources().getString(R.string.camera_recording_all_day));
        }else{
            String time = formatMinute(item.getStartTime()) + "-" + formatMinute(item.getEndTime());
            helper.setText(R.id.time_bucket, time);
        }
        // Type 0 reads as every day, type 3 as Monday to Friday, and any other type lists the days
        // from the bitmask.
        if(0 == item.getType()){
            helper.setText(R.id.record_days, mContext.getResources().getString(R.string.camera_recording_every_day));
        }else if(3 != item.getType()){
            ArrayList<String> weekDays = new ArrayList<String>();
            int typeparam = item.getTypeParam();
            for(int i=0; i<WEEKDAY.length; i++){
                // Bit i selects WEEKDAY[i], so typeParam 5 (binary 101) picks entries 0 and 2.
                // Bits beyond the array length are not read.
                int temp = typeparam >> i;
                temp = temp & 0x1;
                if(1 == temp){
                    weekDays.add(WEEKDAY[i]);
                }
            }
            String days = "";
            // Each name is followed by a space, so the text ends with one; with no bits set the
            // text is empty.
            for(int i=0; i < weekDays.size(); i++){
                days += weekDays.get(i) + " ";
            }
            helper.setText(R.id.record_days, days);
        }else{
            helper.setText(R.id.record_days, mContext.getResources().getString(R.string.camera_recording_mon_to_fri));
        }

        if(1 == item.getTimeSwitch()){
            helper.setChecked(R.id.btn_switch, true);
        }else{
            helper.setChecked(R.id.btn_switch, false);
        }
        helper.setVisible(R.id.btn_switch, true);
        helper.addOnClickListener(R.id.btn_switch);
    }

    /**
     * Turns minutes since midnight into HH:MM; 570 gives h 9 and m 30, shown as 09:30.
     */
    private String formatMinute(int minute){
        int h = minute/60;
        int m = minute%60;
        return String.format("%02d:%02d", h, m);
    }
}
