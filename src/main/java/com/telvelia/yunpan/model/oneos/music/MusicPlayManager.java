/*
 * Plays a queue of songs for the app's background service and keeps the notification and any
 * registered activity screens in step with it. initPlayer must run first: it builds the
 * MediaPlayer, the two broadcast receivers, audio focus, a one-second progress ticker and the
 * Messenger whose MyHandler turns client messages into playSong, nextSong, preSong, seeks and
 * play-mode changes. A song starts with play(), which prepares asynchronously; onPrepared then
 * calls resume(), which starts playback and pushes the song name, list position and playing state
 * to the clients. Shared state is the song list, the index position, the current song bean and
 * currentTime, the resume point in milliseconds.
 */
package com.telvelia.yunpan.model.oneos.music;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.service.OneSpaceService;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * 音乐播放的管理
 */
public class MusicPlayManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "MusicPlayManager";

    /**
     * Created eagerly when the class loads, but unusable until initPlayer has set the service,
     * player and messengers.
     */
    private static MusicPlayManager INSTANCE = new MusicPlayManager();

    private MusicBroadCast musicBroadCast;
    private AudioManager mAudioManager;
    private MediaPlayer mediaPlayer;
    public Messenger mServiceMessenger;

    private MyHandler myHandler;

    /**
     * Filled only by the 65542 message, which clears it and copies in the list sent by the client.
     */
    private List<MusicInfo> musicsList = new ArrayList<>();

    /**
     * Set to the list size whenever the 65542 message loads a list; nextSong and playSong bound
     * the index with this value rather than with musicsList.size().
     */
    private int musicsListSize; // 歌曲队列总数
    /**
     * The song that play(), the notification and updateSongPosition refer to; it is null until a
     * song has been chosen from the list.
     */
    private MusicInfo bean;
    /**
     * Milliseconds to resume from; zero means the next playSong starts the song from the beginning
     * through play() instead of resuming.
     */
    private int currentTime = 0;
    private MusicNotification musicNotification;
    private OneSpaceService mService;

    // 关闭屏幕的广播
    private ScreenOffReceiver mSreenOffReceiver;

    private Messenger mMessengerLocalMusicActivity;
    private Messenger mMessengerPlayingActivity;
    private Messenger mMessengerLockActivity;
    private Messenger mMessengerMainActivity;
    /**
     * The interval never stops by itself; it ends only when stopMusicPlayer unsubscribes
     * mSubscriber.
     */
    private Observable mObservable;
    private Subscriber mSubscriber;

    private final String MUSIC_NOTIFICATION_ACTION_PLAY = "musicnotificaion.To.PLAY";
    private final String MUSIC_NOTIFICATION_ACTION_NEXT = "musicnotificaion.To.NEXT";
    private final String MUSIC_NOTIFICATION_ACTION_CLOSE = "musicnotificaion.To.CLOSE";

    /**
     * Index into musicsList of the song in play; handler messages and the notification's play
     * button act on this index.
     */
    private int position = 0; // 音乐列表的位置
    private boolean isPlaying = false;


    private MusicPlayManager() {
    }

    public static MusicPlayManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must run once before any other call, since every later method reads the fields set here.
     * mService must be fetched first because the notification, both receivers and the audio
     * manager come from it.
     */
    public void initPlayer() {
        mService = MyApplication.getService();
        musicNotification = MusicNotification.getMusicNotification();
        musicNotification.setManager((NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE));
        musicNotification.setService(mService);

        mediaPlayer = new MediaPlayer();
        // The three listeners tie the player back to this class: prepared leads to resume(),
        // completion leads to the next song, and errors are only logged.
        mediaPlayer.setOnPreparedListener(MusicPlayManager.this);
        mediaPlayer.setOnCompletionListener(MusicPlayManager.this);
        mediaPlayer.setOnErrorListener(MusicPlayManager.this);

        // 注册广播,用于监听通知栏button事件
        musicBroadCast = new MusicBroadCast(mService);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MUSIC_NOTIFICATION_ACTION_PLAY);
        filter.addAction(MUSIC_NOTIFICATION_ACTION_NEXT);
        filter.addAction(MUSIC_NOTIFICATION_ACTION_CLOSE);
        mService.registerReceiver(musicBroadCast, filter);

        //获取音频管理器并请求音频焦点
        mAudioManager = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        // Focus is asked for with onAudioFocusChangeListener, so a permanent loss of focus later
        // pauses playback.
        requestAudioFocus();

        myHandler = new MyHandler(mService);
        // Clients send their commands to this Messenger, obtained through getIBinder; its messages
        // run in MyHandler on the thread whose Looper the Handler was created with.
        mServiceMessenger = new Messenger(myHandler);

        // 注册广播,用于监听锁屏事件
        mSreenOffReceiver = new ScreenOffReceiver();
        IntentFilter filterScreenOff = new IntentFilter();
        filterScreenOff.addAction(Intent.ACTION_SCREEN_OFF);
        mService.registerReceiver(mSreenOffReceiver, filterScreenOff);

        /**** updateSeekBarProgress****/
        mObservable = Observable.interval(1, 1, TimeUnit.SECONDS, Schedulers.computation());
        // Each tick calls sendUpdateProgressMsg, which sends nothing while the player is paused or
        // gone; onNext runs on a computation thread, not the main thread.
        mSubscriber = new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Object o) {
                sendUpdateProgressMsg();
            }

            @Override
            public void onError(Throwable e) {

            }
        };
    }

    /**
     * 停止音乐播放器
     */
    public boolean stopMusicPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (musicNotification != null) {
            musicNotification.onCancelMusicNotification();
        }
        if (mSreenOffReceiver != null) {
            mService.unregisterReceiver(mSreenOffReceiver);
        }
        if (musicBroadCast != null) {
            mService.unregisterReceiver(musicBroadCast);
        }
        if (mSubscriber != null && !mSubscriber.isUnsubscribed()) {
            mSubscriber.unsubscribe();
        }
        return true;
    }

    /**
     * 播放
     *
     * @param musicUrl
     */
    private void play(String musicUrl) {
        // 处理锁屏事件
        if (mMessengerLockActivity != null) {
            // The lock screen gets the new song before the player is touched, so it updates even
            // when the player has been released.
            updateSongPosition(mMessengerLockActivity);
        }
        Log.d(TAG, "play(String musicUrl)--" + "musicUrl" + musicUrl);
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(MyApplication.getAppContext(), Uri.parse(musicUrl));
            mediaPlayer.prepareAsync();

            // 开启通知栏的方法
            musicNotification.onUpdateMusicNotification(bean, mediaPlayer.isPlaying());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 使音乐暂停播放
     */
    private void pause() {
        Log.d(TAG, "pause()");
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            currentTime = mediaPlayer.getCurrentPosition();  //记录暂停时的进度
            mediaPlayer.pause();      //停止播放
            sendIsPlayingMsg();
            musicNotification.onUpdateMusicNotification(bean, mediaPlayer.isPlaying());
        }
    }

    /**
     * 使音乐回复播放
     */
    public void resume() {
        Log.d(TAG, "resume()");
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.start();
        // Subscribes the same Subscriber to the interval again on each resume so progress messages
        // keep flowing.
        updateSeekBarProgress(mediaPlayer.isPlaying());
        // 更新歌名的方法
        updateSongName();
        updateSongPosition(mMessengerLocalMusicActivity);
        updateSongPosition(mMessengerLockActivity);
        if (currentTime > 0) {
            mediaPlayer.seekTo(currentTime);  //在指定位置开始播放
        }
        musicNotification.onUpdateMusicNotification(bean, mediaPlayer.isPlaying());
    }

    /**
     * 停止播放
     */
    private void stop() {
        Log.d(TAG, "stop()");
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.stop();
        currentTime = 0;
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion");
        if (mediaPlayer.isLooping()) {
            return;
        } else {
            Message msg = Message.obtain();
            msg.what = 65538;
            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d(TAG, "onError--" + "what:" + what + "  extra:" + extra);
        // Returning false lets MediaPlayer go on to call onCompletion, so a failed song moves on
        // to the next one.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared");
        resume();
    }

    /**
     * 发送播放模式的消息到播放界面
     */
    private void sendPlayModeMsgToPlayingActivity() {
        if (mediaPlayer == null || mMessengerPlayingActivity == null) {
            return;
        }
        Message msg = Message.obtain();
        // The message carries no data; the playing screen gets only the signal that the mode
        // changed.
        msg.what = 65544;
        try {
            mMessengerPlayingActivity.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放音乐列表
     */
    private void playSong(int newPosition, int action) {
        requestAudioFocus();
        Log.d(TAG, "playSong()");
        if (musicsList == null || musicsList.size() == 0) {// 如果列表为空
            return;
        }
        if (position != newPosition) {
            if (newPosition < musicsListSize) {
                Log.d(TAG, "playSong()--" + "position:" + position + " newPosition:" + newPosition);
                // Changing songs resets the player and clears the resume point so the new song
                // does not start at the old one's offset.
                mediaPlayer.reset();
                currentTime = 0;
                position = newPosition;
            }
        }
        if (musicsList != null && musicsList.size() > 0) {
            bean = musicsList.get(position);
        }
        Log.d(TAG, "playSong()--" + "position:" + position + " currentTime:" + currentTime);
        // Only action 262145 toggles to pause; any other action value, such as -1 from message
        // 65543, never pauses here.
        if (mediaPlayer.isPlaying() && 262145 == action) {
            pause();
        } else if (currentTime > 0) {
            resume();
        } else {
            if (bean != null) {
                play(bean.getPath());
                if (mServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 131073;
                    try {
                        mServiceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 下一首播放
     */
    private void nextSong() {
        Log.d(TAG, "nextSong()");
        int playMode = (int) SharedPreferencesHelper.get("sp_play_mode", 0);
        // 随机播放模式
        if (playMode == 2) {
            position = (int) (Math.random() * musicsList.size());
        }
        currentTime = 0;
        if (position < 0) {
            position = 0;
        }

        // With no songs loaded nothing plays and no UI message is sent.
        if (musicsListSize > 0) {// 如果没有都没有歌曲时，不播放
            position++;
            if (position < musicsListSize) {
                bean = musicsList.get(position);
                play(bean.getPath());
            } else {
                position = 0;
                bean = musicsList.get(position);
                play(bean.getPath());
            }

            if (mMessengerPlayingActivity != null) {
                Message msg = Message.obtain();
                // arg1 carries the new index so the playing screen can mark the song.
                msg.arg1 = position;
                msg.what = 131076;
                try {
                    mMessengerPlayingActivity.send(msg);
                    Log.d(TAG, "自动播放下一首，发送更新UI的消息");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 上一首播放
     */
    private void preSong() {
        Log.d(TAG, "preSong()");
        currentTime = 0;
        int playMode = (int) SharedPreferencesHelper.get(MyApplication.getAppContext(), "sp_play_mode", Integer.valueOf(0));
        // 随机播放模式
        if (playMode == 2) {
            position = (int) (Math.random() * musicsList.size());
        }
        if (position < 0) {
            position = 0;
        }
        if (musicsListSize > 0) {
            position--;
            if (position >= 0) {
                bean = musicsList.get(position);
                play(bean.getPath());
            } else {
                position = 0;
                bean = musicsList.get(0);
                play(bean.getPath());
            }
        }
        // Unlike nextSong, this message is sent even when the list is empty, with the unchanged
        // position.
        if (mMessengerPlayingActivity != null) {
            Message msg = Message.obtain();
            msg.arg1 = position;
            msg.what = 131077;
            try {
                mMessengerPlayingActivity.send(msg);
                Log.d(TAG, "自动播放上一首，发送更新UI的消息");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新进度条的进度
     *
     * @param isPlaying
     */
    private void updateSeekBarProgress(boolean isPlaying) {
        // Each call subscribes mSubscriber to the one-second interval; ticks then drive
        // sendUpdateProgressMsg.
        Log.d(TAG, "updateSeekBarProgress更新进度条");
        mObservable.subscribe(mSubscriber);
    }

    /**
     * 发送更新进度的消息到播放界面
     */
    private void sendUpdateProgressMsg() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Message msg = Message.obtain();
            msg.what = 131073;
            msg.arg1 = mediaPlayer.getCurrentPosition();
            msg.arg2 = mediaPlayer.getDuration();
            try {
                if (mMessengerPlayingActivity != null) {
                    mMessengerPlayingActivity.send(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新歌名
     */
    private void updateSongName() {
        // The playing-state message goes out first, even when the playing screen is not registered
        // or the list is absent.
        sendIsPlayingMsg();
        if (mMessengerPlayingActivity == null || musicsList == null) {
            return;
        }
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        // The whole list is sent with the index in arg1; this cast relies on musicsList being an
        // ArrayList, which is Serializable.
        b.putSerializable("song_playing", (Serializable) musicsList);
        msg.setData(b);
        msg.arg1 = position;
        msg.what = 131074;
        Log.d(TAG, "updateSongName()--" + "position:" + position);
        try {
            mMessengerPlayingActivity.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新列表的位置
     *
     * @param mMessenger
     */
    private void updateSongPosition(Messenger mMessenger) {
        // Sends only the current song, without an index, under the same what value updateSongName
        // uses; nothing is sent before a song is chosen.
        if (mMessenger == null) {
            return;
        }
        if (bean == null) {
            return;
        }
        Log.d(TAG, "updateSongPosition--发送消息");
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putSerializable("song_playing", bean);
        msg.setData(b);
        msg.what = 131074;
        try {
            mMessenger.send(msg);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * 播放指定位置的歌曲
     *
     * @param position
     */
    private void playCustomSong(int position) {
        if (bean != null) {
            if (musicsList != null) {
                // currentTime is cleared only when the chosen entry is another song than the
                // current one, so a paused song picked again resumes where it was.
                if (!musicsList.get(position).getPath().equals(bean.getPath())) {
                    currentTime = 0;
                    this.position = position;
                }
            }
        }

        // This uses the parameter, so the bean always follows the requested index even when
        // this.position was not updated.
        bean = musicsList.get(position);
        Log.d(TAG, "position:" + position + " musiclist:" + musicsList.toString());
        if (bean != null) {
            play(bean.getPath());
        }
    }

    /**
     * 发送播放状态的消息
     */
    private void sendIsPlayingMsg() {
        Log.d(TAG, "发送播放状态的消息");
        if (mMessengerPlayingActivity != null) {
            // Three separate Message objects are built because one Message cannot be sent to more
            // than one target; each is consumed by its own send.
            Message msgPlay = Message.obtain();
            msgPlay.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
            msgPlay.what = 131075;

            Message msgPlayForMain = Message.obtain();
            msgPlayForMain.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
            msgPlayForMain.what = 131075;

            Message msgPlayForLock = Message.obtain();
            msgPlayForLock.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
            msgPlayForLock.what = 131075;
            try {
                mMessengerPlayingActivity.send(msgPlay);
                if (mMessengerMainActivity != null) {
                    mMessengerMainActivity.send(msgPlayForMain);
                }
                if (mMessengerLockActivity != null) {
                    mMessengerLockActivity.send(msgPlayForLock);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a permanent loss pauses and gives up focus; short losses and ducking are only logged,
     * so playback goes on under them.
     */
    AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    pause();
                    abandonFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                default:
                    Log.d(TAG, "default" + focusChange);
                    break;
            }
        }
    };

    /**
     * After this, focus is requested again only on the next playSong call or initPlayer.
     */
    private void abandonFocus() {
        if(onAudioFocusChangeListener!=null) {
            mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        }
    }

    /**
     * 请求音频焦点
     */
    private void requestAudioFocus() {
        Log.d(TAG, "请求音频焦点requestAudioFocus");
        if(onAudioFocusChangeListener!=null) {
            int result = mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "请求音频焦点成功");
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.d(TAG, "请求音频焦点失败");
            }
        }
    }

    // 点击播放的通知栏
    private class MusicBroadCast extends BroadcastReceiver {
        private final String TAG_BRAODCAST = MusicBroadCast.class.getName();
        private int valueFromNotification = 0;
        /**
         * Held weakly so the receiver does not keep the service alive; once it is gone, button
         * presses are ignored.
         */
        private WeakReference<OneSpaceService> weakService;

        public MusicBroadCast(OneSpaceService service) {
            this.weakService = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ///通知点击或按钮栏回调
            valueFromNotification = intent.getIntExtra("type", -1);
            // The extra defaults to -1 when missing, and only positive values are dispatched.
            if (valueFromNotification > 0) {
                musicNotificationService(valueFromNotification);
            }
        }

        private void musicNotificationService(int type) {
            Log.d(TAG_BRAODCAST, "musicNotificationService");
            OneSpaceService service = weakService.get();
            if (service == null) {
                return;
            }
            switch (type) {
                // Play button: uses action 262145 so a playing song pauses and a paused one
                // resumes.
                case 30001:
                    playSong(position, 262145);
                    break;
                case 30002:
                    nextSong();
                    break;
                // Close button: hides the notification and stops the player, which clears the
                // resume point.
                case 30003:
                    musicNotification.onCancelMusicNotification();
                    stop();
                    break;
            }
        }
    }

    /**
     * Runs each client command against the shared state; messages whose replyTo is stored register
     * that client for later updates.
     */
    private class MyHandler extends Handler {
        /**
         * 弱引用持有服务
         */
        private WeakReference<OneSpaceService> weakService;

        public MyHandler(OneSpaceService srv) {
            weakService = new WeakReference<>(srv);
        }

        /**
         * 处理客户端发来的消息
         */
        @Override
        public void handleMessage(Message msg) {
            OneSpaceService service = weakService.get();
            // Once the service has been collected, every message is dropped.
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 196609:
                    // Registers the local music screen and sends it the current song at once.
                    mMessengerLocalMusicActivity = msg.replyTo;
                    updateSongPosition(mMessengerLocalMusicActivity);
                    break;
                case 524289:
                    mMessengerMainActivity = msg.replyTo;
                    break;

                case 65538:
                    nextSong();
                    break;

                case 1048577:
                    mMessengerLockActivity = msg.replyTo;
                    updateSongPosition(mMessengerLockActivity);
                    break;

                case 1048579:
                    nextSong();
                    break;

                case 1048578:
                    preSong();
                    break;

                case 1048580:
                    playSong(position, msg.arg1);
                    break;

                case 65542:
                    Bundle data = msg.getData();
                    // The list is cleared first, so the size check below always passes and the new
                    // list replaces the old one; a null list leaves it empty.
                    musicsList.clear();
                    List<MusicInfo> fileListInfos = (List<MusicInfo>) data.getSerializable("playing_activity_data_key");
                    if (musicsList.size() == 0 && fileListInfos != null) {
                        musicsList.addAll(fileListInfos);
                    }
                    if (musicsList != null) {
                        musicsListSize = musicsList.size(); //更新歌曲队列总数
                    }
                    if (musicsList != null) {

                        Log.d(TAG, "musicsList--" + musicsList.toString());
                        Log.d(TAG, "musicsListSize--" + musicsListSize);
                        Log.d(TAG, "接收到来自PlayingActivity客户端的数据");
                    }

                    // arg1 is the index to start; playCustomSong then clears the resume point only
                    // if that entry is a different song from the current one.
                    position = msg.arg1;
                    Log.d(TAG, "positon:" + position);
                    playCustomSong(position);
                    break;
                case 65540:
                    mMessengerPlayingActivity = msg.replyTo;
                    Log.d(TAG, "mMessengerPlayingActivity初始化--" + "positon:" + position + " currentTime:" + currentTime + " isPlaying:" + mediaPlayer.isPlaying() + " isLooping:" + mediaPlayer.isLooping());
                    // A nonzero arg1 becomes the resume point, so the next playSong resumes there.
                    if (msg.arg1 != 0) {
                        currentTime = msg.arg1;
                    }
                    updateSongName();
                    break;
                case 65543:
                    // Action -1 means the song at arg1 never pauses here: it resumes or starts.
                    playSong(msg.arg1, -1);
                    Log.d(TAG, "上一首或下一首执行playSong()");
                    break;
                case 65537:
                    playSong(position, msg.arg1);
                    Log.d(TAG, "点击播放/暂停按钮时执行playSong()");
                    break;
                case 65541:
                    // arg1 is a percentage of the song. Example: 25 with a 200000 ms duration
                    // gives 25 * 200000 / 100 = 50000 ms.
                    int progress = msg.arg1;// 0-100
                    currentTime = progress * mediaPlayer.getDuration() / 100;
                    mediaPlayer.seekTo(currentTime);
                    break;
                case 65539:
                    // Cycles the stored mode 0 to 1 to 2 to 0. Looping is turned on for mode 1,
                    // which makes onCompletion return early, and off when leaving it.
                    int playMode = (int) SharedPreferencesHelper.get(MyApplication.getAppContext(), "sp_play_mode", Integer.valueOf(0));
                    Log.d(TAG, "handleMessage: playMode is " + playMode);
                    if (playMode == 0) {
                        // 切换成单曲循环
                        mediaPlayer.setLooping(true);
                        SharedPreferencesHelper.put("sp_play_mode", 1);
                        sendPlayModeMsgToPlayingActivity();
                    } else if (1 == playMode) {
                        // 切换成随机播放
                        mediaPlayer.setLooping(false);
                        SharedPreferencesHelper.put("sp_play_mode", 2);
                        sendPlayModeMsgToPlayingActivity();
                    } else if (2 == playMode) {
                        // 切换成顺序播放
                        SharedPreferencesHelper.put("sp_play_mode", 0);
                        sendPlayModeMsgToPlayingActivity();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Clients bind to this binder to send messages to MyHandler; it needs initPlayer to have run
     * first.
     */
    public IBinder getIBinder() {
        return mServiceMessenger.getBinder();
    }

    /**
     * 停止播放并取消通知
     */
    public void stopPlayer() {
        musicNotification.onCancelMusicNotification();
        stop();
    }
}
