/*
 * Groups NAS grid cells under sticky headers. The header id and header view come from the base
 * adapter, using OneOSFile.getSection and the titles given to updateSections.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;

import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.widget.sticky.gridview.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * NAS file cells grouped under the titles of updateSections (by OneOSFile.getSection()).
 */
public class OneOSStickyGridAdapter extends OneOSFileGridAdapter implements StickyGridHeadersSimpleAdapter {

    public OneOSStickyGridAdapter(Context context, List<OneOSFile> fileList, ArrayList<OneOSFile> selectedList,
                                  OnMultiChooseClickListener listener, LoginSession loginSession) {
        super(context, fileList, selectedList, listener, loginSession);
    }
}
