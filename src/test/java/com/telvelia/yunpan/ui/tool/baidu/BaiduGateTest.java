package com.telvelia.yunpan.ui.tool.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.ui.tool.baidutrans.BaiduFileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.PhoneHost;
import standin.PhoneTest;
import standin.nas.NasServer;

/** The Baidu tile: admin only; not bound -> OAuth bind; bound -> new or old screen by firmware. */
@RunWith(RobolectricTestRunner.class)
public class BaiduGateTest extends PhoneTest {
    /** Starts the stand-ins with these settings lines added, and signs in. */
    private void start(String extra) {
        restartWith(extra);
        phone.signIn();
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

    /**
     * On the task screen's first tab, with big.bin copying, gone.txt's Baidu file removed and done
     * done: pause and resume, "more" retries the failed one, clear the done group, delete one, "more" clears all.
     */
    public static void manageTasks(PhoneHost phone, NasServer nas, boolean cloud, String done) {
        phone.until(() -> tap(phone, "big.bin", R.id.progress));
        phone.until(() -> state(nas, cloud, "big.bin").equals("4") && state(nas, cloud, "gone.txt").equals("6"));
        phone.until(() -> row(phone, "Failed") != null && tap(phone, "big.bin", R.id.progress));
        phone.until(() -> state(nas, cloud, "big.bin").matches("[13]"));
        phone.click(R.id.ibtn_title_right);
        phone.clickDialogText("Retry failed tasks");
        phone.until(() -> state(nas, cloud, "gone.txt").equals("3") && row(phone, "Failed") == null);
        assertEquals("5", state(nas, cloud, done));
        phone.until(() -> tap(phone, "Completed", R.id.tv_header_right));
        phone.until(() -> state(nas, cloud, done).isEmpty() && row(phone, "Completed") == null);
        phone.until(() -> tap(phone, "gone.txt", 0));
        phone.answerDialog();
        phone.until(() -> state(nas, cloud, "gone.txt").isEmpty());
        phone.click(R.id.ibtn_title_right);
        phone.clickDialogText("Clear all tasks");
        phone.until(() -> nas.baiduTasks(2, cloud).isEmpty());
    }

    /** The NAS status of the Baidu to NAS task of this name ("" if none). */
    private static String state(NasServer nas, boolean cloud, String name) {
        for (String t : nas.baiduTasks(2, cloud).split(" ")) if (t.startsWith(name + ":")) return t.substring(name.length() + 1);
        return "";
    }

    /** Taps the view id (0: long-presses) of the row that starts with text, if it shows. */
    static boolean tap(PhoneHost phone, String text, int id) {
        View row = row(phone, text);
        return row != null && (id == 0 ? row.performLongClick() : row.findViewById(id).performClick() || true);
    }

    /** The shown tab's task row or group header with a text starting with text (null while the list is being laid out). */
    private static View row(PhoneHost phone, String text) {
        View root = phone.top().findViewById(android.R.id.content);
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) if (f.isVisible()) root = f.getView();
        RecyclerView list = root.findViewById(R.id.recycler_view);
        if (list.hasPendingAdapterUpdates() || list.isLayoutRequested()) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.tv_filename, R.id.tv_header_left, R.id.tv_header_right}) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null && t.getText().toString().startsWith(text)) return list.getChildAt(i);
            }
        }
        return null;
    }
}
