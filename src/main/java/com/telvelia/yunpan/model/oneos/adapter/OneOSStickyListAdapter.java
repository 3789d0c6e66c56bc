/*
 * Groups NAS list rows under sticky headers. The header id and header view come from the base
 * adapter, using OneOSFile.getSection and the titles given to updateSections.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;

import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.widget.sticky.listview.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * NAS file rows grouped under the titles of updateSections (by OneOSFile.getSection()).
 */
public class OneOSStickyListAdapter extends OneOSFileListAdapter implements StickyListHeadersAdapter {

    public OneOSStickyListAdapter(Context context, List<OneOSFile> fileList, ArrayList<OneOSFile> selectedList,
                                  OnMultiChooseClickListener listener, LoginSession loginSession) {
        super(context, fileList, selectedList, listener, loginSession);
    }
}
