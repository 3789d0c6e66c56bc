/*
 * Finds, inserts and updates user_info rows through DBHelper's DAO. Both lastUser methods sort by
 * sign-in time, newest first, with the higher id winning a tie. The named one is package-private;
 * UserSettingDao uses it to pick a user's settings by the newest row with that name. Failures are
 * logged and returned as null, -1 or false.
 */
package com.telvelia.yunpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;
import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.db.bean.UserInfo;

/**
 * NAS users signed in on this phone, one row per user name and device MAC.
 */
public class UserInfoDao {
    private static final String TAG = "UserInfoDao";

    private static RuntimeExceptionDao<UserInfo, Long> dao() {
        return DBHelper.dao(UserInfo.class);
    }

    /** The user who signed in most recently, or null. */
    public static UserInfo lastUser() {
        try {
            return dao().queryBuilder().orderBy(UserInfo.COLUMNNAME_TIME, false)
                    .orderBy(UserInfo.COLUMNNAME_ID, false).queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "lastUser failed", e);
            return null;
        }
    }

    public static UserInfo getUserInfo(String name, String mac) {
        try {
            // name and mac form a unique combination, so at most one row can match, unless mac is
            // null.
            return dao().queryBuilder().where()
                    .eq(UserInfo.COLUMNNAME_NAME, new SelectArg(name)).and()
                    .eq(UserInfo.COLUMNNAME_MAC, new SelectArg(mac)).queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "getUserInfo failed", e);
            return null;
        }
    }

    /** The newest row of that user name on any device, or null. */
    static UserInfo lastUser(String name) {
        try {
            return dao().queryBuilder().orderBy(UserInfo.COLUMNNAME_TIME, false)
                    .orderBy(UserInfo.COLUMNNAME_ID, false).where()
                    .eq(UserInfo.COLUMNNAME_NAME, new SelectArg(name)).queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "lastUser(name) failed", e);
            return null;
        }
    }

    /** @return the new row id, or -1 */
    public static long insert(UserInfo userInfo) {
        try {
            // create writes the generated id back through setId, and that id is returned.
            if (dao().create(userInfo) == 1) {
                return userInfo.getId();
            }
        } catch (Exception e) {
            Log.e(TAG, "insert failed", e);
        }
        // Also returned when create fails, for example on a duplicate name and mac.
        return -1;
    }

    public static boolean update(UserInfo userInfo) {
        try {
            // Writes every column to the row with userInfo's id; the id must come from an earlier
            // insert or query.
            return dao().update(userInfo) == 1;
        } catch (Exception e) {
            Log.e(TAG, "update failed", e);
            return false;
        }
    }
}
