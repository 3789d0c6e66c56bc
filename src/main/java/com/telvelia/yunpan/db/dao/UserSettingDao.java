package com.telvelia.yunpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;
import com.telvelia.yunpan.constant.Constants;
import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.FileOrderType;

import java.io.File;

/**
 * Settings of each local user row; UserSettings.uid holds the UserInfo row id.
 */
public class UserSettingDao {
    private static final String TAG = "UserSettingDao";

    private static RuntimeExceptionDao<UserSettings, Long> dao() {
        return DBHelper.dao(UserSettings.class);
    }

    /**
     * Stores the default settings of a new user row: downloads into DOWNLOAD_DIR/&lt;username&gt;,
     * no automatic backup, backups and picture previews on Wi-Fi only, a tip before transfers
     * off Wi-Fi, newest files first in a list.
     */
    public static UserSettings insertDefault(long userRowId, String username) {
        UserSettings settings = new UserSettings(String.valueOf(userRowId),
                Constants.DOWNLOAD_DIR + File.separator + username,
                false, false, true, true, true, true,
                FileOrderType.getTypeInter(FileOrderType.TIME_DESC), 0,
                System.currentTimeMillis());
        try {
            dao().create(settings);
        } catch (Exception e) {
            Log.e(TAG, "insertDefault failed", e);
        }
        return settings;
    }

    /** Settings of the newest user row with that name, or null. */
    public static UserSettings getSettings(String username) {
        UserInfo user = UserInfoDao.lastUser(username);
        if (user == null) {
            return null;
        }
        try {
            return dao().queryBuilder().where()
                    .eq(UserSettings.COLUMNNAME_UID, new SelectArg(String.valueOf(user.getId())))
                    .queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "getSettings failed", e);
            return null;
        }
    }

    public static boolean update(UserSettings settings) {
        try {
            return dao().update(settings) == 1;
        } catch (Exception e) {
            Log.e(TAG, "update failed", e);
            return false;
        }
    }
}
