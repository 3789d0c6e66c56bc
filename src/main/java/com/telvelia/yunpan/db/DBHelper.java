/*
 * Keeps one ORMLite helper per process over yunpan.db and hands out RuntimeExceptionDaos for the
 * seven bean tables. init replaces the helper only when given a different application context,
 * closing the old one first. getInstance falls back to MyApplication's context when init has not
 * run yet. The DAO classes here reach their tables through dao(Class), so they share this helper
 * and its connection.
 */
package com.telvelia.yunpan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.bean.BackupInfo;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.db.bean.TransferHistory;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.bean.UserSettings;

import java.sql.SQLException;

/**
 * The app's ORMLite database, opened by {@link #init(Context)} or on first use with
 * MyApplication's context.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "DBHelper";
    private static final String DB_NAME = "yunpan.db";
    /**
     * Raising this number makes Android call onUpgrade on an existing install, which drops and
     * recreates every table in TABLES, so all stored rows are lost.
     */
    private static final int DB_VERSION = 1;
    /**
     * Each class listed here gets its table created in onCreate and dropped in onUpgrade; a new
     * bean class needs an entry here to get a table from this helper.
     */
    private static final Class<?>[] TABLES = {DeviceInfo.class, UserInfo.class, UserSettings.class,
            OneServerUserInfo.class, TransferHistory.class, BackupFile.class, BackupInfo.class};

    private static DBHelper instance;
    private static Context appContext;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** Opens the database of this application (again, when the application is a new one). */
    public static synchronized void init(Context context) {
        // Keying on the application context lets calls from any activity or service of one process
        // reuse the same helper; the != below compares references.
        Context app = context.getApplicationContext();
        if (instance == null || appContext != app) {
            if (instance != null) {
                // The old helper is closed before it is replaced, so its database connection is
                // released.
                instance.close();
            }
            instance = new DBHelper(app);
            appContext = app;
        }
    }

    public static synchronized DBHelper getInstance() {
        if (instance == null) {
            // A caller that reaches the database before init still gets a helper, built from
            // MyApplication's context.
            init(MyApplication.getAppContext());
        }
        return instance;
    }

    /**
     * getInstance is synchronized, so this is safe to call from any thread; errors from the
     * returned DAO surface as RuntimeException.
     */
    public static <T> RuntimeExceptionDao<T, Long> dao(Class<T> clazz) {
        return getInstance().getRuntimeExceptionDao(clazz);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // Existing tables are kept, which matters after onUpgrade, where a failed drop can
                // leave some tables in place.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Create tables failed", e);
            // Rethrown so that opening the database fails instead of going on with tables missing.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // With ignoreErrors true a missing table is skipped, but the first SQLException
                // thrown still ends the loop, and the later tables stay as they were.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Drop tables failed", e);
        }
        // Runs even after a failed drop; together with createTableIfNotExists this leaves every
        // table present.
        onCreate(database, connectionSource);
    }
}
