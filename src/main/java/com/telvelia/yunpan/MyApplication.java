package com.telvelia.yunpan;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.bumptech.glide.request.target.ViewTarget;
import com.karumi.dexter.Dexter;
import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.receiver.NetworkStateManager;
import com.telvelia.yunpan.service.OneSpaceService;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;

import net.valnerel.cmapi.CMAPI;

/**
 * Starts the app's parts once per process: the VPN core (with NetworkStateManager told of its
 * connection changes), permissions, Bugly crash reports and upgrades, logging, the database and
 * OneSpaceService, which it keeps bound.
 */
public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    /** The app's identity towards the VPN core. */
    private static final String CMAPI_APP_ID = "yunpan";
    private static final String CMAPI_PARTNER_ID = "telvelia";
    private static final int CMAPI_DEVICE_CLASS = 2;
    private static final String BUGLY_APP_ID = "yunpan";

    static {
        // Glide keeps its request under its own tag id (once a process): the lists tag their image
        // views themselves.
        ViewTarget.setTagId(R.id.glide_tag);
    }

    private static Context sContext;
    private static OneSpaceService sService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof OneSpaceService.ServiceBinder) {
                sService = ((OneSpaceService.ServiceBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sService = null;
        }
    };

    public static Context getAppContext() {
        return sContext;
    }

    /**
     * The running OneSpaceService; null until it is bound.
     */
    public static OneSpaceService getService() {
        return sService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        FL.init(true);
        DBHelper.init(this);
        Dexter.initialize(this);
        initBugly();

        CMAPI cmapi = CMAPI.getInstance();
        int result = cmapi.init(this, CMAPI_APP_ID, CMAPI_PARTNER_ID, CMAPI_DEVICE_CLASS);
        if (result != 0) {
            Log.e(TAG, "VPN core init failed: " + result);
        }
        NetworkStateManager.getInstance().init(this);

        Intent service = new Intent(this, OneSpaceService.class);
        startService(service);
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Bugly's classes carry no stack map frames: on a JVM they load only with bytecode verification
     * off (-XX:-BytecodeVerificationRemote); otherwise the app runs on without Bugly.
     */
    private void initBugly() {
        try {
            // The app asks for upgrades itself (MainActivity, UpdateAssistantActivity).
            Beta.autoCheckUpgrade = false;
            BuglyStrategy strategy = new BuglyStrategy();
            strategy.setEnableNativeCrashMonitor(false);
            Bugly.init(this, BUGLY_APP_ID, false, strategy);
        } catch (RuntimeException | LinkageError e) {
            Log.e(TAG, "Bugly init failed", e);
        }
    }
}
