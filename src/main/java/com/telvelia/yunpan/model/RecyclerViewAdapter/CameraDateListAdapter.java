/*
 * Binds a sectioned grid of hour cells with date headers, coloring each cell by its recording
 * status and by selection. Selection lives in a static map keyed by row position, filled by init
 * and shared by every instance. A separate select-all flag replaces per-row lookup with a uniform
 * highlight for status 1 hours.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.content.Context;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.DateInfo;
import com.telvelia.yunpan.model.camera.DateSection;

import java.util.HashMap;
import java.util.List;

public class CameraDateListAdapter extends BaseSectionQuickAdapter<DateSection, BaseViewHolder> {

    private Context mContext;
    /**
     * Static, so it is shared across all instances. Keys are the positions 0 to size-1 of the list
     * last passed to init.
     */
    public static HashMap<Integer, Boolean> mSelectedList = new HashMap<Integer, Boolean>();
    private boolean isSelectedAll = false;

    public CameraDateListAdapter(Context con, @Nullable List<DateSection> data) {
        super(R.layout.item_gridview_date, R.layout.item_camera_date_header, data);
        mContext = con;
    }

    /**
     * Clears the map and writes one entry per list index, all set to bool; a 5-element list yields
     * keys 0 to 4. Run it before rows bind with select-all off, since convert unboxes the
     * looked-up value directly.
     */
    public void init(List<DateSection> list, boolean bool){
        mSelectedList.clear();
        for(int i = 0; i < list.size(); i++){
            if(bool){
                mSelectedList.put(i, true);
            } else {
                mSelectedList.put(i, false);
            }
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, DateSection item) {
        DateInfo info = item.t;
        helper.setText(R.id.tv_hour, info.getHours() + ":00");

        int status = info.getStatus();
        // Status 0 hours are drawn with disabled colors. Status 1 hours get the highlight when
        // select-all is on and the normal table colors otherwise.
        if(0 == status){
            helper.setBackgroundColor(R.id.tv_hour, mContext.getResources().getColor(R.color.transparent));
            helper.setTextColor(R.id.tv_hour, mContext.getResources().getColor(R.color.txt_disable));
        }else if(1 == status){
            if(isSelectedAll){
                helper.setBackgroundColor(R.id.tv_hour, mContext.getResources().getColor(R.color.primary));
                helper.setTextColor(R.id.tv_hour, mContext.getResources().getColor(R.color.capture_color));
            }else{
                helper.setBackgroundColor(R.id.tv_hour, mContext.getResources().getColor(R.color.bg_hour_table));
                helper.setTextColor(R.id.tv_hour, mContext.getResources().getColor(R.color.primary));
            }
        }

        // With select-all off, a position marked true in the map takes the highlight colors,
        // overriding the status colors above, including those for status 0.
        if(!isSelectedAll){
             int position = helper.getLayoutPosition();
             if(null != mSelectedList && position >=0 && mSelectedList.get(position)){
                 helper.setBackgroundColor(R.id.tv_hour, mContext.getResources().getColor(R.color.primary));
                 helper.setTextColor(R.id.tv_hour, mContext.getResources().getColor(R.color.capture_color));
             }
        }
    }

    @Override
    protected void convertHead(BaseViewHolder helper, DateSection item) {
        helper.setText(R.id.header, item.header);

    }

    public boolean isSelectedAll() {
        return isSelectedAll;
    }

    /**
     * Only changes the flag; rows show the new state only after they are bound again.
     */
    public void setSelectedAll(boolean selectedALl) {
        isSelectedAll = selectedALl;
    }
}
