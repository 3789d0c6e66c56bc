/*
 * On each screen-off broadcast, has MusicNotification post its last state again so the current
 * song shows on the lock screen.
 */
package com.telvelia.yunpan.model.oneos.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 锁屏广播：音乐播放时关闭屏幕，播放在服务中继续，只需刷新通知栏的播放状态
 */
public class ScreenOffReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenOffReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Log.d(TAG, "screen off, music keeps playing");
            MusicNotification.getMusicNotification().onScreenOff();
        }
    }
}
