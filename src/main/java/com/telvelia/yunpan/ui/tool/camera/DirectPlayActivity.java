/*
 * Plays a camera's recorded clips for one chosen date as one continuous stream, downloading each
 * clip file before it plays. On resume, the device id from the intent drives a date request. That
 * leads to a clip request for the last date with clips, and the clips become one-minute items on
 * the timeline. Picking a time finds its clip and downloads it; the download listener converts the
 * file and starts a fresh MediaPlayer for the first clip, and each later clip is prepared in a
 * further player chained with setNextMediaPlayer. mMediaPlayerCache keeps the playing player at
 * its head and any chained one behind it, videoListPosition tracks the clip being played or
 * fetched, and a one-second Timer moves the timeline clock. The playback, volume and screenshot
 * buttons act on the current player, and downloaded clips are deleted when the activity is
 * destroyed.
 */
package com.telvelia.yunpan.ui.tool.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.mp4.Mp4Converter;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.TimeItem;
import com.telvelia.yunpan.model.camera.VideoInfo;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSLisVideoAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSListVideoDateAPI;
import com.telvelia.yunpan.model.oneos.transfer.DownloadElement;
import com.telvelia.yunpan.model.oneos.transfer.DownloadFileThread;
import com.telvelia.yunpan.model.oneos.transfer.OnTransferResultListener;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tool.videoplay.DirectSettingsActivity;
import com.telvelia.yunpan.ui.tool.videoplay.TimeLineControlView;
import com.telvelia.yunpan.ui.tool.videoplay.TimeLineWithDatePickView;
import com.telvelia.yunpan.utils.DialogUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.TimeUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class DirectPlayActivity extends BaseActivity implements View.OnClickListener {

    private static String TAG = "VideoPlayActivity";
    /**surfaceView 控件，播放画面的区域*/
    private SurfaceView mSurfaceView;
    /**开始or暂停按钮*/
    private ImageView mIvStartOrPause;
    /**开关声音按钮*/
    private ImageView mIvOnOrOffVolume;
    /**音频播放界面时间线控件*/
    private TimeLineWithDatePickView mTimeLineControlView;
    /**音频播放器引擎*/
    private MediaPlayer mMediaPlayer;

    /**
     * Loading hint over the video area. It is shown when a clip list request or a clip download
     * starts, hidden when the first clip starts playing, and also hidden when a list request
     * fails.
     */
    private TextView mPlayerTipView;
    /**
     * Placeholder background shown together with mPlayerTipView while loading. It is hidden only
     * when playback starts, not on a failed list request.
     */
    private RelativeLayout mBgEmptyEcorder;

    /**存放时间轴数据*/
    private List<TimeItem> mList = new ArrayList<TimeItem>();
    /**是否已开始播放*/
    private boolean isStart = false;
    /**
     * At most one timer runs, because startTimer cancels the previous one. cancelTimer stops it on
     * pause, on drag, at the end of the chain and in onDestroy.
     */
    private Timer mTimer;
    /** The time the timeline clock will show on its next tick. */
    private long mTimerTime;
    /** 设备Id **/
    private String did;
    /** 摄像头视频列表 **/
    ArrayList<VideoInfo> videosList = new ArrayList<>();
    /** 录像日期列表 **/
    private JSONArray dateList;

    /**
     * Read once in onCreate. When it is null, savePath and screenShotPath stay null.
     */
    private LoginSession loginSession;

    /** 播放器列表 **/
    private List<MediaPlayer> mMediaPlayerCache = new LinkedList<>();
    /** The clip file of each chained player, handed to playVideoPath when that player takes over. */
    private final Map<MediaPlayer, String> mPlayerPaths = new HashMap<>();

    /**
     * Becomes true the first time a player from startPlay prepares while the surface exists, and
     * nothing clears it afterwards. Until then pausePlay does nothing.
     */
    private boolean isPrepared = false;

    /**
     * Local folder the clips are downloaded into; every file directly inside it is deleted in
     * onDestroy.
     */
    private String savePath;
    /**
     * Folder for JPEG screenshots. It ends in a separator, so a file name can be appended
     * directly.
     */
    private String screenShotPath;

    /**
     * True means the next pausePlay call pauses. It is set true right after a clip starts, and
     * pausePlay flips it after each call.
     */
    private boolean isPause = false;
    /**
     * True while sound is off; a chained player gets the same volume when it takes over.
     */
    private boolean isCloseVolume = false;


    /**
     * Request code for DirectSettingsActivity; a result code of 2 for it closes this screen too.
     */
    private final static int REQUEST_CODE_FINISH = 888;

    /**
     * Index into dateList of the date whose clips are listed. The empty-answer handler in
     * getVideoList steps it backwards to search earlier dates.
     */
    private int selectedPosition;
    /**
     * Date last requested from the clip API. The date dialog compares against it to skip reloading
     * the same date.
     */
    private String selectedDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplay);
        initSystemBarStyle();

        loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null) {

            // Both folders are set only when a session exists; clearAllCacheRecordingFiles checks
            // savePath for null.
            savePath = loginSession.getDownloadPath() + "/camera";
            screenShotPath = loginSession.getDownloadPath() + "/cameraScreenShot/";

        }

        initView();
        // No clip has started yet, so the first finished download opens a player instead of
        // chaining one.
        isStart = false;
    }

    private void initView()
    {
        // Without a session the method returns before any view lookup, so the view fields stay
        // null.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setOnClickBack(this);
        titleLayout.setTitle(R.string.tool_videoplay);
        titleLayout.setRightTxt(R.string.txt_change_camera);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setRightTxtVisible(View.GONE);

        // Only administrators see the settings button and the clip manager button.
        if (loginSession.isAdmin()) {
            titleLayout.setRightButtonVisible(View.VISIBLE);
        } else {
            titleLayout.setRightButtonVisible(View.GONE);
        }

        titleLayout.setRightButton(R.drawable.nav_icon_set);
        titleLayout.setOnRightClickListener(this);

        mTimeLineControlView = $(R.id.time_line_date_pick);
        //为音频播放界面时间线添加事件
        mTimeLineControlView.setTimeLineCallback(mTimeCallBack);

        mSurfaceView = $(R.id.surfaceView);
        // The surface listener is registered before any playback, so isSurfaceCreated is up to
        // date by the time a player prepares.
        createSurface();
        mIvOnOrOffVolume = $(R.id.iv_on_off, this);
        mIvStartOrPause = $(R.id.iv_start_pause, this);

        ImageView mIvScreenShot = $(R.id.iv_screenshot, this);
        mPlayerTipView = $(R.id.tip_player_view);
        mBgEmptyEcorder = $(R.id.bg_empty);

        Button btnVideoFile = $(R.id.btn_video_file, this);
        if (loginSession.isAdmin()) {
            btnVideoFile.setVisibility(View.VISIBLE);
        } else {
            btnVideoFile.setVisibility(View.GONE);
        }
}

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ======");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart: ======");
        // When the surface was destroyed while stopped, another SurfaceViewLister is registered on
        // restart.
        if (!isSurfaceCreated) {
            createSurface();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ======");

        // Runs on every resume, so coming back from another screen requests the date list again,
        // and with it a new clip list and timeline. Without a device id in the intent nothing is
        // loaded.
        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("did") != null) {
            did = intent.getStringExtra("did");
            getCameraDateList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: =======");


        // Goes through pausePlay, so the icon, the clock and isPause change together with the
        // player.
        if((mMediaPlayer != null) && (mMediaPlayer.isPlaying()))
        {
            pausePlay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: =======");
        // The clock is stopped and every cached player released before mMediaPlayer itself. Then
        // the downloaded clips are deleted and a running download is stopped.
        cancelTimer();
        clearMediaPlayerCache();
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }


        clearAllCacheRecordingFiles();

        if (downloadThread != null && !EmptyUtils.isEmpty(videosList)) {
            downloadThread.stopDownload();
        }

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }


    @Override
    public void onClick(View v) {
        // Each playback button needs a loaded clip list and a player; without them a tap does
        // nothing.
        switch (v.getId()) {
            case R.id.iv_screenshot:
                if (!videosList.isEmpty()) {
                    if (mMediaPlayer != null) {
                        savaScreenShot();
                    }
                }
                break;

            case R.id.ibtn_back:
                // Only the current player is released here; the cached players are released later
                // in onDestroy.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                this.finish();
                break;
            case R.id.ibtn_title_right:
                // isPause is forced true so that pausePlay pauses rather than starts. That leaves
                // isPause false, so the next play tap resumes.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    isPause = true;
                    pausePlay();
                }

                // The settings screen gets the device id and reports back through
                // onActivityResult.
                Intent intent = new Intent(this, DirectSettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("did", did);
                startActivityForResult(intent, REQUEST_CODE_FINISH);
                break;
            case R.id.btn_video_file:
                // Opens the clip manager for the same device; no result is expected from it.
                Intent videoManageIntent = new Intent(this, VideoManageActivity.class);
                videoManageIntent.putExtra("did", did);
                startActivity(videoManageIntent);
                break;

            case R.id.iv_start_pause:
                if (!videosList.isEmpty()) {
                    if (mMediaPlayer != null) {
                        pausePlay();
                    }
                }
                break;
            case R.id.iv_on_off:
                if (!videosList.isEmpty()) {
                    if (mMediaPlayer != null) {
                        closeVolume();
                    }
                }
                break;
            default:break;
        }

    }

    /**
     * 时间线回调事件
     */
    private TimeLineControlView.TimeLineCallback mTimeCallBack = new TimeLineControlView.TimeLineCallback() {
        @Override
        public void onUpdateTime(long time) {
            cancelTimer();
        }

        @Override
        public void onSelectTime(long time) {
            if (isFinishing()) {
                return;
            }
            Log.d(TAG, "onSelectTime: time = " + time);
            Log.d(TAG, "onSelectTime: time = " + TimeUtils.getPostData(time));
            Log.d(TAG, "onSelectTime= " + TimeUtils.getHourTime(time));

            // Cleared so that the download started by checkVideo opens a new player rather than
            // chaining onto the old one.
            isStart = false;

            // A time of 1 opens the date picker and 0 is only logged; any other value is treated
            // as a time to play from.
            if (time== 1) {
                showSelectDate();
            } else if (time == 0) {
                Log.d(TAG, "onSelectTime: time============================================" );
            }else {
                // Before seeking, the pending download is stopped, and every cached player except
                // the current one is unchained and released, so no old clip starts on its own. The
                // current player stays paused until startPlay replaces it when the new clip
                // arrives.
                if (downloadThread != null) {
                    downloadThread.stopDownload();
                }
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                      mMediaPlayer.pause();
                    }
                    if (mMediaPlayerCache.size() > 1) {
                        mMediaPlayer.setNextMediaPlayer(null);
                    }
                    for (MediaPlayer player : mMediaPlayerCache) {
                        if (player != mMediaPlayer) {
                            mPlayerPaths.remove(player);
                            player.release();
                        }
                    }
                    mMediaPlayerCache.clear();
                }
                checkVideo(time);
            }
        }

        @Override
        public void onPlayLive() {
            Log.d(TAG, "onPlayLive........");
        }
    };


    /**
     * Tracks whether the video surface exists; players are only started and given a display while
     * it does.
     */
    private class SurfaceViewLister implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "*************surfaceChanged************");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isSurfaceCreated = true;
            Log.d(TAG, "*************surfaceCreated************");

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            isSurfaceCreated = false;

            Log.d(TAG, "***********surfaceDestroyed************");
        }
    }

    /**
     * Requests the dates that have recordings, then lists the clips of the last date in the
     * answer. A failure or an empty answer leaves the screen without clips.
     */
    private void getCameraDateList() {
        OneOSListVideoDateAPI api = new OneOSListVideoDateAPI(loginSession);
        api.setListener(new OneOSListVideoDateAPI.OnListVideoDateListener() {
            @Override
            public void onStart(String msg) {

            }

            @Override
            public void onSuccess(String msg, JSONArray dates) {
                dateList = dates;
                if (dateList == null || dateList.length() <= 0) {
                    return;
                }
                try {
                    // Starts from the last entry; getVideoList moves backwards from here when a
                    // date has no clips.
                    selectedPosition = dateList.length() - 1;
                    String date = (String) dateList.get(selectedPosition);
                    getVideoList(date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg, int errno, String errMsg) {

            }
        });

        api.list(did);
    }



    /**
     * Lists the clips of one date. An empty answer retries with the previous entry of dateList
     * until index 0 has been tried. For example, with dates [d0, d1, d2] and no clips on d2, the
     * next request is for d1.
     */
    private void getVideoList(String date) {

        OneOSLisVideoAPI api = new OneOSLisVideoAPI(loginSession);
        api.setListener(new OneOSLisVideoAPI.OnListVideoListener() {
            @Override
            public void onStart(String msg) {
                mPlayerTipView.setVisibility(View.VISIBLE);
                mBgEmptyEcorder.setVisibility(View.VISIBLE);
                mPlayerTipView.setText(getResources().getString(R.string.tip_camera_video_loading));

            }

            @Override
            public void onSuccess(String date, String msg, ArrayList<VideoInfo> files) {

                // The retry moves selectedPosition down before reading; once it drops below 0 the
                // search ends with no clips loaded.
                if (EmptyUtils.isEmpty(files)) {
                    try {
                        selectedPosition = selectedPosition - 1;
                        if (selectedPosition >= 0) {
                            String tempDate = (String) dateList.get(selectedPosition);
                            getVideoList(tempDate);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // The list is replaced as a whole, then the timeline is rebuilt from it with
                    // the first item selected.
                    videosList = files;
                    addData();
                }
            }

            @Override
            public void onFailure(String date, int errno, String errMsg) {
                // Only the hint is hidden here; the placeholder background stays visible.
                mPlayerTipView.setVisibility(View.GONE);
                ToastHelper.showToast(errMsg);
            }
        });
        Log.d(TAG, "getVideoList: date == " + date);
        // Recorded before the answer arrives, so it names the date asked for even when that
        // request fails.
        selectedDate = date;
        api.list(did, date, "");
    }

    /**
     * Makes one timeline item per clip at the clip's start time, with a fixed length of 60,000 ms,
     * then selects the first item.
     */
    private void addData() {
        mList.clear();
        for (int i = 0; i < videosList.size(); i++) {
            long startTime = videosList.get(i).getStartTime();
            TimeItem item = new TimeItem(startTime,
                    (long)60 * 1000,
                    0);
            mList.add(item);
        }

        mTimeLineControlView.setTimeItems(mList);
        mTimeLineControlView.setSeletction(0);
    }

    /**
     * Runs the timeline clock from the given time, with the first tick at once and one tick per
     * second after it. For example, startTimer(T) shows T, then T+1000, then T+2000, after which
     * mTimerTime is T+3000.
     */
    private void startTimer(long time) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mTimer = new Timer();
        // A one-element array lets the anonymous task change the running value it captured.
        final long[] nowTime = {time};
        Log.d(TAG, "startTimer: nowTime = " + TimeUtils.getHourTime(time));
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread posts each tick to the UI thread, where the view and
                    // mTimerTime are updated.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mTimeLineControlView.updatePlayTime(nowTime[0], false);
                            nowTime[0] = nowTime[0] + 1000;
                            mTimerTime = nowTime[0];

                        }
                    });
                }
            }, 0, 1000);

    }
    /**
     * Stops the clock. The selected time returned by the view is not used here.
     */
    private void cancelTimer() {
        if (mTimeLineControlView != null) {
            mTimeLineControlView.getSelectTime();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 初始化播放器引擎
     *
     */
    private void initialMediaplayer() {

        // Releases the whole previous chain, then the current player with its listeners removed,
        // before a new player is made.
        clearMediaPlayerCache();

        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            try {
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The hardware volume keys then change the music stream that the players use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        Log.d(TAG, "initialMediaplayer() called");
        // The player is created on the UI thread, so MediaPlayer delivers its callbacks there and
        // they may touch views and the cache.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "mMediaPlayer onCompletion");
                //调用播放完成的解析函数
                onVideoPlayCompleted(mp);

            }
        });

        // Returning false makes MediaPlayer call the completion listener after an error, so a
        // failed clip hands over to the next one like a finished clip.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "setOnErrorListener******************");
                return false;
            }
        });

    }
    /**
     * 播放，将输入流设置给MediaPlayer，并启动MediaPlayer播放
     */
    private void startPlay(String videoPath) {
        // Plays the clip at videoPath in a new player, which becomes the only entry of the cache.
        // Setup errors are only logged and leave the player unprepared.
        Log.i(TAG,"startPlay path = " + videoPath);

        //初始化MediaPlayer引擎
        initialMediaplayer();

        //播放器列表中添加播放器
        mMediaPlayerCache.add(mMediaPlayer);
        Log.i(TAG,"startPlay() MediaPlayer cache size is " +mMediaPlayerCache.size()) ;


        try {

            //设置输入流，准备播放
            mMediaPlayer.setDataSource(videoPath);

            //进行播放准备
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous. This callback starts the clip, sets the clock to the
            // clip's start, then fetches the next clip so it can be chained before this one ends.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Without a surface the prepared player is left idle: it is not started and
                    // isPrepared is not set.
                    if (!isSurfaceCreated) {
                        return;
                    }
                    mMediaPlayer.seekTo(0);
                    mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                    mMediaPlayer.start();
                    isPrepared = true;
                    if (videosList.isEmpty()) {
                        return;
                    }
                    // The clock starts from the clip's start time after it passes through
                    // TimeUtils.getMinTime and TimeUtils.getTime, not from the raw value.
                    String date = TimeUtils.getMinTime(videosList.get(videoListPosition).getStartTime());
                    startTimer(TimeUtils.getTime(date));

                    // Prefetch. With clips at positions 0 to 4 and position 2 playing, the
                    // position becomes 3 and clip 3 is downloaded; at position 4, the last,
                    // nothing more is fetched.
                    if (videoListPosition < videosList.size() - 1) {

                        videoListPosition++;
                        download(videoListPosition);


                    }
                }
            });
            mMediaPlayer.prepareAsync();
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "startPlay IllegalArgumentException");
            e.printStackTrace();
        }
        catch (SecurityException e) {
            Log.e(TAG, "startPlay SecurityException");
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            Log.e(TAG, "startPlay IllegalStateException");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e(TAG, "startPlay IOException");
            e.printStackTrace();
        }
    }

    /**
     * 停止播放并取消计时器
     *
     */
    private void stopPlay() {

        // Stops the current player with its listeners removed, so it no longer advances the chain,
        // and stops the clock. The stopped player stays cached until the next startPlay clears it.
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.stop();
        }

        cancelTimer();
    }
    /**
     * 停止播放/播放 按钮监听的
     * */
    private void pausePlay() {
        // Before the first clip has prepared there is no started player to toggle.
        if (!isPrepared) {
            return;
        }
        // Pausing also stops the clock. Resuming restarts it from mTimerTime, so the clock
        // continues from where it stopped.
        if (isPause) {
            //正在播放那么停止查询等动作
            mMediaPlayer.pause();
            mIvStartOrPause.setImageResource(R.drawable.selector_button_camera_pause);
            cancelTimer();
        } else {
            //否则按照播放流程来
            mMediaPlayer.start();
            mIvStartOrPause.setImageResource(R.drawable.selector_button_camera_play);
            startTimer(mTimerTime);
        }
        isPause = !isPause;
    }

    /**
     * 设置不开声音 /设置开启声音按钮监听的
     * */
    public void closeVolume() {
        // Acts on the current player only; onVideoPlayCompleted applies isCloseVolume to the next
        // player when it takes over.
        Log.d(TAG, "closeVolume: isCloseVolume = " + isCloseVolume);
        if (!isCloseVolume) {
            //声音调为0
            mMediaPlayer.setVolume(0.0f, 0.0f);
            mIvOnOrOffVolume.setImageResource(R.drawable.selector_button_camera_mute);
        } else {
            //声音调回1
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mIvOnOrOffVolume.setImageResource(R.drawable.selector_button_camera_volume);

        }
        isCloseVolume = !isCloseVolume;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen ends with result 2 to close playback as well; any other result just
        // returns here.
        if (resultCode == 2 && requestCode == REQUEST_CODE_FINISH) {
            finish();
        }
    }

    /**
     * 释放并清空播放器列表
     *
     */
    private void clearMediaPlayerCache() {
        // Releases every cached player in list order, then empties the list. mMediaPlayer is not
        // cleared here.
        MediaPlayer tempPlayer;

        for (int i = 0; i < mMediaPlayerCache.size(); i++)
        {
            tempPlayer = mMediaPlayerCache.get(i);
            tempPlayer.setOnCompletionListener(null);
            tempPlayer.setOnErrorListener(null);
            if (tempPlayer != null)
            {
                // Only a player that is still playing is stopped before its release.
                if (tempPlayer.isPlaying())
                {
                    tempPlayer.stop();
                }
            }
            tempPlayer.release();
        }

        // 播放结束后，清空播放器列表
        mMediaPlayerCache.clear();
    }

    /**
     * 将音频文件添加到player的监听列表中
     * 这里需要注意，有些音频是不能支持的，最好是已知的音频文件才能使用此方法
     * 如果播放器播放完成后，添加的nextMediaPlayer将被回收，所以这里如果是想循环播放
     * 则每次播放完成后需要重新添加或者直接在播放完成的回调里重新添加即可
     *
     * @param path 音频播放文件路径
     */
    private void addVideoList(String path) {

        // 只有SDK等于或者高于4.1版本才可以使用此方法
        if (Build.VERSION.SDK_INT < 16) {
            // setNextMediaPlayer needs API level 16, so on older systems playback stops after the
            // clip that was started.
            return;
        }

        if (isFinishing()) {
            return;
        }

        // Chaining is attempted while a player exists, playing or paused. A segment arriving after
        // playback ended is started afresh by the download listener instead.
        if (mMediaPlayer != null) {
            Log.d(TAG, "addVideoList: path=" + path);
            // The new clip gets its own player. Its completion listener lets it hand over to the
            // player after it in the same way.
            final MediaPlayer nextPlayer = new MediaPlayer();
            //进行播放的准备工作
            boolean ok = true;

            try {
                nextPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.d(TAG, "nextPlayer onCompletion");
                        onVideoPlayCompleted(mp);
                    }
                });
                nextPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
                nextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                nextPlayer.setDataSource(path);
                // The path is remembered so that onVideoPlayCompleted can point playVideoPath at
                // this clip when this player takes over.
                mPlayerPaths.put(nextPlayer, path);

            } catch (IOException e) {
                ok = false;
                nextPlayer.release();
                e.printStackTrace();
            }

            // The new player is chained to the last cached player, which is either the one playing
            // or one already chained behind it.
            if (ok) {
                //将所有的player放到一个列表中
                if (mMediaPlayerCache.size() > 0) {
                    MediaPlayer tempPlayer = ((LinkedList<MediaPlayer>) mMediaPlayerCache).getLast();
                    if (tempPlayer != null) {
                        final MediaPlayer lastMediaPlayer = tempPlayer;
                        nextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {

                                // Chaining waits for preparation, because setNextMediaPlayer needs
                                // a prepared next player. The player joins the cache only at this
                                // point.
                                lastMediaPlayer.setNextMediaPlayer(nextPlayer);
                                //将 缓存列表增加了此播放器
                                mMediaPlayerCache.add(nextPlayer);
                                Log.i(TAG, "setNextMediaPlayer..................");
                            }
                        });
                        nextPlayer.prepareAsync();

                    }
                } else {
                    //not setNextMediaPlayer
                    nextPlayer.release();

                }
            }
        }



    }

    /**
     * 播放结束后对播放器资源的释放等操作
     *
     */
    private void onVideoPlayCompleted(MediaPlayer mp) {
        // Runs when any cached player finishes. It drops the head of the cache, which is taken to
        // be the finished player. If another player follows, that one becomes current:
        // playVideoPath moves to its clip, display and volume are restored, the clock restarts and
        // the next clip is fetched. With nothing queued, the clock just stops.
        MediaPlayer tempPlayer = mp;
        /**
         * 为防止报错，重置surfaceView,使其避免被占用
         */
        mp.setDisplay(null);
        Log.d(TAG, "onCompletion******************");
        Log.d(TAG, "onVideoPlayCompleted mMediaPlayerCache.size :" + mMediaPlayerCache.size());

        if (mMediaPlayerCache.size() > 0) {
            ((LinkedList<MediaPlayer>) mMediaPlayerCache).removeFirst();
            //是否有下一个播放器
            if (mMediaPlayerCache.size() > 0) {

                //取出下一个播放器
                MediaPlayer mediaPlayer = ((LinkedList<MediaPlayer>) mMediaPlayerCache).getFirst();
                if (mediaPlayer != null) {
                    Log.i(TAG, "switch to next prepared MediaPlayer");
                    mMediaPlayer = mediaPlayer;
                    playVideoPath = mPlayerPaths.remove(mediaPlayer);
                    try {

                        // A chained player is started by MediaPlayer itself when the previous one
                        // ends. Here it also gets the surface, the screen-on flag and the current
                        // mute setting.
                        mMediaPlayer.seekTo(0);
                        mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                        mMediaPlayer.setScreenOnWhilePlaying(true);
                        if (isCloseVolume) {
                            mMediaPlayer.setVolume(0.0f, 0.0f);
                        } else {
                            mMediaPlayer.setVolume(1.0f, 1.0f);
                        }

                        mMediaPlayer.start();
                        Log.d(TAG, "onVideoPlayCompleted videolistPositon = " + videoListPosition);
                        // The clock and prefetch are updated only while clips remain after
                        // videoListPosition, the clip this player holds. With five clips and
                        // position 2 now playing, the clock restarts at clip 2 and clip 3 is
                        // downloaded.
                        if (videoListPosition < videosList.size() - 1) {
                            if (mMediaPlayer.isPlaying()) {
                                long time = TimeUtils.getTime(TimeUtils.getMinTime(videosList.get(videoListPosition).getStartTime()));

                                startTimer(time);
                                Log.d(TAG, "onVideoPlayCompleted go to download ");
                                videoListPosition++;
                                download(videoListPosition);

                            }

                        }

                    } catch (Exception e) {

                    }

                    //释放已播放完的播放器
                    tempPlayer.setOnCompletionListener(null);
                    // The finished player is released only after the next one has taken over; when
                    // no next player exists it is not released here.
                    tempPlayer.setOnErrorListener(null);
                    tempPlayer.release();

                }


            } else {

                // The last clip of the chain has finished. The clock stops, and the finished
                // player, already off the cache, stays referenced by mMediaPlayer until
                // initialMediaplayer or onDestroy releases it.
                cancelTimer();
            }

        }
    }

    /**
     * 清除缓存文件夹中的所有文件
     */
    private void clearAllCacheRecordingFiles() {
        // Deletes the files directly inside savePath. Subfolders are not emptied, and a missing or
        // unlistable folder is skipped.
        if (savePath == null) {
            return;
        }
        File fileDir = new File(savePath);

        if (!fileDir.exists()) {
            return;
        }

        File rawCacheFiles[] = fileDir.listFiles();

        if (rawCacheFiles == null) {
            return;
        }
        //删除文件
        for (File f : rawCacheFiles) {
            f.delete();
        }
    }
    /**
     * Keeps the screen on while the surface is shown and registers a surface listener; each call
     * adds another listener.
     */
    private void createSurface() {
        mSurfaceView.getHolder().setKeepScreenOn(true);
        mSurfaceView.getHolder().addCallback(new SurfaceViewLister());
    }

    /**
     * Index into videosList of the clip playing or being fetched. startPlay and
     * onVideoPlayCompleted move it on by one when they prefetch the next clip.
     */
    private int videoListPosition;
    /**
     * Maps a timeline time to a clip and downloads it. A time before the first clip only moves the
     * timeline there without playing, and a time after the last clip shows a toast. Otherwise the
     * clip whose reduced start time equals the selection is fetched; with no exact match, the
     * loading hint stays and nothing starts.
     */
    public void checkVideo(long time) {

        if (time == 0 || videosList.isEmpty()) {
            return;
        }
        Log.d(TAG, "checkVideo: long time = " + time);
       // The selection is moved 5,000 ms forward before TimeUtils.getMinTime reduces it, so a
       // selection just short of a clip boundary counts toward the clip that starts there. The
       // results are compared both as numbers and as strings.
       String selestedTime = TimeUtils.getMinTime(time + 5000);
        long sTime = Long.parseLong(selestedTime);
        long startTime = Long.parseLong(TimeUtils.getMinTime(videosList.get(0).getStartTime()));
        long lastTime = Long.parseLong(TimeUtils.getMinTime(videosList.get(videosList.size() - 1).getStartTime()));

        if (sTime < startTime) {
            // Nothing is played here; only videoListPosition and the timeline move to the first
            // clip.
            videoListPosition = 0;

            long playTime = videosList.get(0).getStartTime();
            mTimeLineControlView.updatePlayTime(playTime, false);
            return;
        }

        if (sTime > lastTime) {
            ToastHelper.showToast(getString(R.string.tip_no_camera_video));
            return;
        }




        mPlayerTipView.setVisibility(View.VISIBLE);
        mBgEmptyEcorder.setVisibility(View.VISIBLE);
        mPlayerTipView.setText(getResources().getString(R.string.tip_camera_video_loading));
       // The loop stops at the first match, so of two clips with the same reduced start time, the
       // earlier one in the list is played.
       for (int i = 0; i < videosList.size(); i++) {

            String date = String.valueOf(TimeUtils.getMinTime(videosList.get(i).getStartTime()));

            if (selestedTime.equals(date)) {

                String path = videosList.get(i).getPath();
                videoListPosition = i;
                // isStart false makes the download listener start this clip in a new player.
                isStart = false;
                download(videoListPosition);
                Log.d(TAG, "checkVideo: date=" + date );
                Log.d(TAG, "checkVideo: path=" + path );
                return;
            }

        }

        Log.d(TAG, "checkVideo: selestedTime = " + selestedTime);


    }
    /**
     * Starts a background download of the given clip into savePath and keeps the thread so that a
     * seek, a date change or onDestroy can stop it. The parameter hides the field of the same
     * name.
     */
    private void download(int videoListPosition)
    {
        String path = videosList.get(videoListPosition).getPath();

        OneOSFile file = new OneOSFile();
        // The local file name is the part of the remote path after the last slash; a/b/c.mp4 gives
        // c.mp4.
        String name = path.substring(path.lastIndexOf("/") + 1);
        Log.d(TAG, "download: file name = " + name);
        file.setPath(path);
        file.setName(name);
        DownloadElement element = new DownloadElement(file, savePath);
        downloadThread = new DownloadFileThread(element,
                LoginManage.getInstance().getLoginSession(), downloadListener);
        downloadThread.start();
    }

    /**
     * Set by download and cleared when a download reports its result, so a non-null value means
     * one may still be running.
     */
    private DownloadFileThread downloadThread = null;
    private OnTransferResultListener<DownloadElement> downloadListener;

    {
        // Built in an instance initializer, so it exists before onCreate runs, and every download
        // shares it.
        downloadListener = new OnTransferResultListener<DownloadElement>() {
            @Override
            public void onResult(DownloadElement downloadElement) {
                // The conversion runs in this callback before anything is posted to the UI thread.
                // A failed conversion drops the clip without any message.
                downloadThread = null;

                // Local path of the finished file, built from the element's target folder and
                // name.
                final String path = downloadElement.getToPath() + "/" + downloadElement.getToName();
                Log.d(TAG, "download onComplete: ==================================" + path);
                boolean converted = Mp4Converter.g711toAccInMP4(path);
                Log.d(TAG, "onComplete: converted = " + converted);
                if (converted) {
                    // Playback state and the player list are touched on the UI thread only.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // A fresh start is needed when no clip has started since the last seek or date
                    // change, or when no player is cached; otherwise the clip is queued behind the
                    // playing one.
                    if (!isStart || mMediaPlayerCache.isEmpty()) {
                        Log.d(TAG, "download onComplete: 开始播放======");

                        // With the surface gone, the clip is not played and isStart stays false,
                        // so a later download starts playback.
                        if (!isSurfaceCreated) {
                            Log.d(TAG, "**********************************download onComplete, but activity is pasue*****************************");
                            return;
                        }
                        startPlay(path);
                        isStart = true;
                        // Kept for screenshots: the segment now playing, moved on when a chained
                        // player takes over.
                        playVideoPath = path;
                        // This already runs on the UI thread, so the inner block runs at once. The
                        // hint and background are hidden, and isPause is set so the next button
                        // tap pauses.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isPause = true;
                                mPlayerTipView.setVisibility(View.GONE);
                                mBgEmptyEcorder.setVisibility(View.GONE);
                                mIvStartOrPause.setImageResource(R.drawable.selector_button_camera_play);
                            }
                        });
                    } else {

                        Log.d(TAG, "download onComplete: 新增播放======");
                        try {
                            addVideoList(path);
                        } catch (Exception e) {
                            // Any exception while queueing the clip closes the screen.
                            finish();
                        }
                    }
                        }
                    });
                }
            }
        };
    }

    /**
     * Written by SurfaceViewLister and read before a player is started or shown.
     */
    private boolean isSurfaceCreated = false;

    /**
     * Shows a picker over dateList. Choosing the current date does nothing. Choosing another date
     * stops the running download, clears isStart, points selectedPosition at that entry, requests
     * its clips and stops the current player.
     */
    private void showSelectDate() {
        Log.d(TAG, "showSelectDate: 显示日期选择器");
        DialogUtils.showDateDialog(this, null,
                getString(R.string.confirm), getString(R.string.cancel),
                dateList, new DialogUtils.OnDateDialogClickListener() {
                    @Override
                    public void onClick(boolean isSelected, String date) {
                        if (date != null) {
                            if (date.equals("nodata")) {
                                ToastHelper.showToast(R.string.tip_no_camera_video);
                            } else if (!selectedDate.equals(date)) {

                                if (!videosList.isEmpty()) {
                                    if (downloadThread != null) {
                                        downloadThread.stopDownload();
                                    }
                                }
                                isStart = false;
                                // The last entry equal to the date wins; if none matches,
                                // selectedPosition keeps its old value.
                                for (int i = 0; i < dateList.length(); i++) {
                                    if (date.equals(dateList.optString(i))) {
                                        selectedPosition = i;
                                    }
                                }
                                getVideoList(date);

                                // The player is stopped but not released; the next startPlay
                                // releases it.
                                if (mMediaPlayer != null) {
                                    stopPlay();
                                }

                            }
                        }
                    }
                });

    }

    /**
     * Local file of the clip on screen. It is set when a player starts and moves on when a chained
     * player takes over, so the screenshot reads the file that is being shown.
     */
    private String playVideoPath;
    /**
     * Grabs the frame at the current playback position from the local clip file and writes it as a
     * JPEG under screenShotPath, named after the current time in milliseconds.
     */
    private void savaScreenShot()
    {
        // Playback is paused while the frame is grabbed and restarted at the end if it was playing.
        boolean wasPlaying = mMediaPlayer.isPlaying();
        mMediaPlayer.pause();
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {

            retriever.setDataSource(playVideoPath);
            // 获取当前播放位置的帧，getFrameAtTime 的参数单位为微秒
            if(mMediaPlayer != null)
            {
                // getCurrentPosition is in milliseconds, so it is scaled by 1000: a position of
                // 12,345 ms asks for the frame at 12,345,000 µs.
                bitmap = retriever.getFrameAtTime(mMediaPlayer.getCurrentPosition() * 1000L);
            }
        }
        catch (Throwable ex)
        {
            bitmap = null;
        }

        try
        {
            retriever.release();
        }
        catch (RuntimeException | IOException e)
        {
            // Ignore failures while cleaning up.
        }
        // Without a frame nothing is written, and playback resumes only if it was running before.
        if (bitmap == null)
        {
            if (wasPlaying) {
                mMediaPlayer.start();
            }
            return;
        }

        FileOutputStream outStream = null;
        String path = screenShotPath + System.currentTimeMillis() + ".jpg";
        Log.d(TAG, "savaScreenShot: path === " + path);
        File file = new File(path);
        File parentFile = file.getParentFile();
        // Creates the screenshot folder on first use.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {

            // The toast with the target path is shown before the file is written, so it appears
            // even when writing fails.
            Toast.makeText(this, getString(R.string.tip_screenshot_save_to) + path,
                Toast.LENGTH_SHORT).show();
            outStream = new FileOutputStream(file);
            // Quality 100 is the highest value Bitmap.compress accepts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e("Panel","FileNotFoundException",e);
        } catch (IOException e)
        {
            Log.e("Panel","IOEception",e);

        }

        if (wasPlaying) {
            mMediaPlayer.start();
        }
    }
}
