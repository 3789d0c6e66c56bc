package com.telvelia.yunpan.model.oneos.backup.info;

/**
 * Progress of BackupInfoManager's runs; callbacks come from worker threads.
 */
public interface OnBackupInfoListener {
    void onStart(BackupInfoType type);

    /** progress: percent of the step */
    void onBackup(BackupInfoType type, BackupInfoStep step, int progress);

    void onTransferring(BackupInfoType type, BackupInfoStep step, Long total, Long finished);

    /** exception null when the run succeeded */
    void onComplete(BackupInfoType type, BackupInfoException exception);
}
