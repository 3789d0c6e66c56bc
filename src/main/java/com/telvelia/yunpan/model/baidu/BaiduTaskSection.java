package com.telvelia.yunpan.model.baidu;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * A row of the Baidu transfer list: a task, or a group header (headerType 1 active, 2 complete,
 * 3 failed) whose right-hand control text is ctrlTitle.
 */
public class BaiduTaskSection extends SectionEntity<BaiduTaskInfo> {
    public int headerType;
    public boolean isEnableHeaderControl;
    public String ctrlTitle;

    public BaiduTaskSection(BaiduTaskInfo task) {
        super(task);
    }

    public BaiduTaskSection(int headerType, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super(true, header);
        this.headerType = headerType;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;
    }
}
