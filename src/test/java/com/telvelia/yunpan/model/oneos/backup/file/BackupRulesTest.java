/*
 * Runs BackupAlbumManager against a NasServer for one phone folder recorded in the backup table
 * with a last time one hour ago. It then checks which files appear in the matching NAS folder. The
 * folder holds an older picture, a newer one, a video, a dot-named picture and a sibling folder,
 * and the NAS listing, which ignores dot names, must show new.jpg only. A manager started on a
 * mobile network with Wi-Fi only set must create nothing within two seconds. A second one on Wi-Fi
 * must copy new.jpg, then pick up later.jpg written while it runs, and move the record's time to
 * that file's modification time.
 */
package com.telvelia.yunpan.model.oneos.backup.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvelia.yunpan.constant.Constants;
import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.dao.BackupFileDao;
import com.telvelia.yunpan.model.oneos.api.NasApiTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Photo auto-backup: only pictures of the chosen folder newer than its last backup go to the
 * NAS, new ones as they appear, and none while "Wi-Fi only" is set without Wi-Fi.
 */
public class BackupRulesTest extends NasApiTestBase {

    @Test
    public void newPicturesOfChosenFoldersGoToTheNasOnlyOnWifiWhenAsked() throws Exception {
        File phone = Files.createTempDirectory("backup").toFile();
        // The album name carries nanoTime, so its NAS folder is unique to this run; the sibling
        // folder B is never recorded.
        File album = new File(phone, "A" + System.nanoTime()), other = new File(phone, "B");
        long last = System.currentTimeMillis() - 3600_000;
        write(new File(album, "old.jpg"), last - 1000);
        write(new File(album, "new.jpg"), last + 1000);
        write(new File(album, "clip.mp4"), last + 1000);
        write(new File(album, ".hidden.jpg"), last + 1000);
        write(new File(other, "b.jpg"), last + 1000);
        long uid = session.getUserInfo().getUid();
        String sn = session.getDeviceInfo().getSn();
        // The record for the album starts at time last; getBackupInfo with the same uid, serial,
        // path and 2 reads it back later.
        BackupFileDao.insertBackupFile(new BackupFile(null, uid, sn, album.getPath(), true, 2, 2, last, 0));
        // Where the album's copy is expected in user 10001's home on the NAS: the backup constant
        // followed by the album name.
        File nasAlbum = new File(settings.get("device.NAS1.folder"),
                "home/10001" + Constants.PRE_BANCKUP_PICTURE_BY_FOLDER + album.getName());

        session.getUserSettings().setIsBackupAlbumOnlyWifi(true);
        // With Wi-Fi only set and a mobile network active, this manager runs for two seconds and
        // is cancelled and destroyed before the check that no NAS folder exists.
        network(ConnectivityManager.TYPE_MOBILE);
        BackupAlbumManager onMobile = new BackupAlbumManager(session, RuntimeEnvironment.getApplication());
        onMobile.startBackup();
        Thread.sleep(2000);
        onMobile.cancel();
        onMobile.onDestroy();
        assertFalse(nasAlbum.exists());

        // On Wi-Fi the second manager must copy new.jpg, then later.jpg, without being restarted.
        network(ConnectivityManager.TYPE_WIFI);
        BackupAlbumManager onWifi = new BackupAlbumManager(session, RuntimeEnvironment.getApplication());
        onWifi.startBackup();
        waitFor(nasAlbum, "new.jpg");
        File later = new File(album, "later.jpg");
        write(later, System.currentTimeMillis());
        waitFor(nasAlbum, "later.jpg", "new.jpg");
        // The NAS holds the file before the phone has read its answer; the folder's time moves then.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && BackupFileDao.getBackupInfo(uid, sn, album.getPath(), 2).getTime() < later.lastModified(); ) Thread.sleep(100);
        onWifi.cancel();
        onWifi.onDestroy();
        // After the wait the record's time must equal later.jpg's modification time exactly.
        assertEquals(later.lastModified(), BackupFileDao.getBackupInfo(uid, sn, album.getPath(), 2).getTime());
        // Removes the NAS copies and their folder, so a later run starts without them.
        for (File f : nasAlbum.listFiles()) {
            f.delete();
        }
        nasAlbum.delete();
    }

    /**
     * Creates the parent folders, writes three bytes, and sets the modification time that places
     * the file before or after the record's time.
     */
    private static void write(File file, long time) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        file.setLastModified(time);
    }

    /**
     * Installs a connected active network of the given type on the shadow ConnectivityManager.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits until the NAS folder holds exactly these files. */
    private static void waitFor(File dir, String... names) throws InterruptedException {
        // Sets compare without regard to order; a missing folder counts as empty. The loop polls
        // every 100 ms for up to 15 s, and the final assertion shows both sets on timeout.
        TreeSet<String> want = new TreeSet<>(Arrays.asList(names)), got = new TreeSet<>();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            String[] list = dir.list((d, n) -> !n.startsWith("."));
            got = list == null ? new TreeSet<>() : new TreeSet<>(Arrays.asList(list));
            if (got.equals(want)) break;
        }
        assertEquals(want, got);
    }
}
