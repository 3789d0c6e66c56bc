/*
 * Plays a list of audio files opened from the OneOS file view, with a spinning disc, a needle, a
 * progress bar and a play-mode button. When onCreate registers with EventBus, a sticky
 * EventFileMsg fills mMusicList and mPlayPosition. prevAndnextplaying then resets the single
 * MediaPlayer, draws the cover, prepares the URL asynchronously and starts a MusicThread, whose
 * ticks the handler turns into SeekBar and time updates. Track changes arrive by three routes that
 * all end in prevAndnextplaying: completion (setPlayMode), the previous/next buttons (setBtnMode),
 * and the playlist popup's play and delete callbacks. isPrepared gates progress reads, user seeks
 * and the pause button until onPrepared fires, and isStop ends the progress loop on destroy.
 */
package com.telvelia.yunpan.ui.tool.audioplayer;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.eventbus.EventFileMsg;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.music.BlurUtil;
import com.telvelia.yunpan.model.oneos.music.MergeImage;
import com.telvelia.yunpan.model.oneos.music.MusicInfo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.MusicPopupView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds all playback state in fields shared by the UI callbacks, the MediaPlayer listeners and the
 * background MusicThread, so every track change goes through prevAndnextplaying to keep them
 * consistent.
 */
public class MusicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 音乐的封面，歌名、歌手、时间进度条、背景图片、唱片
     */
    private TextView titleTv, artistTv, currrentTv, totalTv;
    private ImageView bgImgv, discImagv, needleImagv, pauseImgv;  // 背景、光盘、指针、暂停
    private ImageView styleImg;
    private SeekBar seekBar;

    /**
     * 音乐播放模式，0：顺序播放，1：单曲循环 2：随机播放
     */
    private int loopModeIndex = 0;  // 默认循环播放标志，点击后会加1
    /**
     * Read by setPlayMode and setBtnMode: 0 walks the list with wrap-around, 1 replays the current
     * track, 2 picks a random index.
     */
    private int playMode = 0;  // 默认循环播放标志
    /**
     * Set by onClick just before calling setBtnMode, which only reads it in mode 0; modes 1 and 2
     * ignore the direction.
     */
    private int buttonWitch = 0;  // 循环播放顺序：0，上一曲：1，下一曲：2

    /**
     * 唱片旋转、指针移动、状态标志
     */
    private ObjectAnimator objectAnimator = null;
    private RotateAnimation needleOnAnimation = null;
    private RotateAnimation needleOffAnimation = null;
    /**
     * Volatile because MusicThread reads it on its own thread; once onDestroy sets it true, the
     * loop ends and the handler ignores any tick still queued.
     */
    private volatile boolean isStop;
    /**
     * False from the start of prevAndnextplaying until onPrepared, and again after an error; while
     * false, the player is not queried for position, seeked or toggled.
     */
    private boolean isPrepared;
    /**
     * Each prevAndnextplaying replaces this, and an older MusicThread sees it no longer matches
     * itself and leaves its loop, so only one progress loop stays alive.
     */
    private volatile MusicThread mMusicThread;

    /**
     * 音频播放列表、当前播放index
     */
    private ArrayList<MusicInfo> mMusicList = new ArrayList<>();
    /**
     * Index into mMusicList of the track in the player; delete and the navigation methods keep it
     * in range before using it.
     */
    private int mPlayPosition;

    /**
     * 音乐列表
     */
    private MusicPopupView mPlayerListView;

    /**
     * 音乐
     */
    private MediaPlayer mediaPlayer;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // MusicThread posts a tick, and the play position in milliseconds is read here. Handling it
        // here keeps player reads and SeekBar and TextView updates on the main thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips a tick when the activity is stopping or the new source is still preparing, so
            // position is read only from a prepared player.
            if (isStop || !isPrepared) {
                return;
            }
            int position = mediaPlayer.getCurrentPosition();

            // The SeekBar max is the duration in milliseconds (set in onPrepared), so the
            // millisecond position maps straight onto progress.
            seekBar.setProgress(position); // 设置歌曲的进度
            currrentTv.setText(formatTime(position));
        }
    };

    /**
     * Sticky, so an event posted before this activity existed is still delivered when onCreate
     * registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void Event(EventFileMsg msg) {
        //接收OneOSFileTool传过来的当前点击位置和音乐文件列表
        mPlayPosition = msg.getStartIndex();
        ArrayList<OneOSFile> mOneOSFiles = new ArrayList<>();
        LoginSession mSession = LoginManage.getInstance().getLoginSession();
        mOneOSFiles.addAll(msg.getOneOSFileList());
        //清除重复的mp3文件列表
        mMusicList.clear();
        for(OneOSFile f : mOneOSFiles){
            String name = f.getName();
            String url = OneOSAPIs.genOpenUrl(mSession, f);
            // Only the name and an opened URL are known here; artist and album stay empty and
            // there is no cover bitmap, so prevAndnextplaying shows the default image and "--" as
            // the artist line.
            MusicInfo mp3Info = new MusicInfo(name, "", "", 0, null, url, false);
            mMusicList.add(mp3Info);
        }
    }

    /**
     * The order of steps matters: views must be bound, and the sticky event received by register,
     * before mMusicList.get(mPlayPosition) can be read for the first track.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        //设置系统Bar风格
        initSystemBarStyle();

        //初始化控件
        bingID();

        //注册订阅事件
        EventBus.getDefault().register(this);

        //初始化MediaPlayer对象
        mediaPlayer = new MediaPlayer();

        //播放当前选中的音乐
        prevAndnextplaying(mMusicList.get(mPlayPosition).path);

        //手动滚动进度条，改变歌曲播放进度
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress changes that come from setProgress in the handler have fromUser false
                // and are ignored, so only a drag seeks; the value is in milliseconds, the same
                // unit seekTo takes.
                if (fromUser && isPrepared) {  // 判断是否是手动拖动进度条

                    mediaPlayer.seekTo(progress);
                }
            }
        });
    }

    /**
     * Shared by every route that changes track; resetting the player first returns it to the idle
     * state so a new data source can be set even while the old one was playing.
     */
    private void prevAndnextplaying(String path) {
        isStop = false;
        mediaPlayer.reset();  // 把各项参数恢复到初始状态

        //设置歌名和歌手
        titleTv.setText(mMusicList.get(mPlayPosition).title);
        // With the empty artist and album built in Event, this shows "--".
        artistTv.setText(mMusicList.get(mPlayPosition).artist + "--" + mMusicList.get(mPlayPosition).album);
        pauseImgv.setImageResource(R.mipmap.ic_play_btn_pause);

        //设置封面图片和模糊背景图片
        if (mMusicList.get(mPlayPosition).albumBip != null) {
            Bitmap blurBitmap = BlurUtil.doBlur(mMusicList.get(mPlayPosition).albumBip, 10, 5);
            bgImgv.setImageBitmap(blurBitmap);
            blurBitmap = MergeImage.mergeThumbnailBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.play_page_disc), mMusicList.get(mPlayPosition).albumBip);
            discImagv.setImageBitmap(blurBitmap);
        } else {
            Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music_default);
            bgImgv.setImageBitmap(defaultBitmap);
            defaultBitmap = MergeImage.mergeThumbnailBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.play_page_disc), defaultBitmap);
            discImagv.setImageBitmap(defaultBitmap);
        }

        //播放音频
        isPrepared = false;
        boolean failed = false;
        try {
            //获取数据源文件
            mediaPlayer.setDataSource(path);
            //准备完成后开始播放，并设置音频总时间和进度条最大值
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Runs once preparation finishes; from here on getCurrentPosition and seekTo
                    // are used, and the SeekBar range covers the whole track.
                    isPrepared = true;
                    //开始播放
                    mp.start();
                    int duration = mp.getDuration();
                    totalTv.setText(formatTime(duration));
                    seekBar.setMax(duration);  //将进度条的最大值设置成歌曲的最大值
                }
            });
            //播放出错时停止并显示暂停状态
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener and the list does not advance by itself on a
                    // failed track.
                    isPrepared = false;
                    pauseImgv.setImageResource(R.mipmap.ic_play_btn_play);
                    objectAnimator.pause();
                    return true;
                }
            });
            //设置MediaPlayer为播放准备状态
            mediaPlayer.prepareAsync();
            //设置播放结束时触发的事件，使其能够自动播放下一首
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Advances only when the player has really stopped, then lets setPlayMode
                    // choose the next index for the current mode.
                    if (mediaPlayer.isPlaying() == false) {
                        setPlayMode();
                    }
                }
            });
        } catch (IllegalArgumentException o) {
            failed = true;
            o.printStackTrace();
        } catch (SecurityException o) {
            failed = true;
            o.printStackTrace();
        } catch (IllegalStateException e) {
            failed = true;
            e.printStackTrace();
        } catch (IOException e) {
            failed = true;
            e.printStackTrace();
        }

        /**
         * 设置音频总时间、进度条（SeekBar）的最大值设置成音频总时间，线程sleep设置为2s
         */

        //用来循环控制播放进度的seekBar
        MusicThread musicThread = new MusicThread();
        mMusicThread = musicThread;
        new Thread(musicThread).start();

        /**
         * 给唱片添加属性动画和设置各项属性
         */
        if (objectAnimator != null) {
            // The old animator is cancelled so two animators never drive the disc rotation at the
            // same time.
            objectAnimator.cancel();
        }
        // One full turn every 8000 ms, repeated without end; pause and resume elsewhere keep the
        // angle where it stopped.
        objectAnimator = ObjectAnimator.ofFloat(discImagv, "rotation", 0.0F, 360F);  // 这个方法可以让动画支持不同的属性动画
        objectAnimator.setDuration(8000);  // 动画的持续时间
        objectAnimator.setInterpolator(new LinearInterpolator());  // 匀速
        objectAnimator.setRepeatCount(-1);  // 动画无限次数
        objectAnimator.setRepeatMode(ValueAnimator.RESTART);  // 动画方式是从头再来
        objectAnimator.start();  // 开始播放动画
        // On a failed source the disc is frozen and the play icon shown, matching a player that
        // will never reach onPrepared.
        if (failed) {
            objectAnimator.pause();
            pauseImgv.setImageResource(R.mipmap.ic_play_btn_play);
        }

        /**
         * 指针移动到唱片上：控件旋转指定角度开始播放音乐
         */
        needleOnAnimation = new RotateAnimation(-25f, 0f, Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, 0.1f);
        // The needle swings from -25 to 0 degrees about a pivot at 30% of its width and 10% of its
        // height. needleOffAnimation runs the same path in reverse.
        needleOnAnimation.setDuration(500);  // 动画的持续时间
        needleOnAnimation.setInterpolator(new LinearInterpolator());  // 匀速
        needleOnAnimation.setRepeatCount(0);  // 设置重复次数
        needleOnAnimation.setFillAfter(true);  // 在动画完成时应用变换
        needleOnAnimation.setStartOffset(500); // 动画延迟时间的毫秒数
        needleImagv.setAnimation(needleOnAnimation);  // 把动画加到指针上
        needleOnAnimation.cancel();  // 必须先取消动画，等待需要动画的时候再把动画加上去

        /**
         * 给指针动画设置回到默认位置的属性
         */
        needleOffAnimation = new RotateAnimation(0f, -25f, Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, 0.1f);
        needleOffAnimation.setDuration(500);  // 动画的持续时间
        needleOffAnimation.setInterpolator(new LinearInterpolator());  // 匀速
        needleOffAnimation.setRepeatCount(0);  // 设置重复次数
        needleOffAnimation.setFillAfter(true);  // 在动画完成时应用变换
        // Both needle animations stay built and ready; later code starts them on demand with
        // startAnimation.
        needleImagv.setAnimation(needleOffAnimation);  // 把动画加到指针上
        needleOffAnimation.cancel();  // 必须先取消动画，等待需要动画的时候再把动画加上去

    }

    /**
     * Called from onCompletion; every branch resets the player, freezes the old disc animator and
     * swings the needle off before prevAndnextplaying rebuilds them for the chosen index.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void setPlayMode() {
        if (playMode == 0) {
            // Mode 0 wraps from the last track to index 0; for example with 4 tracks, index 3 goes
            // to 0 and index 1 goes to 2.
            if (mPlayPosition == (mMusicList.size() - 1)) {
                mPlayPosition = 0;
                mediaPlayer.reset();  // 把各项参数恢复到初始状态
                objectAnimator.pause();  // 暂停动画
                needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
                prevAndnextplaying(mMusicList.get(mPlayPosition).path);
            } else {
                mPlayPosition++;
                mediaPlayer.reset();  // 把各项参数恢复到初始状态
                objectAnimator.pause();  // 暂停动画
                needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
                prevAndnextplaying(mMusicList.get(mPlayPosition).path);
            }
        } else if (playMode == 1) {
            mediaPlayer.reset();  // 把各项参数恢复到初始状态
            objectAnimator.pause();  // 暂停动画
            needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
            prevAndnextplaying(mMusicList.get(mPlayPosition).path);
        } else if (playMode == 2) {
            // Math.random() is in [0, 1), so with 5 tracks the product lies in [0, 5) and the cast
            // gives 0 to 4; the current track can be chosen again.
            mPlayPosition = (int) (Math.random()  * mMusicList.size());
            mediaPlayer.reset();  // 把各项参数恢复到初始状态
            objectAnimator.pause();  // 暂停动画
            needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
            prevAndnextplaying(mMusicList.get(mPlayPosition).path);
        }
    }

    /**
     * Handles the previous (buttonWitch 1) and next (buttonWitch 2) buttons; only mode 0 uses the
     * direction, while mode 1 replays and mode 2 picks at random as in setPlayMode.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setBtnMode() {
        if (playMode == 0) {
            // The last index is tested first, so a one-track list (index 0 is also last) lands
            // here and both directions replay index 0.
            if (mPlayPosition == (mMusicList.size() - 1)) {
                if (buttonWitch == 1) {
                    // Steps back one with wrap-around; with 4 tracks at index 3 this gives (3 + 4
                    // - 1) % 4 = 2, and with one track (0 + 1 - 1) % 1 = 0.
                    mPlayPosition = (mPlayPosition + mMusicList.size() - 1) % mMusicList.size();
                    mediaPlayer.reset();  // 把各项参数恢复到初始状态
                    objectAnimator.pause();  // 暂停动画
                    needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
                    prevAndnextplaying(mMusicList.get(mPlayPosition).path);
                } else if (buttonWitch == 2) {
                    mPlayPosition = 0;
                    mediaPlayer.reset();  // 把各项参数恢复到初始状态
                    objectAnimator.pause();  // 暂停动画
                    needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
                    prevAndnextplaying(mMusicList.get(mPlayPosition).path);
                }
            } else {
                if (mPlayPosition == 0 ) {
                    if (buttonWitch == 1) {
                        // Previous from the first track wraps to the last one.
                        mPlayPosition = mMusicList.size() - 1;
                        mediaPlayer.reset();  // 把各项参数恢复到初始状态
                        objectAnimator.pause();  // 暂停动画
                        needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
                        prevAndnextplaying(mMusicList.get(mPlayPosition).path);
                    } else if (buttonWitch == 2) {
                        mPlayPosition++;
                        mediaPlayer.reset();  // 把各项参数恢复到初始状态
                        objectAnimator.pause();  // 暂停动画
                        needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
                        prevAndnextplaying(mMusicList.get(mPlayPosition).path);
                    }
                } else {
                    if (buttonWitch == 1) {
                        mPlayPosition--;
                        mediaPlayer.reset();  // 把各项参数恢复到初始状态
                        objectAnimator.pause();  // 暂停动画
                        needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
                        prevAndnextplaying(mMusicList.get(mPlayPosition).path);
                    } else if (buttonWitch == 2) {
                        mPlayPosition++;
                        mediaPlayer.reset();  // 把各项参数恢复到初始状态
                        objectAnimator.pause();  // 暂停动画
                        needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
                        prevAndnextplaying(mMusicList.get(mPlayPosition).path);
                    }
                }
            }
        } else if (playMode == 1) {
            mediaPlayer.reset();  // 把各项参数恢复到初始状态
            objectAnimator.pause();  // 暂停动画
            needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
            prevAndnextplaying(mMusicList.get(mPlayPosition).path);
        } else if (playMode == 2) {
            mPlayPosition = (int) (Math.random()  * mMusicList.size());
            mediaPlayer.reset();  // 把各项参数恢复到初始状态
            objectAnimator.pause();  // 暂停动画
            needleImagv.startAnimation(needleOffAnimation);  // 指针回到初始位置
            prevAndnextplaying(mMusicList.get(mPlayPosition).path);
        }
    }

    /**
     * 使得毫秒数格式化成00:00分秒的格式
     */
    private String formatTime(int time) {
        // The milliseconds are treated as an instant after the epoch and formatted in UTC, so no
        // local offset is added; 185000 ms gives "03:05". Hours are not shown, so 3725000 ms
        // (1:02:05) gives "02:05".
        Date date = new Date(time);
        // A new formatter is made on each call; the handler calls this on every tick.
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /*
     * 获取到控件ID
     */
    private void bingID() {
        titleTv = $(R.id.music_title_tv);
        artistTv = $(R.id.music_artist_tv);
        currrentTv = $(R.id.music_current_tv);
        totalTv = $(R.id.music_total_tv);
        bgImgv = $(R.id.music_bg_imgv);
        discImagv = $(R.id.music_disc_imagv);
        needleImagv = $(R.id.music_needle_imag);
        seekBar = $(R.id.music_seekbar);
        ImageView next = $(R.id.music_next_imgv, this);
        ImageView prev = $(R.id.music_prev_imgv, this);
        pauseImgv = $(R.id.music_pause_imgv, this);
        ImageView mPlayListImg = $(R.id.music_playing_list, this);
        styleImg = $(R.id.music_play_btn_loop_img, this);
        ImageView back = $(R.id.title_back_player, this);
        mPlayerListView = $(R.id.player_list);
        // Delete and play choices from the playlist popup come back through this listener.
        mPlayerListView.setOnClickListener(onPopupViewClickListener);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.music_next_imgv:
                buttonWitch = 2;
                setBtnMode();
                break;

            case R.id.music_prev_imgv:
                buttonWitch = 1;
                setBtnMode();
                break;

            case R.id.music_pause_imgv:
                // Until onPrepared the player cannot be paused or started, so the press is
                // ignored.
                if (!isPrepared) {
                    break;
                }
                // Pause and resume keep the position, and the disc animator and needle follow the
                // player so the visuals match its state.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();  // 这个方法暂停播放，再调用start()会从暂停的地方开始
                    objectAnimator.pause();  // 暂停动画
                    needleImagv.startAnimation(needleOffAnimation);;  // 开始指针动画
                    pauseImgv.setImageResource(R.mipmap.ic_play_btn_play);
                } else {
                    mediaPlayer.start();  // 播放，从暂停的地方开始
                    objectAnimator.resume();  // 重启动画
                    needleImagv.startAnimation(needleOnAnimation);;  // 开始指针动画
                    pauseImgv.setImageResource(R.mipmap.ic_play_btn_pause);
                }
                break;

            case R.id.music_play_btn_loop_img:
                /**
                 * 设置播放模式
                 * loopModeIndex每次点击按钮后都会加1，通过这个量对3取余，然后设定播放模式的值
                 * 单曲循环：playMode=1，点击按钮变成随机播放  ic_play_btn_one
                 * 随机播放：playMode=2，点击按钮变成顺序播放  ic_play_btn_shuffle
                 * 顺序播放：playMode=0，点击按钮变成单曲循环  ic_play_btn_loop
                 */
                loopModeIndex++;
                // The three tests are separate but exactly one remainder matches, so presses cycle
                // 1, 2, 0; for example the fourth press gives 4 % 3 = 1 and selects single-track
                // repeat.
                if (loopModeIndex % 3 == 1) {
                    Toast.makeText(MusicActivity.this, "单曲循环", Toast.LENGTH_SHORT).show();
                    playMode = 1;
                    styleImg.setImageResource(R.mipmap.ic_play_btn_one);
                } if (loopModeIndex % 3 == 2) {
                    Toast.makeText(MusicActivity.this, "随机播放", Toast.LENGTH_SHORT).show();
                    playMode = 2;
                    styleImg.setImageResource(R.mipmap.ic_play_btn_shuffle);
                } if (loopModeIndex % 3 == 0){
                    Toast.makeText(MusicActivity.this, "顺序播放", Toast.LENGTH_SHORT).show();
                    playMode = 0;
                    styleImg.setImageResource(R.mipmap.ic_play_btn_loop);
                }
                break;

            case R.id.music_playing_list:
                // The popup gets the current list, mode and index each time it opens, so it
                // reflects deletions and track changes made since it was last shown.
                mPlayerListView.initPlayer(mMusicList,  playMode, mPlayPosition);
                mPlayerListView.showPopupBottom(titleTv);
                break;

            case R.id.title_back_player:
                finish();
                break;
        }
    }

    private MusicPopupView.OnPopupViewClickListener onPopupViewClickListener = new MusicPopupView.OnPopupViewClickListener() {
        @Override
        public void delete(int position) {

            // Removing a track before the playing one shifts every later index down by one, so
            // mPlayPosition is decremented to keep it on the same track; for example playing index
            // 3 and deleting 1 leaves it at 2.
            if (mPlayPosition != position) {
                mMusicList.remove(position);
                if (position < mPlayPosition)
                    --mPlayPosition;

                mPlayerListView.initPlayer(mMusicList, playMode, mPlayPosition);
            } else {
                // When the playing track is deleted: if it was the only one, the activity closes;
                // if it was the last, the index steps back one; otherwise the index stays and,
                // after the removal, points at the following track, which then starts.
                if (position == (mMusicList.size() - 1)) {
                    if (position == 0) {
                        finish();
                        // 唯一的一首被删除，没有可继续播放的音乐
                        return;
                    } else if (position != 0){
                        // For example with 4 tracks, deleting the playing index 3 moves playback
                        // to index 2.
                        mPlayPosition--;
                    }
                }
                mMusicList.remove(position);
                mPlayerListView.initPlayer(mMusicList,  playMode, mPlayPosition);
                prevAndnextplaying(mMusicList.get(mPlayPosition).path);
            }
        }

        @Override
        public void clear() {

        }

        @Override
        public void play(int position) {
            // The popup gives an index into the same mMusicList, so it is used directly to start
            // that track.
            mPlayPosition = position;
            prevAndnextplaying(mMusicList.get(mPlayPosition).path);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Leaves exactly one entry flagged as playing, the current one, before the activity leaves
        // the foreground.
        for (MusicInfo info : mMusicList)
            info.isPlaying = false;

        mMusicList.get(mPlayPosition).isPlaying = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loopModeIndex = 0;  // 重新计数默认循环标志
        // Set before the player is stopped and released so the progress loop and any queued
        // handler tick stop touching it.
        isStop = true;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if (mediaPlayer != null && isPrepared)
            mediaPlayer.stop();
        mediaPlayer.release();

        // Removing all sticky events on the way out keeps a later MusicActivity from receiving
        // this playlist again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Never touches the player or views itself; it only posts an empty message every 2 s so the
     * handler does the work on the main thread.
     */
    private class MusicThread implements Runnable {

        @Override
        public void run() {
            // 列表为空或当前音乐不存在时跳出循环
            while (mMusicThread == this && !isStop && !EmptyUtils.isEmpty(mMusicList) && mMusicList.get(mPlayPosition) != null) {
                try {
                    // The interrupt is only logged and the loop goes on, so ending it depends on
                    // the loop conditions above.
                    Thread.sleep(2000);  // 每次同步进度条睡眠的时间，同步的频率 2s
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        }
    }

}
