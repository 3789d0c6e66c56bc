/*
 * Starts a local NasServer on a port it picks, opens a NAS session with the access method and
 * token "t", and installs that session for user 10001 before the database is set up. The test
 * writes one MiB of seeded random bytes, uploads it with UploadManager and downloads it back with
 * DownloadManager. Each element's setLength override stalls its worker after the first bytes, so
 * pauseResumeAndWait can pause mid-file, check the partial offset, resume, and poll until the
 * queue empties. The downloaded copy must match the source, and the history must hold two finished
 * records.
 */
package com.telvelia.yunpan.model.oneos.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.TransferHistory;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.db.dao.TransferHistoryDao;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Settings;
import standin.cloud.CloudState;
import standin.nas.NasServer;

/**
 * A phone file goes to the NAS stand-in and comes back byte for byte through the upload and
 * download queues, each paused mid-transfer and resumed from where it stopped; both land in the transfer history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferThreadsTest {
    private NasServer nas;
    private String sn;
    private File nasHome;

    @Before
    public void start() throws Exception {
        Settings settings = Settings.load();
        // Only token "t" maps to uid 10001, the same uid used in UserInfo and nasHome; any other
        // token resolves to null.
        nas = new NasServer(settings, "NAS1", new CloudState(settings) {
            @Override
            public synchronized Long uidForAccessToken(String token) {
                return "t".equals(token) ? 10001L : null;
            }
        });
        String ip = settings.get("device.NAS1.vip");
        // The port returned here, not a fixed one, builds the URL below and the DeviceInfo.
        int port = nas.start(0);
        sn = settings.get("device.NAS1.sn");
        nasHome = new File(settings.get("device.NAS1.folder"), "home/10001");
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/oneapi/user").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            // No session exists yet, so it is empty; the token must be "t" to match the override
            // above.
            os.write("{\"method\":\"access\",\"session\":\"\",\"params\":{\"token\":\"t\"}}".getBytes(StandardCharsets.UTF_8));
        }
        // The "\A" delimiter makes Scanner return the whole response body as one token for
        // JSONObject.
        try (InputStream is = c.getInputStream(); Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
            String session = new JSONObject(s.next()).getJSONObject("data").getString("session");
            // The session string from the NAS answer is what the transfer managers send; uid 10001
            // ties their work to nasHome and to the history query below.
            LoginManage.getInstance().setLoginSession(new LoginSession(
                    new UserInfo("10001", "m", "", 1, 10001, 100, 0, 1L, false, true),
                    new DeviceInfo("m", sn, "NAS", ip, String.valueOf(port), "d", 1L),
                    new UserSettings("1"), session, true, 1L));
        }
        // Transfer history is read through TransferHistoryDao, which needs DBHelper set up on the
        // Robolectric application.
        DBHelper.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        nas.stop();
        // LoginManage is a shared instance, so the session is cleared to keep it from leaking into
        // later tests.
        LoginManage.getInstance().setLoginSession(null);
    }

    @Test
    public void uploadAndDownloadResumeAfterPause() throws Exception {
        byte[] data = new byte[1 << 20];
        // 1 << 20 is 1,048,576 bytes; the fixed seed 8 makes the content the same on every run.
        new Random(8).nextBytes(data);
        File dir = Files.createTempDirectory("transfer").toFile();
        // nanoTime in the name keeps this run's file distinct from any earlier copy left in the
        // NAS home.
        File src = new File(dir, "transfer-" + System.nanoTime() + ".bin");
        File back = new File(dir, "dl/" + src.getName());
        Files.write(src.toPath(), data);
        // File.deleteOnExit deletes in reverse order of registration, so back and src go first,
        // then the dl folder, then dir, each folder after its contents.
        dir.deleteOnExit();
        back.getParentFile().deleteOnExit();
        src.deleteOnExit();
        back.deleteOnExit();
        new File(nasHome, src.getName()).deleteOnExit();

        // One latch per direction, each counted down once by holdAfterFirstBytes when that
        // transfer first reports progress.
        CountDownLatch upMoved = new CountDownLatch(1), downMoved = new CountDownLatch(1);
        UploadManager up = new UploadManager();
        up.enqueue(new UploadElement(src, "/", false) {
            @Override
            public void setLength(long length) {
                super.setLength(length);
                holdAfterFirstBytes(length, upMoved);
            }
        });
        // Upload elements are looked up by the local source path.
        pauseResumeAndWait(up, src.getPath(), upMoved);

        OneOSFile remote = new OneOSFile();
        remote.setPath("/" + src.getName());
        remote.setName(src.getName());
        DownloadManager down = new DownloadManager();
        down.enqueue(new DownloadElement(remote, new File(dir, "dl").getPath()) {
            @Override
            public void setLength(long length) {
                super.setLength(length);
                holdAfterFirstBytes(length, downMoved);
            }
        });
        // Download elements are looked up by the remote path; the file lands in dir/dl, which is
        // where back points.
        pauseResumeAndWait(down, remote.getPath(), downMoved);

        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        // History is filtered by uid 10001 and the NAS serial; exactly two records are expected,
        // one for each direction, both complete.
        List<TransferHistory> history = TransferHistoryDao.all(10001, sn);
        assertEquals(2, history.size());
        assertTrue(history.get(0).getIsComplete() && history.get(1).getIsComplete());
    }

    /** The transfer thread stops after its first bytes until the pause interrupts it, so the pause falls mid-transfer. */
    private static void holdAfterFirstBytes(long length, CountDownLatch moved) {
        // The latch count acts as a once-only switch. With a first call of, say, length 4096, the
        // count goes from 1 to 0 and the thread sleeps. After the resume, count 0 lets every call
        // pass at once.
        if (length > 0 && moved.getCount() > 0) {
            moved.countDown();
            try {
                // The 60 s sleep is only an upper bound; the pause interrupts it.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the caller still see the interrupt that the
                // pause delivered.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Pauses once the first bytes have moved, resumes from the offset reached, waits for the end. */
    private static void pauseResumeAndWait(TransferManager<?> queue, String path, CountDownLatch moved) throws InterruptedException {
        // The element is fetched before anything else because a finished element leaves the
        // transfer list, and the loop below keeps reading its state.
        TransferElement element = queue.findElement(path);
        assertTrue(moved.await(20, TimeUnit.SECONDS));
        assertTrue(queue.pause(path));
        assertEquals(TransferState.PAUSE, element.getState());
        // An offset strictly between 0 and the size proves the pause fell mid-file, so the resume
        // has to continue from a partial offset.
        assertTrue(element.getOffset() > 0 && element.getOffset() < element.getSize());
        queue.resume(path);
        long end = System.currentTimeMillis() + 60000;
        // Polling ends on an empty list, on FAILED, or after 60 s; the assertion after it tells
        // these apart.
        while (!queue.getTransferList().isEmpty() && element.getState() != TransferState.FAILED
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(TransferState.COMPLETE, element.getState());
    }
}
