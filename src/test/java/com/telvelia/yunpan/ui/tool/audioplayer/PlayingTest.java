/*
 * Plays audio files from the NAS in PlayingActivity and checks that its buttons, seek bar, loop
 * mode, playlist popup and notification drive playback. open() signs in, writes two small .mp3
 * files to the user's home, registers each file's stream URL with ShadowMediaPlayer and opens the
 * first from the Music tile. The tests then act through the screen or the notification and wait
 * with phone.until() for the title, the play icon or the notification list to change. Whether a
 * song plays is read from the pause button's drawable.
 */
package com.telvelia.yunpan.ui.tool.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.music.MusicInfo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.cloud.CloudActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.PhoneHost;
import standin.PhoneTest;

/** An audio file tapped in the Music tile plays in PlayingActivity; its buttons, seek bar, list and notification drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlayingTest extends PhoneTest {
    /**
     * Unique per test instance, so songs from earlier runs in the same folder do not match.
     */
    private final String tag = "song-" + System.nanoTime();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playPauseStepSeekModeListNotificationAndStop() throws Exception {
        PlayingActivity screen = open();
        TextView title = screen.findViewById(R.id.music_title_tv);
        String s0 = title.getText().toString();
        // The notification's title follows the song shown on screen.
        assertEquals(s0, notification().extras.getString(Notification.EXTRA_TITLE));
        String s1 = screen.mMusicList.get(1).getTitle();

        phone.click(R.id.music_pause_imgv);
        // When paused, notification action 0 is titled "Play".
        phone.until(() -> !playing(screen) && "Play".equals(notification().actions[0].title.toString()));
        phone.click(R.id.music_pause_imgv);
        phone.until(() -> playing(screen));
        phone.click(R.id.music_next_imgv);
        phone.until(() -> title.getText().toString().equals(s1));
        phone.click(R.id.music_prev_imgv);
        phone.until(() -> title.getText().toString().equals(s0));

        SeekBar bar = screen.findViewById(R.id.music_seekbar);
        // The listener is called directly to act out a drag and release at progress 50.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 50, true);
        drag.onStopTrackingTouch(bar);
        // The check expects progress 50 of the 600000 ms song registered in open() to land near
        // 300000 ms, so the current time starts with "05:".
        phone.until(() -> bar.getProgress() >= 50 && ((TextView) screen.findViewById(R.id.music_current_tv)).getText().toString().startsWith("05:"));

        // Each tap moves the loop mode on one step, in the order single cycle, random, list cycle;
        // three taps return to list cycle.
        for (int mode : new int[]{R.drawable.icon_single_cycle, R.drawable.icon_random_play, R.drawable.icon_list_cycle}) {
            phone.click(R.id.music_play_btn_loop_img);
            phone.until(() -> icon(screen, R.id.music_play_btn_loop_img) == mode);
        }

        phone.click(R.id.music_playing_list);
        View pop = shadowOf(app).getLatestPopupWindow().getContentView();
        ListView songs = pop.findViewById(R.id.listview_music);
        // The popup's list holds the songs in play order, the second being s1.
        assertEquals(s1, ((MusicInfo) songs.getAdapter().getItem(1)).getTitle());
        shadowOf(app).getLatestPopupWindow().dismiss();

        // Notification actions: 0 toggles play and pause, 1 goes to the next song, 2 removes the
        // notification.
        notification().actions[0].actionIntent.send();
        phone.until(() -> !playing(screen));
        notification().actions[1].actionIntent.send();
        phone.until(() -> title.getText().toString().equals(s1) && playing(screen));
        notification().actions[2].actionIntent.send();
        phone.until(() -> notifications().isEmpty());

        phone.click(R.id.music_pause_imgv);
        // Playing again after the close action posts a new notification.
        phone.until(() -> !notifications().isEmpty());
        phone.click(R.id.title_close_player);
        // The close button finishes the screen and removes the notification.
        assertTrue(screen.isFinishing());
        assertTrue(notifications().isEmpty());
    }


    /** The playlist: tapping a song's name plays that song. */
    @Test
    public void playlistTapPlaysTheSong() throws Exception {
        PlayingActivity screen = open();
        TextView title = screen.findViewById(R.id.music_title_tv);
        String s1 = screen.mMusicList.get(1).getTitle();
        phone.click(R.id.music_playing_list);
        ListView songs = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listview_music);
        // Builds a fresh row view for song 1 and clicks its name view, which the adapter wires to
        // play that song.
        songs.getAdapter().getView(1, null, songs).findViewById(R.id.txt_music_name).performClick();
        phone.until(() -> title.getText().toString().equals(s1) && playing(screen));
    }

    /** Signs in, puts two songs in the home folder, opens the first from the Music tile: it plays. */
    private PlayingActivity open() throws Exception {
        phone.signIn();
        File home = new File(standin.Settings.load().get("device.NAS1.folder"), "home/10001");
        // 64 zero bytes per file; the player never decodes them, as playback comes from
        // ShadowMediaPlayer.
        for (int i = 1; i <= 2; i++) Files.write(new File(home, tag + "-" + i + ".mp3").toPath(), new byte[64]);
        // Position 2 of the home grid opens the Music tile.
        phone.clickItem(R.id.second_list_gridview, 2);
        CloudActivity cloud = (CloudActivity) phone.runUntil(CloudActivity.class, 30000);
        // Waiting for the second song makes sure both are listed before URLs are registered.
        phone.until(() -> row(cloud, tag + "-2.mp3") >= 0);
        AdapterView<?> l = PhoneHost.find(cloud.findViewById(R.id.listview_filelist), AdapterView.class);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (!(l.getAdapter().getItem(i) instanceof OneOSFile)) continue;
            // Each file's open URL is what the player will be given, so media info is registered
            // under that data source.
            Uri url = Uri.parse(OneOSAPIs.genOpenUrl(LoginManage.getInstance().getLoginSession(), (OneOSFile) l.getAdapter().getItem(i)));
            // Duration 600000 ms and no preparation delay; ShadowMediaPlayer cannot prepare a data
            // source with no info registered.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        int first = 0;
        while (!(l.getAdapter().getItem(first) instanceof OneOSFile)) first++;
        // Calls the list's click listener directly with a freshly built row view for that
        // position.
        l.getOnItemClickListener().onItemClick(l, l.getAdapter().getView(first, null, l), first, 0);
        PlayingActivity screen = (PlayingActivity) phone.runUntil(PlayingActivity.class, 30000);
        TextView title = screen.findViewById(R.id.music_title_tv);
        String s0 = ((OneOSFile) l.getAdapter().getItem(first)).getName();
        phone.until(() -> title.getText().toString().equals(s0) && playing(screen));
        return screen;
    }

    /**
     * Returns the list index of the file entry with that exact name, or -1 if none is listed.
     */
    private static int row(CloudActivity cloud, String name) {
        AdapterView<?> l = PhoneHost.find(cloud.findViewById(R.id.listview_filelist), AdapterView.class);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            if (o instanceof OneOSFile && ((OneOSFile) o).getName().equals(name)) return i;
        }
        return -1;
    }

    private static int icon(PlayingActivity screen, int id) {
        // The resource id the ImageView's drawable was loaded from, as ShadowDrawable records it.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The play button offers "pause" while the song plays. */
    private static boolean playing(PlayingActivity screen) {
        return icon(screen, R.id.music_pause_imgv) == R.drawable.icon_pause;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification notification() {
        List<Notification> all = notifications();
        // The most recently posted notification; with none posted get(-1) throws.
        return all.get(all.size() - 1);
    }
}
