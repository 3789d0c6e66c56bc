package com.telvelia.yunpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;
import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.db.bean.DeviceInfo;

/**
 * The NAS devices signed in to from this phone, one row per MAC.
 */
public class DeviceInfoDao {
    private static final String TAG = "DeviceInfoDao";

    private static RuntimeExceptionDao<DeviceInfo, Long> dao() {
        return DBHelper.dao(DeviceInfo.class);
    }

    /** The device signed in to most recently, or null. */
    public static DeviceInfo lastDevice() {
        try {
            return dao().queryBuilder().orderBy(DeviceInfo.COLUMNNAME_TIME, false)
                    .orderBy(DeviceInfo.COLUMNNAME_ID, false).queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "lastDevice failed", e);
            return null;
        }
    }

    public static DeviceInfo query(String mac) {
        try {
            return dao().queryBuilder().where()
                    .eq(DeviceInfo.COLUMNNAME_MAC, new SelectArg(mac)).queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "query failed", e);
            return null;
        }
    }

    /** Inserts the row and sets its new id on it. */
    public static boolean insert(DeviceInfo deviceInfo) {
        try {
            return dao().create(deviceInfo) == 1;
        } catch (Exception e) {
            Log.e(TAG, "insert failed", e);
            return false;
        }
    }

    /** Saves the row with the device's id, or else with its MAC. */
    public static boolean update(DeviceInfo deviceInfo) {
        try {
            if (deviceInfo.getId() == null) {
                DeviceInfo row = query(deviceInfo.getMac());
                if (row == null) {
                    return false;
                }
                deviceInfo.setId(row.getId());
            }
            return dao().update(deviceInfo) == 1;
        } catch (Exception e) {
            Log.e(TAG, "update failed", e);
            return false;
        }
    }
}
