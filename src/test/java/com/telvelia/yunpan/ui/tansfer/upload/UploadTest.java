/*
 * Uploads files from the phone to the signed-in user's home on the NAS and checks the bytes that
 * arrive in the NAS folder. Two tests go through the UI flow in pickFileAndFolder, which creates a
 * phone file, ticks it in the upload screen and chooses My files/Music, then press Upload on Wi-Fi
 * or on mobile data. The third hands two files to LauncherActivity in a SEND_MULTIPLE intent. Each
 * polls with phone.step() until the file lands or a time limit passes.
 */
package com.telvelia.yunpan.ui.tansfer.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.PhoneHost;
import standin.PhoneTest;
import standin.Settings;

/**
 * "+" → Files → tick a phone file → choose a NAS folder → Upload: the file lands in that folder.
 * Files another app shares (SEND_MULTIPLE to LauncherActivity) go to "My files" once logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends PhoneTest {

    @Test
    public void pickedPhoneFileIsUploadedToTheChosenFolder() throws Exception {
        // The nanoTime suffix makes the content differ on each run, so an old file in the folder
        // cannot pass the byte comparison.
        byte[] data = ("upload " + System.nanoTime()).getBytes("UTF-8");
        File landed = pickFileAndFolder(data);
        phone.click(R.id.btn_upload);
        // The toast confirms the file was queued, before any transfer completes.
        assertEquals("Added to the transfer list", ShadowToast.getTextOfLatestToast());
        // Waits up to 15 s; if the file never lands, readAllBytes throws NoSuchFileException and
        // the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!landed.isFile() && System.currentTimeMillis() < end) phone.step();
        assertArrayEquals(data, Files.readAllBytes(landed.toPath()));
    }

    /** The upload on mobile data, with the tip on (a new user's setting): cancel queues nothing, going on queues the file. */
    @Test
    public void offWifiTheUploadAsksFirst() throws Exception {
        byte[] data = ("mobile " + System.nanoTime()).getBytes("UTF-8");
        File landed = pickFileAndFolder(data);
        // Switches the phone to mobile data, so Upload asks before queuing.
        PhoneHost.network(ConnectivityManager.TYPE_MOBILE);
        phone.click(R.id.btn_upload);
        phone.clickDialogText("Cancel");
        phone.runFor(1000);
        // Cancel must leave the upload queue empty.
        assertTrue(MyApplication.getService().getUploadList().isEmpty());
        phone.click(R.id.btn_upload);
        // The second time the dialog is confirmed, and the same file must land.
        phone.answerDialog();
        long end = System.currentTimeMillis() + 15000;
        while (!landed.isFile() && System.currentTimeMillis() < end) phone.step();
        assertArrayEquals(data, Files.readAllBytes(landed.toPath()));
    }

    /** Signs in, "+" → Files, ticks a new phone file holding data, chooses "My files/Music": returns where it will land. */
    private File pickFileAndFolder(byte[] data) throws Exception {
        // The name is unique per run; the file lives in the phone's external storage, where the
        // upload screen lists it.
        File src = new File(Environment.getExternalStorageDirectory(), "upload-" + System.nanoTime() + ".txt");
        Files.write(src.toPath(), data);
        // home/10001 is the signed-in user's home on the NAS, which "My files" maps to.
        File landed = new File(Settings.load().get("device.NAS1.folder"), "home/10001/Music/" + src.getName());
        // Deleted when the JVM exits.
        landed.deleteOnExit();
        phone.signIn();
        phone.click(R.id.ib_add);
        // Position 3 of the "+" menu opens the upload screen for files.
        phone.clickItem(R.id.type_view, 3);
        assertNotNull(phone.runUntil(UploadActivity.class, 5000));
        phone.runFor(500);
        ListView list = PhoneHost.find(phone.top().findViewById(R.id.listview_filelist), ListView.class);
        int index = 0;
        while (!src.equals(((LocalFile) list.getAdapter().getItem(index + list.getHeaderViewsCount())).getFile())) index++;
        phone.clickItem(R.id.listview_filelist, index);
        phone.click(R.id.btn_upload_path);
        // Each folder level is picked by its text in the dialog, with 1000 ms for the next level
        // to load.
        phone.clickDialogText("My files");
        phone.runFor(1000);
        phone.clickDialogText("Music");
        phone.runFor(1000);
        // Confirms the chosen folder.
        phone.answerDialog();
        return landed;
    }

    @Test
    public void sharedFilesAreUploadedOnceLoggedIn() throws Exception {
        // Shared files go to the user's home folder itself, not a subfolder.
        File home = new File(Settings.load().get("device.NAS1.folder"), "home/10001");
        String n = "shared-" + System.nanoTime();
        ArrayList<Uri> uris = new ArrayList<>();
        // Two files named n1 and n2, holding "1" and "2", so the second's content can be told from
        // the first's.
        for (String s : new String[]{"1", "2"}) {
            File f = new File(Environment.getExternalStorageDirectory(), n + s);
            Files.write(f.toPath(), s.getBytes("UTF-8"));
            uris.add(Uri.fromFile(f));
        }
        phone.signIn();
        // ACTION_SEND_MULTIPLE with the file URIs in EXTRA_STREAM, sent after sign-in.
        phone.launch(LauncherActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        File second = new File(home, n + "2");
        long end = System.currentTimeMillis() + 20000;
        while (!(second.isFile() && new File(home, n + "1").isFile()) && System.currentTimeMillis() < end) phone.step();
        assertEquals("2", new String(Files.readAllBytes(second.toPath()), "UTF-8"));
    }
}
