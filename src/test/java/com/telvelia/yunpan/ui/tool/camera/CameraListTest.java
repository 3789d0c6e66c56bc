package com.telvelia.yunpan.ui.tool.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.tool.videoplay.ChangeCameraActivity;
import com.telvelia.yunpan.ui.tool.videoplay.IndirectSettingsActivity;
import com.telvelia.yunpan.ui.tool.videoplay.VideoHelpActivity;
import com.telvelia.yunpan.ui.tool.videoplay.VideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.PhoneHost;

/** The camera list from Home's Camera tile, adding a camera, playing direct and indirect cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest extends CameraScreens {

    /**
     * The camera's PIN opens the player, which plays the day's recordings; pause, mute, a
     * screenshot file; the date strip loads yesterday's recordings, the time line moves 12 h on.
     */
    @Test
    public void directCameraPlaysAfterPin() {
        RecyclerView grid = cameraList();
        assertEquals(1, grid.getChildCount());
        assertEquals("Garage", ((TextView) grid.getChildAt(0).findViewById(R.id.camera_name)).getText().toString());
        Activity play = openPlayer(grid);
        assertPlays(play);
        phone.click(R.id.iv_on_off);
        assertEquals(R.drawable.selector_button_camera_mute, icon(play, R.id.iv_on_off));
        pause(play);
        File cache = clips();
        for (File f : cache.listFiles()) frames(f, Color.GRAY);
        int shots = screenshots().length;
        phone.click(R.id.iv_screenshot);
        assertEquals(shots + 1, screenshots().length);
        assertFalse(player(play).isPlaying()); // a screenshot taken while paused stays paused

        pickYesterday(play);
        String day = nas("~").getName().replace("-", "");
        phone.until(() -> Arrays.toString(cache.list()).contains(day + "00"));
        String beforeDrag = Arrays.toString(cache.list());
        drag(play.findViewById(R.id.time_line_control), -2880 * play.getResources().getDisplayMetrics().density, 0);
        phone.until(() -> Arrays.toString(cache.list()).contains(day + "12"));
        assertFalse(beforeDrag.contains(day + "12")); // reached by the drag, not by playing on
    }

    /** A screenshot shows the clip that is playing, also once the player has chained on to the next clip. */
    @Test
    public void screenshotOfTheClipPlaying() {
        Activity play = openPlayer(cameraList());
        assertPlays(play);
        pickYesterday(play); // a whole day of recordings, whatever the hour
        String day = nas("~").getName().replace("-", "");
        List<MediaPlayer> queue = ReflectionHelpers.getField(play, "mMediaPlayerCache");
        phone.until(() -> String.valueOf(ReflectionHelpers.<String>getField(play, "playVideoPath")).contains(day) && queue.size() > 1);
        MediaPlayer first = player(play);
        first.seekTo(first.getDuration()); // the recording ends once the next one waits behind it
        phone.until(() -> player(play) != first && player(play).isPlaying() && player(play).getCurrentPosition() > 2);
        DataSource playing = shadowOf(player(play)).getDataSource();
        for (File f : clips().listFiles()) frames(f, DataSource.toDataSource(f.getPath()).equals(playing) ? Color.BLUE : Color.RED);
        int before = screenshots().length;
        play.findViewById(R.id.iv_screenshot).performClick();
        File[] shots = screenshots();
        assertEquals(before + 1, shots.length);
        int pixel = BitmapFactory.decodeFile(shots[shots.length - 1].getPath()).getPixel(1, 1);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }

    /** "+" lists the account's cameras not on the NAS; the chosen one is added after its PIN. */
    @Test
    public void addCameraWithPin() {
        cameraList();
        phone.click(R.id.ibtn_title_right);
        Activity add = phone.runUntil(AddCameraActivity.class, 30000);
        RecyclerView rows = add.findViewById(R.id.recycler_view);
        phone.until(() -> rows.getChildCount() > 0);
        assertEquals(2, rows.getChildCount());
        assertEquals("Door", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_camera_name)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.cb_select).performClick();
        phone.runFor(300);
        phone.click(R.id.tv_title_right);
        Activity pin = phone.runUntil(PinCodeActivity.class, 30000);
        ((TextView) pin.findViewById(R.id.pin_view)).setText("1234");
        phone.until(pin::isFinishing);
        phone.returnResult(add, pin);
        phone.until(add::isFinishing);
        assertEquals(2, nasCameras().size());
    }

    /** Admin only: a member gets no "+", and a tap on a camera shows the tip and opens nothing. */
    @Test
    public void memberGetsTheTip() {
        RecyclerView grid = cameraList("880002");
        assertEquals(View.GONE, phone.top().findViewById(R.id.ibtn_title_right).getVisibility());
        grid.getChildAt(0).performClick();
        phone.step();
        phone.clickDialogText(phone.top().getString(R.string.please_login_onespace_with_admin));
        phone.runFor(1000);
        assertTrue(phone.top() instanceof CameraListActivity);
    }

    /** An indirect camera (a NAS folder) plays; the admin clears it; the empty tab's help opens. */
    @Test
    public void indirectCameraPlaysAndClears() {
        cameraList();
        phone.click(R.id.nav_indirect);
        View tab = ((CameraListActivity) phone.top()).getSupportFragmentManager().getFragments().get(1).getView();
        RecyclerView grid = PhoneHost.find(tab, RecyclerView.class);
        phone.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        Activity play = phone.runUntil(VideoPlayActivity.class, 30000);
        assertPlays(play);
        phone.until(() -> player(play).isPlaying() && player(play).getCurrentPosition() > 2);
        for (File f : clips().listFiles()) frames(f, Color.GRAY);
        int shots = screenshots().length;
        play.findViewById(R.id.iv_screenshot).performClick();
        assertEquals(shots + 1, screenshots().length);
        play.findViewById(R.id.tv_title_right).performClick(); // the title's "Change" text, hidden as the first commit sets it
        assertNotNull(phone.runUntil(ChangeCameraActivity.class, 30000));
        phone.top().finish();
        phone.runUntil(VideoPlayActivity.class, 30000);
        phone.click(R.id.ibtn_title_right);
        assertNotNull(phone.runUntil(IndirectSettingsActivity.class, 30000));
        phone.click(R.id.clean_storage_content);
        phone.answerDialog();
        phone.until(() -> !nas("public/xiaomi_camera_videos/5C02A1B2C3D4").exists());
        phone.top().finish();
        play.finish();
        assertNotNull(phone.runUntil(CameraListActivity.class, 30000));
        phone.until(() -> grid.getChildCount() == 0);
        ((ViewGroup) tab.findViewById(R.id.layout_empty)).getChildAt(4).performClick(); // help
        assertNotNull(phone.runUntil(VideoHelpActivity.class, 30000));
    }
}
