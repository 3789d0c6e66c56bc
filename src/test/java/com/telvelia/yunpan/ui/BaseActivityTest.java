/*
 * Builds a bare BaseActivity subclass through Robolectric and checks two behaviours screens rely
 * on. The first is a loading dialog with a timeout that closes itself and calls its listener once.
 * The second is isNeedRefreshToken, which reports nothing for a login a minute old, but reports a
 * need and starts a TokenManage renewal for one just over a day old.
 */
package com.telvelia.yunpan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.TokenManage;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * BaseActivity's waits that screens rest on (with the app's own MyApplication): the timed loading
 * (reboot, power off) and the wait while an expired cloud token is renewed.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    public static class Screen extends BaseActivity {
    }

    /**
     * JUnit makes a new instance per test, so each test gets a freshly set-up activity.
     */
    private final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

    @After
    public void tearDown() throws InterruptedException {
        // let a started renewal end, so the shared TokenManage is idle for the next test
        for (int i = 0; i < 100 && TokenManage.getInstance().refreshing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        LoginManage.getInstance().setOneServerUserInfo(null);
    }

    @Test
    public void timedLoadingClosesAfterItsSecondsAndThenTellsItsListener() {
        // A one-element array lets the lambda count dismissals.
        final int[] dismissed = {0};
        screen.showLoading(R.string.loading, 3, dialog -> dismissed[0]++);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // After 2 s of the 3 s timeout the dialog still shows; after 4 s in total it has closed
        // and the listener has run once.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(dialog.isShowing());
        assertEquals(0, dismissed[0]);

        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissed[0]);
    }

    @Test
    public void callersWaitOnlyWhileAnExpiredTokenIsRenewed() {
        OneServerUserInfo user = new OneServerUserInfo();
        user.setRefreshToken("refresh");
        // Login time is in seconds, 60 s ago, well inside a day.
        user.setLoginAt(System.currentTimeMillis() / 1000 - 60);
        LoginManage.getInstance().setOneServerUserInfo(user);
        assertFalse(screen.isNeedRefreshToken());
        assertFalse(TokenManage.getInstance().refreshing());

        // 24 * 60 * 60 + 1 is 86,401 s ago, one second past a day.
        user.setLoginAt(System.currentTimeMillis() / 1000 - 24 * 60 * 60 - 1);
        assertTrue(screen.isNeedRefreshToken());
        // The check itself starts the renewal, which is why tearDown waits for it to end.
        assertTrue(TokenManage.getInstance().refreshing());
    }
}
