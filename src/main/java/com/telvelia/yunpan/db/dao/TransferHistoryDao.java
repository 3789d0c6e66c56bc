/*
 * Inserts, lists and deletes TransferHistory rows through DBHelper's DAO. Listing and the bulk
 * deletes are scoped to one uid and sn, while remove works by row id. The three bulk deletes share
 * one private delete that narrows a single WHERE clause step by step: user and device, then the
 * backup flag and type, then a folder path. Each method logs its failures and returns false, an
 * empty list or 0.
 */
package com.telvelia.yunpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.db.bean.TransferHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Finished transfers per device user (uid) and device (sn).
 */
public class TransferHistoryDao {
    private static final String TAG = "TransferHistoryDao";

    private static RuntimeExceptionDao<TransferHistory, Long> dao() {
        return DBHelper.dao(TransferHistory.class);
    }

    public static boolean insert(TransferHistory history) {
        try {
            return dao().create(history) == 1;
        } catch (Exception e) {
            Log.e(TAG, "insert failed", e);
            return false;
        }
    }

    /** The user's transfers on the device, newest first. */
    public static List<TransferHistory> all(long uid, String sn) {
        try {
            // Rows with the same time come back in descending id order, so the later insert shows
            // first.
            return dao().queryBuilder().orderBy(TransferHistory.COLUMNNAME_TIME, false)
                    .orderBy(TransferHistory.COLUMNNAME_ID, false).where()
                    .eq(TransferHistory.COLUMNNAME_UID, new SelectArg(uid)).and()
                    .eq(TransferHistory.COLUMNNAME_SN, new SelectArg(sn)).query();
        } catch (Exception e) {
            Log.e(TAG, "all failed", e);
            return new ArrayList<>();
        }
    }

    public static boolean remove(Long id) {
        try {
            // An id that matches no row gives a count of 0 and so false.
            return dao().deleteById(id) == 1;
        } catch (Exception e) {
            Log.e(TAG, "remove failed", e);
            return false;
        }
    }

    /** Removes all of the user's transfers on the device. */
    public static int clear(long uid, String sn) {
        // With backup false no backup conditions are added, so both ordinary and backup transfers
        // of that user and device go.
        return delete(uid, sn, null, null, false);
    }

    /** Removes the user's backup transfers of that type ("pic", "video"). */
    public static int deleteBackup(long uid, String sn, String type) {
        return delete(uid, sn, null, type, true);
    }

    /** Removes the user's backup transfers of that type from one backed-up folder. */
    public static int deleteBackup(long uid, String sn, String path, String type) {
        return delete(uid, sn, path, type, true);
    }

    /**
     * Example: deleteBackup(5, "A1", "/DCIM", "pic") deletes rows where uid is 5, sn is A1, the
     * backup flag is true, the backup type is pic and the backup path is /DCIM.
     */
    private static int delete(long uid, String sn, String path, String type, boolean backup) {
        try {
            DeleteBuilder<TransferHistory, Long> builder = dao().deleteBuilder();
            Where<TransferHistory, Long> where = builder.where()
                    .eq(TransferHistory.COLUMNNAME_UID, new SelectArg(uid)).and()
                    .eq(TransferHistory.COLUMNNAME_SN, new SelectArg(sn));
            // Each Where call returns the same builder, so the conditions added here join the
            // clause without reassigning where.
            if (backup) {
                where.and().eq(TransferHistory.COLUMNNAME_BACKUP, new SelectArg(true)).and()
                        .eq(TransferHistory.COLUMNNAME_BACKUP_TYPE, new SelectArg(type));
            }
            // A null path skips this condition, which is how the three-argument deleteBackup
            // covers every backed-up folder.
            if (path != null) {
                where.and().eq(TransferHistory.COLUMNNAME_BACKUP_PATH, new SelectArg(path));
            }
            // Returns the number of rows removed.
            return builder.delete();
        } catch (Exception e) {
            Log.e(TAG, "delete failed", e);
            // A failure returns 0, the same result as a delete that matched nothing.
            return 0;
        }
    }
}
