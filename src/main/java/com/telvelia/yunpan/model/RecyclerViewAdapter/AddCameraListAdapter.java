/*
 * Shows cameras for adding with at most one row checked. setSelection stores a position and
 * redraws every row, and convert checks the row whose adapter position equals it; -1 means nothing
 * is selected. Checkbox clicks are registered as child clicks for the host to handle, and the
 * adapter never changes the selection itself.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.CameraBean;
import com.telvelia.yunpan.utils.CameraTypeUtil;

import java.util.List;

public class AddCameraListAdapter extends BaseQuickAdapter<CameraBean, BaseViewHolder> {
    private int selected = -1;

    public AddCameraListAdapter(Context context, @Nullable List<CameraBean> data) {
        super(R.layout.item_add_camera_list, data);
    }

    public void setSelection(int selection) {
        selected = selection;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }

    @Override
    protected void convert(BaseViewHolder holder, CameraBean item) {
        int position = holder.getAdapterPosition();
        final CheckBox cb = holder.getView(R.id.cb_select);
        holder.setText(R.id.tv_camera_name, item.getName());
        holder.setImageResource(R.id.icon_camera, CameraTypeUtil.getCameraListIcon(item.getModel()));
        holder.setText(R.id.tv_device_status, item.isOnline() ? R.string.txt_device_online : R.string.txt_device_offline);
        // The lock icon appears when the camera reports a nonzero pincode flag.
        holder.setVisible(R.id.icon_lock, item.getIsSetPincode() != 0);
        holder.addOnClickListener(R.id.cb_select);
        // Both branches set the checkbox because row views are recycled. Without the unchecked
        // branch, a reused row would keep an earlier row's tick.
        if(position == selected) {
            cb.setChecked(true);
        }
        else {
            holder.setChecked(R.id.cb_select, false);
        }
    }
}
