/*
 * Binds cameras into grid cells with the camera name, a model-based icon and a status icon, both
 * icons looked up through CameraTypeUtil. Status 2 or 3 grays out the name.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import android.content.Context;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.utils.CameraTypeUtil;

import java.util.List;

public class CameraListAdapter extends BaseQuickAdapter<CameraInfo, BaseViewHolder> {

    private Context mContext;

    public CameraListAdapter(Context con, @Nullable List<CameraInfo> data) {
        super(R.layout.item_gridview_camera, data);
        mContext = con;
    }

    @Override
    protected void convert(BaseViewHolder helper, CameraInfo item) {
        helper.setText(R.id.camera_name, item.getName());
        String model = item.getModel();
        int status = item.getStatus();
        helper.setVisible(R.id.camera_status, true);
        helper.setImageResource(R.id.camera_icon, CameraTypeUtil.getCameraGridIcon(model));
        // The raw status code goes straight to CameraTypeUtil, which chooses the icon.
        helper.setImageResource(R.id.camera_status, CameraTypeUtil.getCameraStatusIcon(status));

        // Both branches set a color, so a reused cell never keeps the gray from a previous camera.
        if(2 == status || 3 == status){
            helper.setTextColor(R.id.camera_name, mContext.getResources().getColor(R.color.gray_disabled));
        }else{
            helper.setTextColor(R.id.camera_name, mContext.getResources().getColor(R.color.tab_text));
        }

    }
}
