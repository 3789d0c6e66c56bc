package com.telvelia.yunpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;
import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;

/**
 * Cloud account users signed in on this phone, one row per uid.
 */
public class OneServerUserInfoDao {
    private static final String TAG = "OneServerUserInfoDao";

    private static RuntimeExceptionDao<OneServerUserInfo, Long> dao() {
        return DBHelper.dao(OneServerUserInfo.class);
    }

    /** The user who signed in most recently, or null. */
    public static OneServerUserInfo lastUser() {
        try {
            return dao().queryBuilder().orderBy(OneServerUserInfo.COLUMNNAME_LOGINAT, false)
                    .orderBy(OneServerUserInfo.COLUMNNAME_ID, false).queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "lastUser failed", e);
            return null;
        }
    }

    public static OneServerUserInfo query(String uid) {
        try {
            return dao().queryBuilder().where()
                    .eq(OneServerUserInfo.COLUMNNAME_UID, new SelectArg(uid)).queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "query failed", e);
            return null;
        }
    }

    public static boolean insert(OneServerUserInfo info) {
        try {
            return dao().create(info) == 1;
        } catch (Exception e) {
            Log.e(TAG, "insert failed", e);
            return false;
        }
    }

    /** Saves the user into the row of its uid (the object need not come from the database). */
    public static boolean update(OneServerUserInfo info) {
        try {
            OneServerUserInfo row = query(info.getUid());
            if (row == null) {
                return false;
            }
            info.setId(row.getId());
            return dao().update(info) == 1;
        } catch (Exception e) {
            Log.e(TAG, "update failed", e);
            return false;
        }
    }
}
