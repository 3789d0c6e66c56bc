package com.telvelia.yunpan.ui.tool.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.ui.tool.baidutrans.BaiduFileListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.PhoneHost;
import standin.StandinServers;

/** The Baidu tile: admin only; not bound -> OAuth bind; bound -> new or old screen by firmware. */
@RunWith(RobolectricTestRunner.class)
public class BaiduGateTest {
    private final String shared = System.getProperty("yunpan.standin");
    private StandinServers servers;
    private PhoneHost phone;

    /** Starts the stand-ins with these settings lines added, and signs in. */
    private void start(String extra) {
        System.setProperty("yunpan.standin", PhoneHost.settingsWith(extra));
        servers = StandinServers.start();
        phone = new PhoneHost(null);
        phone.signIn();
    }

    @After
    public void stop() {
        servers.stop();
        System.setProperty("yunpan.standin", shared);
    }

    /** The user taps the Baidu tile, then "authorize"; the OAuth page redirects as Baidu's would. */
    public static void bind(PhoneHost phone) throws Exception {
        phone.clickItem(R.id.third_list_gridview, 2);
        Activity login = phone.runUntil(BaiduLoginActivity.class, 10000);
        phone.click(R.id.auth_baidu);
        Activity oauth = phone.runUntil(OauthActivity.class, 5000);
        WebView web = oauth.findViewById(R.id.web_view);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        phone.returnResult(login, oauth);
        assertNotNull(phone.runUntil(BaiduPanActivity.class, 15000));
        assertTrue(ShadowToast.showedToast("Baidu Netdisk bound"));
    }

    @Test
    public void newFirmwareBindsThenOpensFileList() throws Exception {
        start("");
        bind(phone);
        phone.top().finish();
        assertNotNull(phone.runUntil(MainActivity.class, 5000));
        phone.clickItem(R.id.third_list_gridview, 2);
        assertNotNull(phone.runUntil(BaiduFileListActivity.class, 10000));
    }

    @Test
    public void oldFirmwareOpensPanScreen() throws Exception {
        start("device.NAS1.verno=5010600");
        bind(phone);
        phone.top().finish();
        assertNotNull(phone.runUntil(MainActivity.class, 5000));
        phone.clickItem(R.id.third_list_gridview, 2);
        phone.runFor(2000);
        assertEquals(BaiduPanActivity.class, phone.top().getClass());
    }

    @Test
    public void memberIsRefused() throws Exception {
        start("xiaomi.account=880002");
        phone.clickItem(R.id.third_list_gridview, 2);
        assertEquals("Only the administrator can use Baidu Netdisk", ShadowToast.getTextOfLatestToast());
    }
}
