/*
 * Same header and item row model, for torrent file entries. The header constructor sets the type
 * and control flag but leaves ctrlTitle null.
 */
package com.telvelia.yunpan.model.oneos.qbt;

import com.chad.library.adapter.base.entity.SectionEntity;

public class TorrentSection extends SectionEntity<TorrentFile> {

    public int headerType = 1;
    public boolean isEnableHeaderControl = false;//是否启用全部操作（暂停/开始/删除）
    public String ctrlTitle;


    public TorrentSection(int headerType, boolean isHeader, String header) {
        super(true, header);
        this.headerType = headerType;
        this.isEnableHeaderControl = isHeader;
    }

    public TorrentSection(TorrentFile torrentFile) {
        // Item rows keep headerType 1 and bulk control disabled.
        super(torrentFile);
    }
}
