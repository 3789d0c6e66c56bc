/*
 * Shows photo previews without names and gives each section header a check box in multi-choose
 * mode. The box is ticked when every file in that section is selected. A tap reports the header's
 * section to OnTitleCheckClickListener; this adapter does not change the selection itself.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo timeline: previews grouped by day; in multi-choose mode each day's header has a box
 * that is ticked when the whole day is selected and reports a tap to OnTitleCheckClickListener.
 */
public class OneOSStickyGridPhotoAdapter extends OneOSStickyGridAdapter {
    /**
     * May stay null; header taps are then ignored.
     */
    private OnTitleCheckClickListener mTitleCheckClickListener;

    public OneOSStickyGridPhotoAdapter(Context context, List<OneOSFile> fileList, ArrayList<OneOSFile> selectedList,
                                       OnMultiChooseClickListener listener, LoginSession loginSession) {
        super(context, fileList, selectedList, listener, loginSession);
    }

    public void setmTitleCheckClickListener(OnTitleCheckClickListener listener) {
        mTitleCheckClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_gridview_filelist_photo, parent, false);
        }
        OneOSFile file = mFileList.get(position);
        // Unlike the parent grid cell, no name text is bound; the photo layout shows only the
        // preview and the select box.
        bindIcon((ImageView) convertView.findViewById(R.id.iv_icon), file);
        bindSelect((CheckBox) convertView.findViewById(R.id.cb_select), file);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Reuses the base header, which already sets its title from mSections.
        View header = super.getHeaderView(position, convertView, parent);
        // Final so the click listener reports the section of this header, even after the view is
        // recycled for another.
        final int section = mFileList.get(position).getSection();
        CheckBox check = header.findViewById(R.id.cb_header);
        check.setVisibility(isMultiChooseModel() ? View.VISIBLE : View.GONE);
        // Scans the whole file list for each header. A section with no files keeps all true.
        // Example: three files in section 2 with two selected leave the box unticked.
        boolean all = true;
        for (OneOSFile file : mFileList) {
            if (file.getSection() == section && !mSelectedList.contains(file)) {
                all = false;
                break;
            }
        }
        // Set even when the box is hidden, so it is already correct when multi-choose mode is
        // turned on.
        check.setChecked(all);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTitleCheckClickListener != null) {
                    mTitleCheckClickListener.onClick(v, section);
                }
            }
        });
        return header;
    }

    public interface OnTitleCheckClickListener {
        /** @param checkBox the header's box, already toggled */
        void onClick(View checkBox, int section);
    }
}
