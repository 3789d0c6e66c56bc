/*
 * Runs offline download tasks on a NasServer through the aria2 and qBittorrent request classes, as
 * the session user set up by NasApiTestBase. Each helper attaches a listener from listener()
 * paired with r, sends one request, and reads the arguments that await(r) returns, so requests run
 * one after another. The link test takes one aria2 task through pause, resume, completion and
 * deletion. The torrent test serves its payload as a web seed from the NAS's own public folder.
 * The last test sets and reads who may use offline downloads, and clean() removes what this
 * instance wrote.
 */
package com.telvelia.yunpan.model.oneos.api.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvelia.yunpan.model.oneos.api.NasApiTestBase;
import com.telvelia.yunpan.model.oneos.aria.AriaCmd;
import com.telvelia.yunpan.model.oneos.aria.AriaInfo;
import com.telvelia.yunpan.model.oneos.aria.AriaStatus;
import com.telvelia.yunpan.model.oneos.aria.AriaUtils;
import com.telvelia.yunpan.model.oneos.qbt.QbtAction;
import com.telvelia.yunpan.model.oneos.qbt.QbtContants;
import com.telvelia.yunpan.model.oneos.qbt.QbtTaskInfo;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.GsonUtils;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/** Offline downloads on the NAS stand-in: a link (aria2) and a torrent (qBittorrent) land in the download folder. */
public class OfflineDownloadApiTest extends NasApiTestBase {
    /**
     * Holds the arguments of the latest callback; it is shared by all the helpers, each of which
     * waits on it before returning.
     */
    private final AtomicReference<Object[]> r = new AtomicReference<>();
    /**
     * Unique per test instance, so clean() deletes only the files made by this run in the public
     * and download folders.
     */
    private final String prefix = "offline-" + System.nanoTime();

    @After
    public void clean() {
        for (String dir : new String[]{"public", "download/complete"}) {
            // listFiles returns null for a missing folder, which the loop guard allows for.
            File[] in = new File(settings.get("device.NAS1.folder"), dir).listFiles((d, n) -> n.contains(prefix));
            for (int i = 0; in != null && i < in.length; i++) in[i].delete();
        }
    }

    /** A file of the NAS's own public folder and the loopback link that downloads it. */
    private String source(String name, byte[] data) throws Exception {
        Files.write(new File(settings.get("device.NAS1.folder"), "public/" + name).toPath(), data);
        // The path is URL-encoded, so public/x.bin travels as public%2Fx.bin, next to the session
        // query parameter.
        return "http://" + ip + ":" + port + "/oneapi/file/download?session=" + session.getSession()
                + "&path=" + URLEncoder.encode("public/" + name, "UTF-8");
    }

    private File downloaded(String name) {
        return new File(settings.get("device.NAS1.folder"), "download/complete/" + name);
    }

    /**
     * Sends one aria2 action to /jsonrpc with a URI or a gid as content, and returns the first
     * callback argument: the new gid for ADD_URI, the same gid for FORCEPAUSE, and a status JSON
     * string for GET_TASK_STATUS.
     */
    private Object aria(AriaCmd.AriaAction action, String content) throws Exception {
        AriaCmd cmd = new AriaCmd();
        cmd.setEndUrl("/jsonrpc");
        cmd.setAction(action);
        cmd.setContent(content);
        OneOSAriaTaskAPI api = new OneOSAriaTaskAPI(session);
        api.setOnListener(listener(OneOSAriaTaskAPI.OnTaskListener.class, r));
        api.doOperateAriaTask(cmd);
        return await(r)[0];
    }

    /**
     * True when the gid is among the tasks returned by the list request built with parameter 2;
     * the link test expects a completed task there and a deleted one absent.
     */
    private boolean stopped(String gid) throws Exception {
        OneOSAriaTaskAPI api = new OneOSAriaTaskAPI(session);
        api.setOnListener(listener(OneOSAriaTaskAPI.OnTaskListener.class, r));
        api.initAriaCmdParam(2);
        api.getTaskList();
        for (AriaInfo info : AriaUtils.getAriaList((String) await(r)[0])) if (info.getGid().equals(gid)) return true;
        return false;
    }

    @Test
    public void linkTaskPausesResumesFinishesAndIsDeleted() throws Exception {
        // 3 << 20 bytes (3 MiB) of random data from a fixed seed, compared byte for byte once
        // downloaded.
        byte[] data = new byte[3 << 20];
        new Random(9).nextBytes(data);
        String gid = (String) aria(AriaCmd.AriaAction.ADD_URI, source(prefix + ".bin", data));
        // The forced pause answers with the same gid, and the status must read paused before the
        // resume.
        assertEquals(gid, aria(AriaCmd.AriaAction.FORCEPAUSE, gid));
        assertEquals("paused", status(gid).getStatus());
        aria(AriaCmd.AriaAction.RESUME, gid);
        AriaStatus status = status(gid);
        // Polls the status every 200 ms for up to 30 s; the assertion after the loop reports the
        // last status on timeout.
        for (long end = System.currentTimeMillis() + 30000; !"complete".equals(status.getStatus()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            status = status(gid);
        }
        assertEquals("complete", status.getStatus());
        // The task reports a NAS-side path under /sata/download/complete/; only its file name is
        // used to find the file in the local download folder.
        String path = status.getFiles().get(0).getPath();
        assertTrue(path.startsWith("/sata/download/complete/"));
        assertArrayEquals(data, Files.readAllBytes(downloaded(FileUtils.getFileName(path)).toPath()));
        assertTrue(stopped(gid));
        aria(AriaCmd.AriaAction.DELETE, gid);
        assertFalse(stopped(gid));
    }

    /**
     * Decodes the status JSON string answered for GET_TASK_STATUS into AriaStatus.
     */
    private AriaStatus status(String gid) throws Exception {
        return GsonUtils.decodeJSON((String) aria(AriaCmd.AriaAction.GET_TASK_STATUS, gid), AriaStatus.class);
    }

    @Test
    public void torrentWithWebSeedFinishesAndIsDeletedWithItsFile() throws Exception {
        byte[] data = new byte[1 << 20];
        new Random(10).nextBytes(data);
        String name = prefix + ".iso", seed = source("seed-" + name, data);
        File torrent = File.createTempFile("offline-", ".torrent");
        torrent.deleteOnExit();
        // Hand-written bencode: a dictionary whose url-list holds the seed link and whose info
        // dictionary holds length, name, a piece length of 262144 and an empty pieces string. Each
        // string is prefixed by its character count.
        Files.write(torrent.toPath(), ("d8:url-list" + seed.length() + ":" + seed + "4:infod6:lengthi" + data.length + "e4:name" + name.length()
                + ":" + name + "12:piece lengthi262144e6:pieces0:ee").getBytes(StandardCharsets.UTF_8));

        QbtManageTaskAPI manage = new QbtManageTaskAPI(session);
        manage.setOnListener(listener(QbtManageTaskAPI.OnManageListener.class, r));
        // The torrent upload and the magnet add must each call back with no arguments.
        manage.uploadBtTorrent(torrent.getPath(), torrent.getName());
        assertEquals(0, await(r).length);
        // The magnet task is checked later to be still in the metaDL state.
        manage.addUrl("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=nothing-to-fetch");
        assertEquals(0, await(r).length);

        QbtTaskInfo task = torrent(name);
        // Polls every 200 ms for up to 30 s until the torrent reaches pausedUP; the progress check
        // after the loop fails if it never finished.
        for (long end = System.currentTimeMillis() + 30000; !task.getState().equals("pausedUP") && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            task = torrent(name);
        }
        assertEquals(1f, task.getProgress(), 0);
        // The state that was reached and the two seeding states must all map to
        // TASK_STATUS_COMPLETE; each state also serves as the assertion message.
        for (String seeding : new String[]{task.getState(), "stalledUP", "uploading"}) { // finished, seeding or not
            assertEquals(seeding, QbtContants.TASK_STATUS_COMPLETE, QbtContants.getQbtTaskStatus(seeding));
        }
        assertArrayEquals(data, Files.readAllBytes(downloaded(name).toPath()));
        assertEquals("metaDL", torrent("nothing-to-fetch").getState());

        // DELETESHIFT removes the task together with its downloaded file; the callback is awaited
        // before both are checked.
        manage.manage(QbtAction.DELETESHIFT, task.getHash());
        await(r);
        assertFalse(downloaded(name).exists());
        assertEquals(null, torrent(name));
    }

    /**
     * Looks the task up by name in the list for "all" and returns null when it is absent, which
     * the deletion check relies on.
     */
    private QbtTaskInfo torrent(String name) throws Exception {
        QbtGetTorrentListAPI api = new QbtGetTorrentListAPI(session);
        api.setOnListener(listener(QbtGetTorrentListAPI.OnGetTaskListener.class, r));
        api.getTask("all");
        for (QbtTaskInfo info : (ArrayList<QbtTaskInfo>) await(r)[0]) if (info.getName().equals(name)) return info;
        return null;
    }

    @Test
    public void adminSetsWhoMayUseOfflineDownload() throws Exception {
        // Setting admin answers admin, a later call with an empty argument still answers admin,
        // and the auth status then reads 1.
        OneOSAuthConfAPI conf = new OneOSAuthConfAPI(session);
        conf.setOnListener(listener(OneOSAuthConfAPI.OnAuthConfListener.class, r));
        conf.conf("admin");
        assertEquals("admin", await(r)[0]);
        conf.conf("");
        assertEquals("admin", await(r)[0]);
        OneOSAuthStatusAPI status = new OneOSAuthStatusAPI(session);
        status.setOnListener(listener(OneOSAuthStatusAPI.OnGetAuthStatusListener.class, r));
        status.getAuth();
        assertEquals(1, await(r)[0]);
    }
}
