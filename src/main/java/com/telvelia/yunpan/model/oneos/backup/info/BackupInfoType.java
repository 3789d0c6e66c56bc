package com.telvelia.yunpan.model.oneos.backup.info;

/**
 * Kind of a contacts/SMS backup or recovery run.
 */
public enum BackupInfoType {
    BACKUP_CONTACTS, RECOVERY_CONTACTS, BACKUP_SMS, RECOVERY_SMS
}
