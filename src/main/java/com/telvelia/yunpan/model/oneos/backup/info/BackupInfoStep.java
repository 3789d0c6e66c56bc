package com.telvelia.yunpan.model.oneos.backup.info;

/**
 * Step of a contacts/SMS backup (EXPORT from the phone, UPLOAD to the NAS) or recovery
 * (DOWNLOAD from the NAS, IMPORT into the phone).
 */
public enum BackupInfoStep {
    EXPORT, UPLOAD, DOWNLOAD, IMPORT
}
