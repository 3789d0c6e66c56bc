/*
 * Launches LauncherActivity on PhoneTest's phone in four states and checks which screen it
 * reaches. The states are: nothing stored, after a sign-in, with the stored access token
 * overwritten, and with every NAS server stopped.
 */
package com.telvelia.yunpan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.db.dao.OneServerUserInfoDao;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.device.DeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PhoneTest;
import standin.nas.NasServer;

/** The start: LauncherActivity with nothing stored, after a sign-in, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest extends PhoneTest {

    @Test
    public void nothingStoredOpensLogin() {
        phone.launch(LauncherActivity.class, null);
        assertNotNull(phone.runUntil(LoginActivity.class, 20000));
    }

    /** The reopened app shows the launcher picture the cloud gave at the first start, then logs in by itself. */
    @Test
    public void reopenAfterSignInLogsInByItself() {
        phone.signIn();
        LauncherActivity launcher = phone.launch(LauncherActivity.class, null);
        ImageView splash = launcher.findViewById(R.id.bg_iv);
        // getCreatedFromResId must differ from the bundled start picture, so the image shown came
        // from something other than that resource.
        assertNotEquals(R.drawable.pic_start_page, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertNotNull(phone.runUntil(MainActivity.class, 30000));
        // The session must be for the device signed in to earlier.
        assertEquals("TV21A0000001", LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn());
    }

    @Test
    public void wrongStoredTokenIsRenewedAndTheStartGoesOn() {
        phone.signIn();
        OneServerUserInfo user = OneServerUserInfoDao.lastUser();
        // The stored access token is overwritten through the DAO; once the start reaches
        // MainActivity, the stored value must have been replaced.
        user.setAccessToken("wrong-token");
        OneServerUserInfoDao.update(user);
        phone.launch(LauncherActivity.class, null);
        assertNotNull(phone.runUntil(MainActivity.class, 30000));
        assertNotEquals("wrong-token", OneServerUserInfoDao.lastUser().getAccessToken());
    }

    @Test
    public void unreachableNasSendsTheUserToTheDeviceList() {
        phone.signIn();
        // Every NAS server is stopped after the sign-in, so the stored device can't be reached at
        // launch.
        for (NasServer nas : servers.nas) nas.stop();
        phone.launch(LauncherActivity.class, null);
        assertNotNull(phone.runUntil(DeviceActivity.class, 30000));
    }
}
