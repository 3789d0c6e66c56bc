/*
 * Stores backup_info rows and finds a user's latest run of a type through DBHelper's DAO. Failures
 * are logged and returned as false or null.
 */
package com.telvelia.yunpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;
import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.db.bean.BackupInfo;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoType;

/**
 * Finished contacts/SMS backup runs per local user row.
 */
public class BackupInfoDao {
    private static final String TAG = "BackupInfoDao";

    private static RuntimeExceptionDao<BackupInfo, Long> dao() {
        return DBHelper.dao(BackupInfo.class);
    }

    public static boolean insert(BackupInfo info) {
        try {
            // On success, create also sets the generated id on info.
            return dao().create(info) == 1;
        } catch (Exception e) {
            Log.e(TAG, "insert failed", e);
            return false;
        }
    }

    /** The user's latest run of that type, or null. */
    public static BackupInfo getBackupHistory(Long userId, BackupInfoType type) {
        try {
            // Newest time first; when two runs share a time, the higher id, which was inserted
            // later, wins.
            return dao().queryBuilder().orderBy(BackupInfo.COLUMNNAME_TIME, false)
                    .orderBy(BackupInfo.COLUMNNAME_ID, false).where()
                    .eq(BackupInfo.COLUMNNAME_USERID, new SelectArg(userId)).and()
                    .eq(BackupInfo.COLUMNNAME_TYPE, new SelectArg(type)).queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "getBackupHistory failed", e);
            return null;
        }
    }
}
