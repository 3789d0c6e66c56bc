/*
 * Drives OneSpaceService's music player through its Messenger under Robolectric, using three songs
 * whose URLs are registered with ShadowMediaPlayer at 3 s each. setUp binds the service, registers
 * a reply Messenger on the main looper and queues the songs starting at index 2. The tests then
 * send messages, run the main looper, and read the positions carried in replies, the title of the
 * latest notification, or the player's position. Message 65539 steps the play mode, which is read
 * back from SharedPreferences, and tearDown stops the player.
 */
package com.telvelia.yunpan.model.oneos.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.service.OneSpaceService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Next/previous and song end under the three play modes, through the service's Messenger as PlayingActivity drives it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayManagerTest {
    /**
     * Duration given to every song; idling this long plus one second lets a song end.
     */
    private static final int SONG_MS = 3000;
    private OneSpaceService service;
    private Messenger player;
    /**
     * Copies of every reply the service sends to the registered Messenger, in arrival order.
     */
    private final List<Message> replies = new ArrayList<>();
    private ArrayList<MusicInfo> songs;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(OneSpaceService.class);
        IBinder binder = service.onBind(new Intent(app, OneSpaceService.class));
        // Hands the service's binder to every connection the app has bound, as the system would on
        // connecting.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceConnected(new ComponentName(app, OneSpaceService.class), binder);
        }
        songs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String url = "http://127.0.0.1/oneapi/file/download?session=s&path=%2Fsong" + i + ".mp3";
            // ShadowMediaPlayer refuses data sources it has no media info for; each URL is
            // registered with a 3000 ms duration and no preparation delay, and its MusicInfo uses
            // the same URL.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
            songs.add(new MusicInfo("song" + i, "", "", 0, null, url, false));
        }
        player = new Messenger(service.getIBinder());
        // Registers the reply Messenger with message 65540; its replies are handled on the main
        // looper.
        Message register = Message.obtain(null, 65540);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the looper recycles the message after handleMessage
                // returns.
                replies.add(Message.obtain(msg));
            }
        });
        player.send(register);
        // Queues the songs with arg1 2, the index playback starts from.
        Message queue = Message.obtain(null, 65542, 2, 0);
        Bundle data = new Bundle();
        data.putSerializable("playing_activity_data_key", songs);
        queue.setData(data);
        player.send(queue);
        idle();
    }

    @After
    public void tearDown() {
        service.stopMusicPlayer();
    }

    @Test
    public void nextAndPreviousFollowThePlayMode() throws Exception {
        // order: the last song wraps to the first, the first has no previous
        assertEquals(0, press(1048579, 131076));
        assertEquals("song0", playingTitle());
        // Traced from index 2: 1048579 gives 0, then 1048578 from 0 stays at 0, and 1048579 again
        // gives 1.
        assertEquals(0, press(1048578, 131077));
        assertEquals(1, press(1048579, 131076));
        // a song that ends goes on to the next one
        idleFor(SONG_MS + 1000);
        // idleFor advances the looper clock 4000 ms, past song1's 3000 ms, so its end moves on to
        // position 2.
        assertEquals(2, lastPosition(131076));

        // repeat one: the ended song starts over, the buttons still step
        player.send(Message.obtain(null, 65539));
        idle();
        // 65539 steps the stored mode 0, 1, 2 and back to 0, checked after each step.
        assertEquals(1, (int) SharedPreferencesHelper.get("sp_play_mode", 0));
        // Replies are cleared so that a missing 131076 reply after the song ends reads as -1.
        replies.clear();
        idleFor(SONG_MS + 1000);
        assertEquals(-1, lastPosition(131076));
        // From position 2 the press still wraps to 0 in this mode.
        assertEquals(0, press(1048579, 131076));

        // shuffle: any song of the list
        player.send(Message.obtain(null, 65539));
        idle();
        assertEquals(2, (int) SharedPreferencesHelper.get("sp_play_mode", 0));
        // Each of five presses must land within the three songs, and the notification must name
        // that same song.
        for (int i = 0; i < 5; i++) {
            int next = press(1048579, 131076);
            assertTrue(next >= 0 && next < 3);
            assertEquals("song" + next, playingTitle());
        }
        player.send(Message.obtain(null, 65539));
        idle();
        assertEquals(0, (int) SharedPreferencesHelper.get("sp_play_mode", 0));
    }

    /** A song picked from the list after another was paused starts at its beginning; the paused one picked again resumes. */
    @Test
    public void pickedSongStartsAtItsBeginning() throws Exception {
        // Song2, queued in setUp, plays 1.5 s before the pause, and picking song0 must start it
        // below 1000 ms.
        idleFor(1500);
        player.send(Message.obtain(null, 65537, 262145, 0)); // pause song2 at 1.5 s
        idle();
        pick(0);
        assertTrue(playerPosition() < 1000);
        idleFor(1500);
        player.send(Message.obtain(null, 65537, 262145, 0));
        idle();
        // Song0 played 1.5 s and was paused, so picking it again must resume at 1500 ms or later.
        pick(0);
        assertTrue(playerPosition() >= 1500);
    }

    /**
     * Sends the same queue message as setUp, with the picked index in arg1.
     */
    private void pick(int index) throws Exception {
        Message queue = Message.obtain(null, 65542, index, 0);
        Bundle data = new Bundle();
        data.putSerializable("playing_activity_data_key", songs);
        queue.setData(data);
        player.send(queue);
        idle();
    }

    private int playerPosition() throws Exception {
        // Reads MusicPlayManager's private mediaPlayer field by reflection from its singleton.
        Field field = MusicPlayManager.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return ((MediaPlayer) field.get(MusicPlayManager.getInstance())).getCurrentPosition();
    }

    /**
     * Replies are cleared first, so the position returned comes only from this press.
     */
    private int press(int what, int reply) throws Exception {
        replies.clear();
        player.send(Message.obtain(null, what));
        idle();
        return lastPosition(reply);
    }

    /**
     * Keeps the arg1 of the last reply with this code, or -1 if none arrived.
     */
    private int lastPosition(int reply) {
        int position = -1;
        for (Message m : replies) {
            if (m.what == reply) {
                position = m.arg1;
            }
        }
        return position;
    }

    private String playingTitle() {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Takes the title extra of the most recently listed notification; with none posted, get
        // fails with an index error.
        return all.get(all.size() - 1).extras.getString(Notification.EXTRA_TITLE);
    }

    private void idle() {
        // Runs only the tasks already due, without moving the clock; idleFor also advances the
        // clock, so timed events such as a song's end fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }
}
