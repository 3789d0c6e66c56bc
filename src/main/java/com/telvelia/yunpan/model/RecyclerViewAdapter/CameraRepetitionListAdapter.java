/*
 * Binds repetition dates into list rows, each showing the date text and a checkbox that mirrors
 * the item's checked flag.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.RepetitionDate;

import java.util.List;

public class CameraRepetitionListAdapter extends BaseQuickAdapter<RepetitionDate, BaseViewHolder> {


    public CameraRepetitionListAdapter(Context con, @Nullable List<RepetitionDate> data) {
        super(R.layout.item_listview_repetition, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RepetitionDate item) {
        helper.setText(R.id.repetition_date, item.getDate());
        CheckBox cb = helper.getView(R.id.repetition_date_select);
        // The box is set from the item on every bind, so the item holds the selection while views
        // are reused.
        cb.setChecked(item.isChecked());
    }

}
