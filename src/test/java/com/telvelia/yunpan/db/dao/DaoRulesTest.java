/*
 * Exercises the DAOs in one sequence against the database that DBHelper.init opens on the
 * Robolectric application: users, their settings, devices, server-side users and backup folders.
 * Each step builds on rows inserted earlier in the same test, so the assertions depend on the
 * order of the calls. The assertions show that lastUser and lastDevice choose by the stored time
 * value rather than by insertion order, and that an identical backup folder is not stored twice.
 */
package com.telvelia.yunpan.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.Gson;

import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.db.bean.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The DAOs' rules: the newest user and device win, rows are keyed as their callers look them up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoRulesTest {
    @Test
    public void newestRowsAndKeys() {
        // The database must be initialised before any DAO call, and every step below runs on this
        // one database.
        DBHelper.init(RuntimeEnvironment.getApplication());

        // Both rows are for uid 10001 and differ by mac and time: 200 for M1 and 100 for M2, so M1
        // counts as the newest even though M2 is inserted after it.
        long a = UserInfoDao.insert(new UserInfo("10001", "M1", "p", 1, 1000, 100, 0, 200L, false, true));
        UserInfoDao.insert(new UserInfo("10001", "M2", "p", 0, 1000, 100, 0, 100L, false, true));
        assertEquals("M1", UserInfoDao.lastUser().getMac());
        assertEquals(a, (long) UserInfoDao.getUserInfo("10001", "M1").getId());
        // settings belong to the user row; by name they are those of its newest row
        UserSettingDao.insertDefault(a, "10001");
        // getSettings by account uid returns settings whose uid field holds the user row id a, not
        // the account uid 10001.
        assertEquals(String.valueOf(a), UserSettingDao.getSettings("10001").getUid());

        DeviceInfoDao.insert(new DeviceInfo("M1", "SN1", "a", "127.0.0.2", "80", "d1", 100L));
        DeviceInfoDao.insert(new DeviceInfo("M2", "SN2", "b", "127.0.0.3", "80", "d2", 300L));
        assertEquals("SN2", DeviceInfoDao.lastDevice().getSn());
        DeviceInfo first = DeviceInfoDao.query("M1");
        // Raising M1's time to 400, above M2's 300, makes M1 the newest device again, which only
        // shows if update stores the change.
        first.setTime(400L);
        DeviceInfoDao.update(first);
        assertEquals("SN1", DeviceInfoDao.lastDevice().getSn());

        String user = "{\"uid\":\"10001\",\"nickname\":\"Lin\",\"loginAt\":5}";
        OneServerUserInfoDao.insert(new Gson().fromJson(user, OneServerUserInfo.class));
        OneServerUserInfo fresh = new Gson().fromJson(user, OneServerUserInfo.class);
        fresh.setAccessToken("t2");
        OneServerUserInfoDao.update(fresh); // an object without row id updates the row of its uid
        assertEquals("t2", OneServerUserInfoDao.query("10001").getAccessToken());
        // lastUser also sees t2, so the update reached the row that lastUser picks.
        assertEquals("t2", OneServerUserInfoDao.lastUser().getAccessToken());

        long id = BackupFileDao.insertBackupFile(new BackupFile(null, 1000, "SN1", "/dcim", true, 2, 2, 0L, 0L));
        // Inserting the same folder again returns the id of the existing row, and only one row is
        // listed for 1000, SN1 and type 2.
        assertEquals(id, BackupFileDao.insertBackupFile(new BackupFile(null, 1000, "SN1", "/dcim", true, 2, 2, 0L, 0L)));
        assertEquals(1, BackupFileDao.all(1000, "SN1", 2).size());
        // deleteBackupFile returns the removed row, and a lookup by the same four keys then yields
        // null.
        assertEquals("/dcim", BackupFileDao.deleteBackupFile(1000, "SN1", "/dcim", 2).getPath());
        assertNull(BackupFileDao.getBackupInfo(1000, "SN1", "/dcim", 2));
    }
}
