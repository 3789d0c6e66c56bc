/*
 * Row model for a sectioned list adapter. One constructor builds a header row with its type, title
 * and bulk-control flag, and the other wraps a task as an item row.
 */
package com.telvelia.yunpan.model.oneos.qbt;

import com.chad.library.adapter.base.entity.SectionEntity;

public class QbtSection extends SectionEntity<QbtTaskInfo> {

    public int headerType = 1;
    public boolean isEnableHeaderControl = false;//是否启用全部操作（暂停/开始/删除）
    public String ctrlTitle;

    public QbtSection(int headerType, boolean isHeader, String header, String ctrlTitle) {
        // This always marks the row as a header; isHeader only sets the control flag.
        super(true, header);
        this.headerType = headerType;
        this.isEnableHeaderControl = isHeader;
        this.ctrlTitle = ctrlTitle;
    }

    public QbtSection(QbtTaskInfo qbtTaskInfo) {
        super(qbtTaskInfo);
    }
}
