/*
 * Shows NAS files as grid cells, each with a name, an icon or preview from bindIcon, and a select
 * box from bindSelect. Selection state and multi-choose mode live in the base adapter, so the cell
 * only reflects them.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.ArrayList;
import java.util.List;

/**
 * NAS files as grid cells (item_gridview_filelist): preview or type icon and name.
 */
public class OneOSFileGridAdapter extends OneOSFileBaseAdapter {

    /**
     * Passes a null listener. Grid cells have no select button that would report to one.
     */
    public OneOSFileGridAdapter(Context context, List<OneOSFile> fileList, ArrayList<OneOSFile> selectedList,
                                LoginSession loginSession) {
        super(context, fileList, selectedList, null, loginSession);
    }

    /**
     * Protected so subclasses can pass an OnMultiChooseClickListener through to the base.
     */
    protected OneOSFileGridAdapter(Context context, List<OneOSFile> fileList, ArrayList<OneOSFile> selectedList,
                                   OnMultiChooseClickListener listener, LoginSession loginSession) {
        super(context, fileList, selectedList, listener, loginSession);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_gridview_filelist, parent, false);
        }
        OneOSFile file = mFileList.get(position);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(file.getName());
        // The layout must contain iv_icon and cb_select. A missing view would make these casts or
        // binds fail.
        bindIcon((ImageView) convertView.findViewById(R.id.iv_icon), file);
        bindSelect((CheckBox) convertView.findViewById(R.id.cb_select), file);
        return convertView;
    }
}
