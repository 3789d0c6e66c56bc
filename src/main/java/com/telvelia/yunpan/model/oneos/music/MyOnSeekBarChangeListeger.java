/*
 * Tracks a seek bar drag in PlayingActivity's mPercent. When the touch ends, it snaps the bar and
 * sends the position as a whole percent to the playback service through mServiceMessenger.
 */
package com.telvelia.yunpan.model.oneos.music;

import android.os.Message;
import android.os.RemoteException;
import android.widget.SeekBar;

import com.telvelia.yunpan.ui.tool.audioplayer.PlayingActivity;

/**
 * 播放界面进度条：拖动时记下百分比，松手后把 0~100 的进度发给播放服务（消息 65541）
 */
public class MyOnSeekBarChangeListeger implements SeekBar.OnSeekBarChangeListener {
    private final PlayingActivity mActivity;

    public MyOnSeekBarChangeListeger(PlayingActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update mPercent, so programmatic progress updates leave it unchanged; a
        // bar with max 0 is skipped.
        if (fromUser && seekBar.getMax() > 0) {
            mActivity.mPercent = (float) progress / seekBar.getMax();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // This seeds mPercent with the current position, so a touch without movement seeks to
        // where the thumb already is; max(1, ...) guards against a zero max.
        mActivity.mPercent = (float) seekBar.getProgress() / Math.max(1, seekBar.getMax());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // With no service messenger connected, the drag is dropped and nothing is sent.
        if (mActivity.mServiceMessenger == null) {
            return;
        }
        // For example, mPercent 0.456 rounds to 46, and on a bar with max 1000 the thumb snaps to
        // 460, matching what is sent.
        int percent = Math.round(mActivity.mPercent * 100);
        mActivity.mSeekBar.setProgress(percent * mActivity.mSeekBar.getMax() / 100);
        Message msg = Message.obtain();
        msg.what = 65541;
        msg.arg1 = percent;
        try {
            mActivity.mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
