package com.telvelia.yunpan.model.oneos.backup.info;

/**
 * Why a contacts/SMS backup or recovery failed.
 */
public enum BackupInfoException {
    /** the phone's contacts/messages could not be read */
    ERROR_EXPORT,
    /** nothing on the phone to back up */
    NO_BACKUP,
    /** the NAS did not take the backup */
    UPLOAD_ERROR,
    /** the NAS backup could not be fetched */
    DOWNLOAD_ERROR,
    /** the backup holds nothing to restore */
    NO_RECOVERY,
    /** the phone did not take the restored items */
    ERROR_IMPORT
}
