/*
 * Keeps one shared music notification. setManager and setService must run first, since an update
 * returns silently while either is null. Each update stores the song and playing flag, and build
 * and button turn that state into the notification and its three broadcast actions. onScreenOff
 * reuses the stored state to post the notification again.
 */
package com.telvelia.yunpan.model.oneos.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.service.OneSpaceService;

/**
 * 音乐播放的通知栏：歌名、歌手和播放/暂停、下一首、关闭三个按钮。
 * 按钮发出 MusicPlayManager 注册的广播（action musicnotificaion.To.*，int extra "type" 30001~30003）。
 * 播放时服务在前台运行，暂停后通知留在通知栏，关闭时取消
 */
public class MusicNotification {
    /**
     * The same id is used for startForeground, notify and cancel, so each call replaces or removes
     * this one notification.
     */
    private static final int NOTIFICATION_ID = 0x4D55;
    private static final String CHANNEL_ID = "music_player";
    private static final String EXTRA_TYPE = "type";

    /**
     * This is an eager singleton; ScreenOffReceiver reaches the last stored state through it.
     */
    private static MusicNotification INSTANCE = new MusicNotification();

    private NotificationManager mManager;
    private OneSpaceService mService;
    private MusicInfo mMusicInfo;
    private boolean isPlaying;
    /**
     * isShowing is true from the first update that passes the null checks until cancel;
     * onScreenOff reposts only while it is set.
     */
    private boolean isShowing;

    private MusicNotification() {
    }

    public static MusicNotification getMusicNotification() {
        return INSTANCE;
    }

    public void setManager(NotificationManager manager) {
        this.mManager = manager;
        // Notification channels exist only from API 26; creating a channel whose id already exists
        // does not add a second one, so repeated setManager calls keep one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Music", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
    }

    public void setService(OneSpaceService service) {
        this.mService = service;
    }

    /**
     * 显示或刷新通知；playing 决定按钮是暂停还是播放，以及服务是否留在前台
     */
    public void onUpdateMusicNotification(MusicInfo info, boolean playing) {
        // When this returns early nothing is stored, so a later onScreenOff repeats the previous
        // song and state.
        if (mService == null || mManager == null || info == null) {
            return;
        }
        mMusicInfo = info;
        isPlaying = playing;
        isShowing = true;
        Notification notification = build();
        if (playing) {
            // startForeground both posts the notification and keeps the service in the foreground
            // while music plays.
            mService.startForeground(NOTIFICATION_ID, notification);
        } else {
            // stopForeground(false) leaves the notification posted, and notify then refreshes it
            // with the play button and ongoing off, so the user can swipe it away.
            mService.stopForeground(false);
            mManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void onCancelMusicNotification() {
        // isShowing is cleared first, so a screen-off broadcast after closing does not bring the
        // notification back; stopForeground(true) and cancel cover the playing and the paused
        // case.
        isShowing = false;
        if (mService != null) {
            mService.stopForeground(true);
        }
        if (mManager != null) {
            mManager.cancel(NOTIFICATION_ID);
        }
    }

    /** 锁屏时按最后的状态重新发出通知，锁屏界面上显示当前歌曲 */
    void onScreenOff() {
        if (isShowing) {
            onUpdateMusicNotification(mMusicInfo, isPlaying);
        }
    }

    private Notification build() {
        // When the song has no artist, the app name is shown instead.
        String text = TextUtils.isEmpty(mMusicInfo.getArtist()) ? mService.getString(R.string.app_name) : mMusicInfo.getArtist();
        // setOngoing follows isPlaying, so the notification is dismissible only while paused, and
        // VISIBILITY_PUBLIC shows its full content on the lock screen.
        return new NotificationCompat.Builder(mService, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(mMusicInfo.getTitle())
                .setContentText(text)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying)
                .setShowWhen(false)
                .addAction(isPlaying ? R.drawable.icon_pause : R.drawable.icon_play,
                        mService.getString(isPlaying ? R.string.music_pause : R.string.music_play),
                        button("musicnotificaion.To.PLAY", 30001))
                .addAction(R.drawable.ic_next, mService.getString(R.string.music_next),
                        button("musicnotificaion.To.NEXT", 30002))
                .addAction(R.drawable.ic_close, mService.getString(R.string.music_close),
                        button("musicnotificaion.To.CLOSE", 30003))
                .build();
    }

    /**
     * Each button uses its type as the request code, which keeps the three PendingIntents
     * distinct; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private PendingIntent button(String action, int type) {
        Intent intent = new Intent(action);
        // setPackage restricts delivery to receivers inside this app.
        intent.setPackage(mService.getPackageName());
        intent.putExtra(EXTRA_TYPE, type);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23 and keeps the intent from being filled in by
            // whoever fires it; recent Android releases require an explicit mutability flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(mService, type, intent, flags);
    }
}
