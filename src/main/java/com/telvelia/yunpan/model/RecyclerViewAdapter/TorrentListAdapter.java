/*
 * Lists torrent files under section headers. Each row shows the name, size and time as TorrentFile
 * supplies them, with a fixed torrent icon. Whole-row taps go through the child-click listener on
 * the row layout, and headers expose a clickable right-hand title only when the section enables
 * it.
 */
package com.telvelia.yunpan.model.RecyclerViewAdapter;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.qbt.TorrentFile;
import com.telvelia.yunpan.model.oneos.qbt.TorrentSection;
import com.telvelia.yunpan.ui.BaseActivity;

import java.util.List;

/**
 * 展示种子文件的列表
 *
 */
public class TorrentListAdapter extends BaseSectionQuickAdapter<TorrentSection, BaseViewHolder> {

    private static final String TAG = "TorrentListAdapter";

    private BaseActivity context;

    public TorrentListAdapter(BaseActivity context, List<TorrentSection> data) {

        super(R.layout.item_listview_bt_view, R.layout.layout_transfer_header, data);

        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, TorrentSection item) {


        // Header sections are bound by convertHead, so rows reaching convert carry their
        // TorrentFile in t.
        TorrentFile torrentFile = item.t;

        helper.setText(R.id.file_name, torrentFile.getFileName());
        helper.setText(R.id.txt_size, torrentFile.getSize());
        helper.setText(R.id.txt_time, torrentFile.getTime());
        helper.setImageResource(R.id.file_icon, R.drawable.file_icon_bt);


        // Registering the row container routes taps to the adapter's child-click callback with the
        // layout_list view id.
        helper.addOnClickListener(R.id.layout_list);        //整个item点击..
    }

    @Override
    protected void convertHead(BaseViewHolder helper, TorrentSection item) {

        helper.setText(R.id.tv_header_left, item.header);
        if (item.isEnableHeaderControl) {
            helper.setText(R.id.tv_header_right, item.ctrlTitle);
            helper.addOnClickListener(R.id.tv_header_right);
        } else {
            // The empty text resets recycled header holders that showed a control title before.
            helper.setText(R.id.tv_header_right, "");
        }
    }




}
