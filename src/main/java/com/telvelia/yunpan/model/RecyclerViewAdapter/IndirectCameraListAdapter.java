/*
 * Binds indirect cameras into the same grid cell layout as the camera list, showing the name and a
 * fixed default icon with the status icon removed.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.content.Context;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.IndirectCameraInfo;

import java.util.List;

public class IndirectCameraListAdapter extends BaseQuickAdapter<IndirectCameraInfo, BaseViewHolder> {


    public IndirectCameraListAdapter(Context con, @Nullable List<IndirectCameraInfo> data) {
        super(R.layout.item_gridview_camera, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, IndirectCameraInfo item) {
        helper.setText(R.id.camera_name, item.getName());
        String model = item.getModel();
        // GONE rather than INVISIBLE, so the hidden status icon takes no space in the cell.
        helper.setGone(R.id.camera_status, false);
        helper.setImageResource(R.id.camera_icon, R.drawable.camera_default);
    }
}
