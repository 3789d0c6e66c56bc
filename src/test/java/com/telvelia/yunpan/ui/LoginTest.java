/*
 * Drives the app's sign-in on PhoneTest's phone and inspects the screens, dialogs and login
 * session it leaves. It then asks the NAS directly which experience-plan answer it stored. The
 * second test follows the terms and privacy links from the login screen.
 */
package com.telvelia.yunpan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.device.DeviceActivity;
import com.telvelia.yunpan.ui.tool.WebViewActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PhoneHost;
import standin.PhoneTest;

/** Sign-in from the first start, the terms links, the device list, the experience plan. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PhoneTest {

    @Test
    public void firstSignInListsTheDeviceLogsInAndKeepsTheAdminsPlanAnswer() throws Exception {
        phone.signIn();
        // DeviceActivity must be among the screens the sign-in passed through.
        assertTrue(phone.screens.stream().anyMatch(a -> a instanceof DeviceActivity));
        LoginSession s = LoginManage.getInstance().getLoginSession();
        assertEquals("TV21A0000001", s.getDeviceInfo().getSn());
        assertTrue(s.isAdmin());
        boolean planAsked = false;
        // Every shown dialog is checked; a dialog counts as the plan question when the TextView
        // PhoneHost.find returns from its window has the plan title.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = PhoneHost.find(d.getWindow().getDecorView(), TextView.class);
            planAsked |= title != null && title.getText().toString().equals(d.getContext().getString(R.string.title_user_experience));
        }
        assertTrue(planAsked);
        // "agree" was pressed: the NAS keeps the answer
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + standin.Settings.load().get("device.NAS1.vip") + "/oneapi/log").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The request carries the signed-in session and action -2; the NAS must answer with
            // status 1.
            out.write(("{\"method\":\"plan\",\"session\":\"" + s.getSession() + "\",\"params\":{\"action\":-2}}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            assertEquals(1, new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data").getInt("status"));
        }
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        phone.launch(LauncherActivity.class, null);
        assertNotNull(phone.runUntil(LoginActivity.class, 20000));
        phone.click(R.id.tv_provisions);
        Activity page = phone.runUntil(WebViewActivity.class, 5000);
        // The WebViewActivity receives its page through the "Url" extra.
        assertTrue(page.getIntent().getStringExtra("Url").contains("/license/"));
        page.finish();
        // Finishing the page and waiting for LoginActivity puts the login screen back on top
        // before the second link is clicked.
        phone.runUntil(LoginActivity.class, 2000);
        phone.click(R.id.tv_privacy_policy);
        page = phone.runUntil(WebViewActivity.class, 5000);
        assertTrue(page.getIntent().getStringExtra("Url").contains("/privacy/"));
    }
}
