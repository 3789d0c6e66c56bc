package com.telvelia.yunpan.model.baidu;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * A row of the Baidu transfer list: a task, or a group header (headerType 1 active, 2 complete,
 * 3 failed) whose right-hand control text is ctrlTitle.
 */
public class DeviceBDTaskSection extends SectionEntity<DeviceBDTaskInfo> {
    public int headerType;
    public boolean isEnableHeaderControl;
    public String ctrlTitle;

    public DeviceBDTaskSection(DeviceBDTaskInfo task) {
        super(task);
    }

    public DeviceBDTaskSection(int headerType, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super(true, header);
        this.headerType = headerType;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;
    }
}
