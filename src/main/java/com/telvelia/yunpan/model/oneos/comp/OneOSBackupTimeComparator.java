/*
 * Sorts contacts backup records by creation time, largest value first, so a sorted list starts
 * with the most recent backup.
 */
package com.telvelia.yunpan.model.oneos.comp;

import com.telvelia.yunpan.model.oneos.backup.info.contact.CommonContacts.BackupRecordsItem;

import java.util.Comparator;

/**
 * Contacts backup records, newest first.
 */
public class OneOSBackupTimeComparator implements Comparator<BackupRecordsItem> {
    @Override
    public int compare(BackupRecordsItem r1, BackupRecordsItem r2) {
        // Swapping the arguments gives descending order, and Long.compare needs no cast of a long
        // difference.
        return Long.compare(r2.getCreateTime(), r1.getCreateTime());
    }
}
