/*
 * Drives the offline-download screens on a signed-in phone and checks the results on the NAS over
 * HTTP, reading task states straight from its aria2 JSON-RPC endpoint and its qbt torrents
 * endpoint. Every NAS call goes through nas(), which needs the session that start() stores, so
 * start() must run before any helper. Tests seed files in the NAS folder, add tasks through the UI
 * or the NAS, then poll with until() until a file or task state matches. Rows in the app's lists
 * are found by walking the live view tree of the top screen.
 */
package com.telvelia.yunpan.ui.tansfer.offlineDownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.cloud.CloudActivity;
import com.telvelia.yunpan.widget.BadgeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.PhoneHost;
import standin.PhoneTest;
import standin.Settings;

/** Offline download, reached from the Home tile and the "+" menu, on the NAS stand-in's aria2 and qBittorrent. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest extends PhoneTest {
    /**
     * Root of the NAS's files on this host; "public/" holds download sources and download/complete
     * is where finished downloads appear.
     */
    private final File nasDir = new File(Settings.load().get("device.NAS1.folder"));
    private final File done = new File(nasDir, "download/complete");
    /**
     * Set by start(); supplies the base URL and the session token that nas(), aria(), link() and
     * the JSON-RPC token all use.
     */
    private LoginSession session;

    @Before
    public void start() {
        phone.signIn();
        session = LoginManage.getInstance().getLoginSession();
    }

    /** POSTs to the NAS as the signed-in user; returns the answer's body. */
    private String nas(String path, String body) throws Exception {
        // The session goes in the query string, so path must not carry its own "?". For HTTP error
        // statuses getInputStream throws an IOException, so a failed call ends the test.
        HttpURLConnection c = (HttpURLConnection) new URL(session.getUrl() + path + "?session=" + session.getSession()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String aria(String method, String args) throws Exception {
        // The token is the first JSON-RPC parameter, and args is pasted after it unescaped, so it
        // must be empty or begin with a comma and be valid JSON: aria("aria2.tellStatus",
        // ",\"g\"") sends params ["token:S","g"].
        return nas("/aria2/jsonrpc", "{\"id\":1,\"method\":\"" + method + "\",\"params\":[\"token:" + session.getSession() + "\"" + args + "]}");
    }

    private String ariaAdd(String link) throws Exception {
        // Returns the "result" string of aria2.addUri, which the link tests pass back to
        // aria2.tellStatus as the task's id.
        return JsonParser.parseString(aria("aria2.addUri", ",[\"" + link + "\"]")).getAsJsonObject().get("result").getAsString();
    }

    private String qbt(String action, String form) throws Exception {
        // Form-encoded POST; action picks the endpoint, such as "add", "info" or "files".
        return nas("/qbt/api/v2/torrents/" + action, form);
    }

    /** A file of size n in the NAS's public folder, and its loopback download link. */
    private String source(String name, int n) throws Exception {
        // Writes n zero bytes, replacing any earlier file of that name.
        Files.write(new File(nasDir, "public/" + name).toPath(), new byte[n]);
        // Removes an earlier finished copy, so a later length check can only pass on a fresh
        // download.
        new File(done, name).delete();
        return link(name);
    }

    private String link(String name) throws Exception {
        return session.getUrl() + "/oneapi/file/download?session=" + session.getSession() + "&path=" + URLEncoder.encode("public/" + name, "UTF-8");
    }

    private void magnet(String name, String seed) throws Exception {
        // Pads the hex hash code on the left to 40 characters and turns the spaces into 'a', a hex
        // digit, so the result has the shape of a 40-digit info hash: for "x" (hash code 120, hex
        // "78") it is 38 'a's then "78". Equal names give equal hashes.
        String hash = String.format("%40s", Integer.toHexString(name.hashCode())).replace(' ', 'a');
        // Without a seed the magnet carries no "ws" source, so its task cannot fetch data; the
        // tests use this for a task that never finishes.
        String m = "magnet:?xt=urn:btih:" + hash + "&dn=" + name + (seed == null ? "" : "&ws=" + URLEncoder.encode(seed, "UTF-8"));
        qbt("add", "urls=" + URLEncoder.encode(m, "UTF-8"));
    }

    private boolean until(Callable<Boolean> c) throws Exception {
        // Polls for up to 15000 ms, advancing the phone by one step between checks. Timing out
        // returns false rather than throwing, so callers wrap it in assertTrue; an exception from
        // the check propagates at once.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; phone.step()) if (c.call()) return true;
        return false;
    }

    /** The shown list row (of the top screen) whose view with this id shows this text, waited for. */
    private View row(int id, String text) throws Exception {
        // A one-element array lets the lambda hand its last match back out.
        View[] found = new View[1];
        until(() -> (found[0] = row(phone.top().getWindow().getDecorView(), id, text, null)) != null);
        assertNotNull("no row " + text, found[0]);
        return found[0];
    }

    /**
     * Depth-first search in child order; the first match wins. in holds the nearest view that is a
     * direct child of a RecyclerView, i.e. the row being searched, and that row, not the matching
     * text view, is returned.
     */
    private static View row(View v, int id, String text, View in) {
        // An invisible view hides its whole subtree, so rows that are not shown never match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getParent() instanceof RecyclerView) in = v;
        // Views outside any RecyclerView row never match. A view with the wanted id is cast to
        // TextView, so the id must belong to a text view; the text is trimmed before comparing.
        if (in != null && v.getId() == id && text.equals(((TextView) v).getText().toString().trim())) return in;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), id, text, in);
            if (r != null) return r;
        }
        return null;
    }

    private void tap(String name, int id) throws Exception {
        // Runs the phone 4500 ms before looking, so the row is found in the list as shown after
        // that time.
        phone.runFor(4500);
        row(R.id.tv_filename, name).findViewById(id).performClick();
    }

    private void header(int res) throws Exception {
        phone.runFor(4500);
        // The header row is found by its right-hand label equal to the resource's text, and that
        // label is what gets clicked.
        row(R.id.tv_header_right, text(res)).findViewById(R.id.tv_header_right).performClick();
    }

    private String text(int res) {
        return phone.top().getString(res);
    }

    private CloudActivity offlineTile() {
        // Position 4 of the home grid opens the offline tile; the cast fails if the screen reached
        // is not a CloudActivity.
        phone.clickItem(R.id.second_list_gridview, 4);
        return (CloudActivity) phone.runUntil(CloudActivity.class, 10000);
    }

    private void taskList() {
        offlineTile();
        // The task bar of the offline screen leads to the task list; the tests that use this
        // expect it within 5000 ms.
        phone.click(R.id.layout_aria_task);
        assertNotNull(phone.runUntil(AriaNewActivity.class, 5000));
    }

    /** "+" > offline download: a link goes to aria2, a phone .torrent to qBittorrent; both land on the NAS. */
    @Test
    public void addLinkAndTorrent() throws Exception {
        // The two sources differ in size, 4096 and 3000 bytes, so each download is checked by its
        // own length.
        String link = source("dvd-link.bin", 4096), seed = source("dvd-seed.bin", 3000);
        new File(done, "dvd.iso").delete();
        // Marks external storage as mounted so the phone's Download folder exists for the .torrent
        // and the in-app picker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File torrent = new File(Environment.getExternalStorageDirectory(), "Download/dvd.torrent");
        torrent.getParentFile().mkdirs();
        // Bencoded strings carry their byte length before a colon, hence seed.length(); the
        // declared length of 3000 matches the seed file.
        Files.write(torrent.toPath(), ("d8:url-list" + seed.length() + ":" + seed
                + "4:infod6:lengthi3000e4:name7:dvd.iso12:piece lengthi16384e6:pieces0:ee").getBytes(StandardCharsets.UTF_8));
        phone.click(R.id.ib_add);
        // Position 5 of the "+" menu opens the add-task screen, checked on the next line.
        phone.clickItem(R.id.gridview, 5);
        assertNotNull(phone.runUntil(AddAriaTaskActivity.class, 5000));
        ((TextView) phone.top().findViewById(R.id.editext_uri)).setText(link);
        phone.click(R.id.btn_download);
        // A link task is done once dvd-link.bin in the complete folder reaches the full 4096
        // bytes.
        assertTrue(until(() -> new File(done, "dvd-link.bin").length() == 4096));
        phone.click(R.id.bt_add);
        // The file is picked by clicking its row's layout_list view; the dialog answer that
        // follows confirms the add.
        row(R.id.file_name, "dvd.torrent").findViewById(R.id.layout_list).performClick();
        phone.answerDialog();
        assertTrue(until(() -> new File(done, "dvd.iso").length() == 3000));
    }

    /** The tile lists /sata/download/complete/; the task bar's badge counts unfinished tasks and opens the task list. */
    @Test
    public void offlineFolderShowsFilesAndTaskBar() throws Exception {
        done.mkdirs();
        Files.write(new File(done, "tile-done.txt").toPath(), new byte[10]);
        // A magnet with no seed stays unfinished, which is the one task the badge is expected to
        // count.
        magnet("unfinished", null);
        CloudActivity cloud = offlineTile();
        // PhoneHost.find looks up the ListView under the file-list container.
        ListView list = PhoneHost.find(cloud.findViewById(R.id.listview_filelist), ListView.class);
        // Waits until some shown row's name reads tile-done.txt, so the file written just before
        // appears in the tile.
        assertTrue(until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.txt_name);
                if (name != null && "tile-done.txt".equals(name.getText().toString())) return true;
            }
            return false;
        }));
        assertTrue(until(() -> {
            // The badge is looked up again on each poll, as it may not exist yet.
            BadgeView badge = PhoneHost.find(cloud.findViewById(R.id.layout_aria_task), BadgeView.class);
            return badge != null && "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE;
        }));
        phone.click(R.id.layout_aria_task);
        assertNotNull(phone.runUntil(AriaNewActivity.class, 5000));
    }

    /** BT tasks: pause/resume, pause all/resume all, clear finished (files kept), long-press delete. */
    @Test
    public void btTasks() throws Exception {
        magnet("bt-a", null);
        // bt-b gets the NAS link of a 2000-byte file as its web seed, so it can complete; bt-a has
        // none.
        magnet("bt-b", source("bt-b.bin", 2000));
        // pausedUP means bt-b is finished, which the later clear step relies on.
        assertTrue(until(() -> qbt("info", "").contains("\"name\":\"bt-b\",\"state\":\"pausedUP\"")));
        taskList();
        // Tapping a task's progress view toggles it: first pausedDL, then back to metaDL, the
        // state of a task still fetching metadata.
        tap("bt-a", R.id.progress);
        assertTrue(until(() -> qbt("info", "").contains("\"name\":\"bt-a\",\"state\":\"pausedDL\"")));
        tap("bt-a", R.id.progress);
        assertTrue(until(() -> qbt("info", "").contains("\"name\":\"bt-a\",\"state\":\"metaDL\"")));
        header(R.string.txt_task_pause);
        assertTrue(until(() -> qbt("info", "").contains("\"name\":\"bt-a\",\"state\":\"pausedDL\"")));
        header(R.string.txt_task_continue);
        assertTrue(until(() -> qbt("info", "").contains("\"name\":\"bt-a\",\"state\":\"metaDL\"")));
        // Clear removes only bt-b, the finished task, from the task list, while its downloaded
        // data stays on disk.
        header(R.string.clear);
        assertTrue(until(() -> !qbt("info", "").contains("bt-b")));
        assertTrue(new File(done, "bt-b").exists());
        // Lets the list refresh after the clear before the long press looks for bt-a.
        phone.runFor(3000);
        row(R.id.tv_filename, "bt-a").performLongClick();
        phone.answerDialog();
        assertTrue(until(() -> !qbt("info", "").contains("bt-a")));
    }

    /** Tap a BT task, untick a file, Save: the NAS skips that file. */
    @Test
    public void btTaskFilesSave() throws Exception {
        // A two-file torrent named "two", whose files appear as two/a.txt and two/b.txt below.
        String t = "d4:infod5:filesld6:lengthi100e4:pathl5:a.txteed6:lengthi200e4:pathl5:b.txteee4:name3:two12:piece lengthi16384e6:pieces0:ee";
        Files.write(new File(nasDir, "public/two.torrent").toPath(), t.getBytes(StandardCharsets.UTF_8));
        // The torrent is added by its NAS download link, so the NAS fetches the .torrent itself.
        qbt("add", "urls=" + URLEncoder.encode(link("two.torrent"), "UTF-8"));
        taskList();
        row(R.id.tv_filename, "two").performClick();
        assertNotNull(phone.runUntil(QtbTaskInfoActivity.class, 5000));
        // Tapping b.txt unticks it; the title's right button then saves.
        row(R.id.txt_name, "two/b.txt").performClick();
        phone.click(R.id.tv_title_right);
        // Takes the first task in the info list, which assumes this torrent is the only one
        // listed.
        String hash = JsonParser.parseString(qbt("info", "")).getAsJsonArray().get(0).getAsJsonObject().get("hash").getAsString();
        // The pattern needs a.txt before b.txt in the answer, with priority 1 (kept) and then 0
        // (skipped).
        assertTrue(until(() -> qbt("files", "hash=" + hash).matches(".*\"two/a.txt\".*\"priority\":1.*\"two/b.txt\".*\"priority\":0.*")));
        assertTrue(until(() -> phone.top() instanceof AriaNewActivity));
        assertEquals(text(R.string.txt_save_success), ShadowToast.getTextOfLatestToast());
    }

    /** Link tasks: pause/resume, pause all/resume all, clear completed and failed, long-press remove. */
    @Test
    public void linkTasks() throws Exception {
        // a is 64 << 20 = 67,108,864 bytes, large enough to still be running through the pause and
        // resume steps; b (100 bytes) completes; c points at a file that was never written, so it
        // fails.
        String a = ariaAdd(source("ln-a.bin", 64 << 20)), b = ariaAdd(source("ln-b.bin", 100)), c = ariaAdd(link("ln-c-missing.bin"));
        // Both finished tasks must be stopped, b complete and c in error, before the list opens,
        // so the clear step has something to remove.
        assertTrue(until(() -> aria("aria2.tellStatus", ",\"" + b + "\"").contains("\"complete\"") && aria("aria2.tellStatus", ",\"" + c + "\"").contains("\"error\"")));
        taskList();
        phone.runFor(1000);
        // Switches the task list to the link-download tab.
        phone.click(R.id.nav_link_download);
        tap("ln-a.bin", R.id.iv_control);
        assertTrue(until(() -> aria("aria2.tellStatus", ",\"" + a + "\"").contains("\"paused\"")));
        // The row's type label must read the "pause" text once the pause shows in the list.
        assertTrue(until(() -> text(R.string.pause).equals(((TextView) row(R.id.tv_filename, "ln-a.bin").findViewById(R.id.tv_type)).getText().toString())));
        tap("ln-a.bin", R.id.iv_control);
        assertTrue(until(() -> aria("aria2.tellStatus", ",\"" + a + "\"").contains("\"active\"")));
        header(R.string.txt_task_pause);
        assertTrue(until(() -> aria("aria2.tellStatus", ",\"" + a + "\"").contains("\"paused\"")));
        header(R.string.txt_task_continue);
        assertTrue(until(() -> aria("aria2.tellStatus", ",\"" + a + "\"").contains("\"active\"")));
        header(R.string.clear);
        // A request for zero entries returns an empty list, so the two answers match only once no
        // stopped task is left; both carry id 1, so the strings can be compared whole.
        assertTrue(until(() -> aria("aria2.tellStopped", ",0,10").equals(aria("aria2.tellStopped", ",0,0"))));
        phone.runFor(3000);
        row(R.id.tv_filename, "ln-a.bin").performLongClick();
        phone.answerDialog();
        // A long press and a confirmed dialog end with the task removed.
        assertTrue(until(() -> aria("aria2.tellStatus", ",\"" + a + "\"").contains("\"removed\"")));
    }

    /** The gear of the Offline folder (admin): others may no longer use offline download. */
    @Test
    public void adminForbidsOthers() throws Exception {
        offlineTile();
        phone.click(R.id.ibtn_title_right);
        assertNotNull(phone.runUntil(DownloadSetActivity.class, 5000));
        // The admin switch must be on at first; the test turns it off.
        CompoundButton sw = phone.top().findViewById(R.id.switch_auth_admin);
        assertTrue(until(sw::isChecked));
        // The switch is marked pressed, as a finger would leave it, before the click.
        sw.setPressed(true);
        sw.performClick();
        phone.answerDialog();
        // Status request body for the app/download endpoint; the session goes in the JSON body as
        // well as the URL.
        String status = "{\"method\":\"status\",\"session\":\"" + session.getSession() + "\",\"params\":{}}";
        // The NAS reports mode "admin" once only the admin may use offline download.
        assertTrue(until(() -> nas("/oneapi/v1/app/download", status).contains("\"mode\":\"admin\"")));
        assertFalse(sw.isChecked());
    }
}
