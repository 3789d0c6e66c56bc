/*
 * Reads and writes backup_file rows through DBHelper's DAO. Lookups filter by uid, sn and type and
 * sort by ascending id, so folders come back in the order they were added. insertBackupFile reuses
 * the row that has the same path, which keeps one row per folder. Each method logs its failures
 * and returns an empty list, null, -1 or false, so a caller cannot tell a failed query from one
 * that found nothing.
 */
package com.telvelia.yunpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.db.bean.BackupFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup folders, one row per device user (uid), device (sn), folder path and type.
 */
public class BackupFileDao {
    private static final String TAG = "BackupFileDao";

    private static RuntimeExceptionDao<BackupFile, Long> dao() {
        return DBHelper.dao(BackupFile.class);
    }

    private static Where<BackupFile, Long> where(long uid, String sn, int type) throws java.sql.SQLException {
        // SelectArg binds each value as a parameter, so a path containing quotes reaches SQL as a
        // plain value.
        return dao().queryBuilder().orderBy(BackupFile.COLUMNNAME_ID, true).where()
                .eq(BackupFile.COLUMNNAME_UID, new SelectArg(uid)).and()
                .eq(BackupFile.COLUMNNAME_SN, new SelectArg(sn)).and()
                .eq(BackupFile.COLUMNNAME_TYPE, new SelectArg(type));
    }

    public static List<BackupFile> all(long uid, String sn, int type) {
        try {
            return where(uid, sn, type).query();
        } catch (Exception e) {
            Log.e(TAG, "all failed", e);
            return new ArrayList<>();
        }
    }

    public static BackupFile getBackupInfo(long uid, String sn, String path, int type) {
        try {
            // When several rows match, the ascending-id order makes the oldest one win.
            return where(uid, sn, type).and()
                    .eq(BackupFile.COLUMNNAME_PATH, new SelectArg(path)).queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "getBackupInfo failed", e);
            return null;
        }
    }

    /** @return the row id (of the existing row when the folder is already stored), or -1 */
    public static long insertBackupFile(BackupFile file) {
        try {
            // Adding the same folder twice returns the first row's id both times, and no second
            // row is created.
            BackupFile row = getBackupInfo(file.getUid(), file.getSn(), file.getPath(), file.getType());
            if (row != null) {
                return row.getId();
            }
            // create sets the generated id on file through setId, which is why getId below is not
            // null.
            if (dao().create(file) == 1) {
                return file.getId();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertBackupFile failed", e);
        }
        return -1;
    }

    /** @return the removed row, or null when there was none */
    public static BackupFile deleteBackupFile(long uid, String sn, String path, int type) {
        // Called outside the try because getBackupInfo already catches and logs its own errors.
        BackupFile row = getBackupInfo(uid, sn, path, type);
        try {
            // Deletes by the found row's id; a count other than one gives null.
            if (row != null && dao().delete(row) == 1) {
                return row;
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteBackupFile failed", e);
        }
        return null;
    }

    public static boolean update(BackupFile file) {
        try {
            // Writes all columns to the row with file's id; an id that matches no row gives a
            // count of 0 and so false.
            return dao().update(file) == 1;
        } catch (Exception e) {
            Log.e(TAG, "update failed", e);
            return false;
        }
    }
}
