/*
 * Models one row of a sectioned list of AriaInfo items, either a content item or a header carrying
 * flags and a control title for that header.
 */
package com.telvelia.yunpan.model.oneos.aria;

import com.chad.library.adapter.base.entity.SectionEntity;

public class AriaSection extends SectionEntity<AriaInfo> {
    /**
     * These three fields are set only by the header constructor; content items keep the defaults.
     */
    public boolean isRecordHeader = false;
    public boolean isEnableHeaderControl = false;
    public String ctrlTitle;

    public AriaSection(AriaInfo ariaInfo) {
        super(ariaInfo);
    }

    // always builds a header section
    public AriaSection(boolean isRecordHeader, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super(true, header);
        this.isRecordHeader = isRecordHeader;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;
    }
}
