package com.telvelia.yunpan.model.oneos.transfer;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * One row of the transfer list: a header, a transfer/record row, or the backup row (t == null).
 */
public class TransferSection extends SectionEntity<TransferElement> {
    public boolean isRecordHeader = false;
    public boolean isEnableHeaderControl = false;
    public boolean isBackupRow = false;
    public String ctrlTitle;

    public TransferSection(TransferElement element, boolean isBackupRow) {
        super(element);
        this.isBackupRow = isBackupRow;
    }

    public TransferSection(boolean isRecordHeader, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super(true, header);
        this.isRecordHeader = isRecordHeader;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;
    }
}
