/*
 * Plays a camera's recorded clips for one date as a continuous stream on a SurfaceView, with a
 * timeline that follows playback. On resume it loads the camera's date list and then today's clip
 * list, and the clips become one-minute items on the timeline. Picking a time looks up the clip
 * whose time matches it and downloads it. Each finished download is converted with Mp4Converter
 * and then either played by a fresh MediaPlayer or prepared and chained behind the running one
 * with setNextMediaPlayer. mMediaPlayerCache holds the players in play order, and each clip that
 * starts playing triggers the download of the next, so fetching stays one clip ahead while a Timer
 * moves the timeline forward once a second.
 */
package com.telvelia.yunpan.ui.tool.videoplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.mp4.Mp4Converter;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.OneOSCameraVideo;
import com.telvelia.yunpan.model.camera.TimeItem;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.api.OneOSListCameraDateAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSListCameraVideoAPI;
import com.telvelia.yunpan.model.oneos.transfer.DownloadElement;
import com.telvelia.yunpan.model.oneos.transfer.DownloadFileThread;
import com.telvelia.yunpan.model.oneos.transfer.OnTransferResultListener;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.DialogUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.TimeUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Implements View.OnClickListener so the title bar and the playback buttons, which are given this
 * activity as listener in initView, route their clicks to onClick by view id.
 */
public class VideoPlayActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = VideoPlayActivity.class.getSimpleName();
    private TimeLineWithDatePickView mTimeLineControlView;
    private SurfaceView mSurfaceView;
    private TextView mPlayerTipView;
    private ImageView mIvOnOrOffVolume;
    private ImageView mIvStartOrPause;
    private RelativeLayout mBgEmptyLayout;
    /**
     * Timeline items rebuilt by addData, one per clip whose time string parses; a clip that fails
     * to parse is left out, so indexes here can drift from videosList.
     */
    private List<TimeItem> mList = new ArrayList<>();
    /**
     * When false, the next converted download starts playback from scratch through startPlay; when
     * true, it is prepared and chained behind the current player. It is reset on entry, on a new
     * timeline selection and on a new date, and set right after startPlay.
     */
    private boolean isStart = false;
    /**
     * Kept by SurfaceViewLister; the download result and onPrepared check it so that no player is
     * started or given a display while the surface does not exist.
     */
    private boolean isSurfaceCreated = false;
    /**
     * Raw date list from OneOSListCameraDateAPI, handed unchanged to the date dialog; it stays
     * null until that request succeeds.
     */
    private JSONArray dateList;
    private TimeLineControlView.TimeLineCallback mTimeCallBack = new TimeLineControlView.TimeLineCallback() {
        @Override
        public void onUpdateTime(long time) {
            // Any time update from the timeline stops the one-second ticker; only startTimer
            // brings it back, which happens on prepare, on resume through pausePlay, or when a
            // chained clip takes over.
            cancelTimer();
        }

        @Override
        public void onSelectTime(long time) {
            Log.d(TAG, "onSelectTime: time = " + TimeUtils.getPostData(time));
            Log.d(TAG, "onSelectTime= "+TimeUtils.getHourTime(time));
            // The current player is paused but kept alive, and initialMediaplayer releases it when
            // the next clip starts; every other cached player is detached from
            // onVideoPlayCompleted and released, and the cache is emptied, so no clip prepared for
            // the old position can take over.
            isStart = false;
            if (mMediaPlayer != null){
                mMediaPlayer.pause();
                for (MediaPlayer mp : mMediaPlayerCache) {
                    if (mp != mMediaPlayer) {
                        mp.setOnCompletionListener(null);
                        mp.release();
                    }
                }
                mMediaPlayerCache.clear();
            }
            // A selection value of 1 opens the date picker; any other value is treated as a
            // timeline time and looked up in checkVideo.
            if(time == 1){
                showSelectDate();
            }else {
                checkVideo(time);
            }
        }

        @Override
        public void onPlayLive() {
            Log.d(TAG, "onPlayLive........");
        }
    };
    /**
     * The player on screen; onVideoPlayCompleted replaces it with the next chained player, and
     * initialMediaplayer releases and recreates it for each fresh start.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Players in play order: the head is the one playing and the tail the last prepared one. It
     * must stay a LinkedList, because addVideoList and onVideoPlayCompleted cast it to use
     * getLast, getFirst and removeFirst.
     */
    private List<MediaPlayer> mMediaPlayerCache = new LinkedList<MediaPlayer>();
    /** The clip file of each chained player, handed to playVideoPath when that player takes over. */
    private final Map<MediaPlayer, String> mPlayerPaths = new HashMap<>();
    /**
     * Clips of the selected date, replaced when getVideoList succeeds. checkVideo treats the first
     * and last entries as the earliest and latest times, so the list is expected in ascending time
     * order.
     */
    ArrayList<OneOSCameraVideo> videosList = new ArrayList<>();
    private Timer mTimer;
    /**
     * Set on the first prepare and not cleared anywhere in this class; until then pausePlay
     * ignores presses.
     */
    private boolean isPrepared = false;
    /**
     * Inverted sense: true means playing, so the next pausePlay call pauses; the download result
     * sets it to true when a fresh clip starts.
     */
    private boolean isPause = false;
    /**
     * Mute state; volume is per player, so onVideoPlayCompleted applies it again to each chained
     * player when it takes over.
     */
    private boolean isCloseVolume = false;
    /**
     * Index into videosList of the clip most recently sent to download. After a clip starts,
     * onPrepared or onVideoPlayCompleted reads the playing clip's time at this index, then
     * advances it and downloads the next clip, so it normally runs one ahead of what is on screen.
     */
    private int videoListPosition;
    private OneSpaceService service;
    /**
     * Called when a clip download ends. The file is run through Mp4Converter.g711toAccInMP4 and
     * used only if that returns true; otherwise the clip is dropped, and since the next download
     * is requested only once a clip starts playing, playback ends after the current clip.
     */
    private OnTransferResultListener<DownloadElement> downloadListener = new OnTransferResultListener<DownloadElement>() {
        @Override
        public void onResult(DownloadElement elmt) {
            // Clearing the handle keeps onDestroy and the date dialog from stopping a thread that
            // has already finished.
            downloadThread = null;
            final String path = elmt.getToPath() + "/" +elmt.getToName();
            Log.d(TAG,"download onComplete: =================================="+path);
            boolean converted = Mp4Converter.g711toAccInMP4(path);
            Log.d(TAG, "onComplete: converted = " + converted);
            //mp4文件转换成功可以播放
            if (converted) {
                // Player and view work is posted to the UI thread with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                // With no clip started yet this download becomes the first one played; otherwise
                // it is queued behind the player now running.
                if (isStart == false) {
                    Log.d(TAG, "download onComplete: 开始播放======");
                    // Without a surface the clip is not played, isStart stays false and the file
                    // stays in the cache folder.
                    if (!isSurfaceCreated){
                        Log.d(TAG,"**********************************download onComplete, but activity is pasue*****************************");
                        return;
                    }
                    startPlay(path);
                    // isStart is set before the asynchronous prepare finishes, so the next clip,
                    // which onPrepared requests, is routed to addVideoList.
                    isStart = true;
                    // Records the file on screen for savaScreenShot; chained players update it
                    // through mPlayerPaths when they take over.
                    playVideoPath = path;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isPause true marks the player as running, matching the play icon set
                            // below.
                            isPause = true;
                            mPlayerTipView.setVisibility(View.GONE);
                            mBgEmptyLayout.setVisibility(View.GONE);
                            mIvStartOrPause.setImageResource(R.drawable.selector_button_camera_play);
                        }
                    });
                } else {
                    Log.d(TAG, "download onComplete: 新增播放======");
                    addVideoList(path);
                }
                    }
                });
            }
        }
    };
    private String savePath;
    private String selectedDate;
    private DownloadFileThread downloadThread;
    private String playVideoPath;
    private String screenShotPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplay);
        initSystemBarStyle();
        // Both folders hang off the session's download path: clips go to camera and screenshots to
        // cameraScreenShot, whose trailing slash lets savaScreenShot append a file name directly.
        // Without a session both stay null.
        loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null) {
            savePath = loginSession.getDownloadPath() + "/camera";
            screenShotPath = loginSession.getDownloadPath() +"/cameraScreenShot/";

        }
        initView();
        isStart = false;//用于判断进入activity时首张图片是否以须开始播放，如果已经播发，则需要新建立mediplay播放
    }

    /**
     * Without a login session it returns before binding any view.
     */
    private void initView() {
        LoginSession userSession = LoginManage.getInstance().getLoginSession();
        if (userSession == null) {
            return;
        }
        TitleBackLayout mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.tool_videoplay);
        mTitleLayout.setRightTxt(R.string.txt_change_camera);
        mTitleLayout.setLeftTextVisible(false);
        // The change-camera text starts hidden, and the settings button is visible only for admin
        // sessions.
        mTitleLayout.setRightTxtVisible(View.GONE);
        mTitleLayout.setOnRightTxtClickListener(this);
        if(userSession.isAdmin()){
            mTitleLayout.setRightButtonVisible(View.VISIBLE);
        }else{
            mTitleLayout.setRightButtonVisible(View.GONE);
        }
        mTitleLayout.setRightButton(R.drawable.nav_icon_set);
        mTitleLayout.setOnRightClickListener(this);
        mTimeLineControlView = $(R.id.time_line_date_pick);
        // The timeline starts at the current time and reports user actions through mTimeCallBack.
        mTimeLineControlView.synCurrentTime(System.currentTimeMillis());
        mTimeLineControlView.setTimeLineCallback(mTimeCallBack);
        mSurfaceView = $(R.id.surfaceView);
        // Registers the surface callback that flips isSurfaceCreated; playback waits on that flag.
        createSurface();
        mIvOnOrOffVolume = $(R.id.iv_on_off, this);
        mIvStartOrPause = $(R.id.iv_start_pause, this);
        // The screenshot view is bound only to receive clicks, so no field keeps it.
        ImageView mIvScreenShot = $(R.id.iv_screenshot, this);
        mPlayerTipView = $(R.id.tip_player_view);
        mBgEmptyLayout = $(R.id.bg_empty);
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
        // If the surface is gone on return, another callback is added to the same holder; each
        // added callback sets the same isSurfaceCreated flag.
        if (!isSurfaceCreated){
            createSurface();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ======");
        // Every resume with a path extra reloads the date list and today's clips, including a
        // return from the settings or camera screens; onActivityResult puts the new camera path
        // into this intent before this runs.
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        if (intent != null && intent.getStringExtra("path") != null) {
            selectCameraPath = intent.getStringExtra("path");
            //获取日期列表，显示指定日期的视频
            getCameraDateList();
        }
    }

    /**
     * Request code that ties onActivityResult to ChangeCameraActivity.
     */
    private static final int GREQUEST_CODE = 666;
    private LoginSession loginSession;
    private String selectCameraPath;

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: =======");
        // Pausing goes through pausePlay so the icon, isPause and the ticker stay in step; nothing
        // happens if the player is not playing.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                pausePlay();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: =======");
        // Teardown order: stop the ticker, release the cached players and then the current one,
        // delete the downloaded clips, and stop a running download only when a clip list was
        // loaded.
        cancelTimer();
        for (MediaPlayer mp : mMediaPlayerCache) {
            mp.release();
        }
        mMediaPlayerCache.clear();
        if (mMediaPlayer != null) {
            //释放播放器
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        //清理缓存目录下的视频文件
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
        switch (v.getId()) {
            case R.id.ibtn_back:
                // The back button releases the player before leaving.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                finish();
                break;
            case R.id.ibtn_title_right:
                // Camera settings and camera choice both receive the current camera path; only the
                // choice screen returns a result.
                Intent intent = new Intent(VideoPlayActivity.this, IndirectSettingsActivity.class);
                intent.putExtra("path",selectCameraPath);
                startActivity(intent);
                break;
            case R.id.tv_title_right:
                Intent change = new Intent(VideoPlayActivity.this, ChangeCameraActivity.class);
                change.putExtra("currentCamera", selectCameraPath);
                startActivityForResult(change, GREQUEST_CODE);
                break;

            case R.id.iv_on_off:
                // Volume, pause and screenshot presses do nothing until a clip list is loaded and
                // a player exists.
                if (!videosList.isEmpty()) {
                    if(mMediaPlayer != null){
                        closeVolume();
                    }
                }
                break;
            case R.id.iv_start_pause:
                if (!videosList.isEmpty()) {
                    if(mMediaPlayer != null){
                        pausePlay();
                    }
                }
                break;
            case R.id.iv_screenshot:
                if (!videosList.isEmpty()) {
                    if (mMediaPlayer != null) {
                        savaScreenShot();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GREQUEST_CODE && resultCode == RESULT_OK) {
            selectCameraPath = data.getStringExtra("path");
            // onResume follows and loads the date list of the camera stored here.
            getIntent().putExtra("path", selectCameraPath);
        }
    }

    private void getCameraDateList() {

        // Fetches the dates that have recordings for the selected camera. On success the dates are
        // kept for the picker and today's clips are loaded, whatever dates the list holds; a
        // failure leaves the screen unchanged.
        OneOSListCameraDateAPI api = new OneOSListCameraDateAPI(loginSession);
        api.setListener(new OneOSListCameraDateAPI.OnListCameraDateListener() {
            @Override
            public void onStart(String msg) {
            }

            @Override
            public void onSuccess(String date, JSONArray time) {
                dateList = time;
                // Today's date, formatted by TimeUtils.getPostData, is the first date requested.
                String time1 = TimeUtils.getPostData(System.currentTimeMillis());
                getVideoList(time1);
            }

            @Override
            public void onFailure(String date, int statusCode, String errorMsg) {

            }
        });
        api.list(selectCameraPath);
    }


    /**
     * 获取选中日期、选中摄像头的视频列表
     *
     * @param date
     */
    private void getVideoList(String date) {

        // The loading tip shown when the request starts is not hidden here; it goes away when a
        // downloaded clip starts playing. On success the clip list is replaced and the timeline
        // rebuilt; a failure is ignored.
        OneOSListCameraVideoAPI api = new OneOSListCameraVideoAPI(loginSession, selectCameraPath);
        api.setListener(new OneOSListCameraVideoAPI.OnVideoListListener() {
            @Override
            public void onStart(String msg) {
                mPlayerTipView.setVisibility(View.VISIBLE);
                mBgEmptyLayout.setVisibility(View.VISIBLE);
                mPlayerTipView.setText(getResources().getString(R.string.tip_camera_video_loading));
            }

            @Override
            public void onSuccess(String msg, String timestamp, ArrayList<OneOSCameraVideo> data) {
                videosList = data;
                addData();
            }

            @Override
            public void onFailure(String msg, int statusCode, String errorMsg) {

            }
        });
        Log.d(TAG, "getVideoList: date == " + date);
        // selectedDate is set when the request is sent, so showSelectDate compares against the
        // date asked for even before the answer arrives.
        selectedDate = date;
        api.list(date);
    }

    /**
     * 把数据填充到列表
     */
    private void addData() {
        // Each clip time is parsed as yyyyMMddHHmm in the device's default time zone and becomes a
        // one-minute item (60 * 1000 = 60000 ms) starting at that minute; a time that does not
        // parse is logged and left out.
        mList.clear();
        String model = "yyyyMMddHHmm";
        SimpleDateFormat format = new SimpleDateFormat(model);

        for (int i = 0; i < videosList.size(); i++) {
            String time = videosList.get(i).getTime();
            try {
                Log.d(TAG, "addData: time is " + time);
                Date dateTime = format.parse(time);
                long startTime = dateTime.getTime();
                Log.d(TAG, "addData: startTime is " + startTime);
                TimeItem item = new TimeItem(startTime, 60 * 1000, Color.TRANSPARENT);
                mList.add(item);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        mTimeLineControlView.setTimeItems(mList);
        // Passes index 0 to the timeline once its items are set.
        mTimeLineControlView.setSeletction(0);
    }
    /**
     * 开始定时器，以手动模拟显示时间线进度条的运行
     *
     * @param time 当前播放视频的起始时间
     */
    private void startTimer(long time) {
        // Only one ticker exists at a time; a running one is cancelled before the new one starts.
        if (mTimer != null) {
            mTimer.cancel();// 退出计时器
            mTimer = null;
        }
        mTimer = new Timer();
        // The counter lives in a one-element array so the anonymous task can advance it.
        final long[] nowTime = {time};
        Log.d(TAG, "startTimer: nowTime = "+ TimeUtils.getHourTime(time));
        // The task runs on the Timer thread and posts each step to the UI thread. With start time
        // T the timeline shows T at once, then T+1000, T+2000 and so on, one step per second,
        // independent of the player's own position.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTimeLineControlView.updatePlayTime(nowTime[0], false);
                        nowTime[0] += 1000;
                    }
                });
            }
        }, 0, 1000);//延迟为0，表示从该任务分配的线程能够执行的时候就开始执行
    }

    private void cancelTimer() {
        long selectTime = mTimeLineControlView.getSelectTime();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 初始化mediapalyer，用于播放视频
     */
    private void initialMediaplayer() {
        // All cached players are released first, then the current one after its listeners are
        // removed, so the new player starts with an empty cache.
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
        //Setting the activity to handle hardware volume controls
        // 设置此Activity可以控制音量键的音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "initialMediaplayer() called");
        // Completion is routed to onVideoPlayCompleted, which hands over to the next chained
        // player.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "mMediaPlayer onCompletion");
                onVideoPlayCompleted(mp);
            }
        });
        // Returning false makes MediaPlayer call the completion listener next, so a failed clip
        // moves on like a finished one.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "setOnErrorListener******************");
                return false;
            }
        });
    }

    /**
     * 开始播放视频
     */
    private void startPlay(String videoPath) {
        Log.i(TAG, "startPlay path = " + videoPath);

        initialMediaplayer();
        // The fresh player becomes the only cache entry and so its head, which
        // onVideoPlayCompleted removes when it finishes.
        mMediaPlayerCache.add(mMediaPlayer);
        Log.i(TAG, "startPlay() MediaPlayer cache size is " + mMediaPlayerCache.size());

        try {
            mMediaPlayer.setDataSource(videoPath);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // If the surface is gone the player stays prepared but is not started.
                    if (!isSurfaceCreated){
                        return;
                    }
                    // Display and start happen only here, after prepareAsync has finished.
                    mMediaPlayer.seekTo(0);
                    mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                    mMediaPlayer.start();
                    isPrepared = true;
                    // With no clip list there is no timeline time or next clip to fetch.
                    if (videosList.isEmpty()) {
                        return;
                    }
                    Log.d(TAG, "onPrepared: videosList size = " + videosList.size());
                    // The ticker starts at the playing clip's time as converted by
                    // TimeUtils.getTime; then the next clip is downloaded so it can be chained
                    // through addVideoList, and after the last clip nothing is fetched.
                    String time = videosList.get(videoListPosition).getTime();
                    startTimer(TimeUtils.getTime(time));
                    if (videoListPosition < videosList.size() - 1) {
                        videoListPosition++;
                        download(videoListPosition);
                    }
                }
            });
            // Preparation runs asynchronously; any exception above is only logged, leaving an
            // unprepared player in the cache.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "startPlay IllegalArgumentException");
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.e(TAG, "startPlay SecurityException");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.e(TAG, "startPlay IllegalStateException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "startPlay IOException");
            e.printStackTrace();
        }
    }

    /**
     * 停止播放
     */
    private void stopPlay() {

        // Stops without releasing and detaches the listeners so no completion handover follows;
        // the player stays as mMediaPlayer until the next startPlay releases it.
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.stop();
        }
        cancelTimer();
        return;
    }

    private void pausePlay() {
        // Presses before the first prepare are ignored.
        if (!isPrepared) {
            return;
        }
        // isPause true means playing, so pause and stop the ticker; otherwise resume and restart
        // the ticker from the timeline's selected time rather than the player's position.
        if (isPause){
            mMediaPlayer.pause();
            mIvStartOrPause.setImageResource(R.drawable.selector_button_camera_pause);
            cancelTimer();
        }else {
            mMediaPlayer.start();
            mIvStartOrPause.setImageResource(R.drawable.selector_button_camera_play);
            startTimer(mTimeLineControlView.getSelectTime());
        }
        isPause = !isPause;


    }

    /**
     * 静音/不静音
     */
    public void closeVolume() {
        Log.d(TAG, "closeVolume: isCloseVolume = "+isCloseVolume);
        if (!isCloseVolume) {
            // Only the current player is muted or unmuted here; chained players get the state when
            // they take over.
            mMediaPlayer.setVolume(0f, 0f);
            mIvOnOrOffVolume.setImageResource(R.drawable.selector_button_camera_mute);
        } else {
            mMediaPlayer.setVolume(1f, 1f);
            mIvOnOrOffVolume.setImageResource(R.drawable.selector_button_camera_volume);
        }
        isCloseVolume = !isCloseVolume;
    }

    private void clearMediaPlayerCache() {
        for (int i = 0; i < mMediaPlayerCache.size(); i++) {
            MediaPlayer mp = mMediaPlayerCache.get(i);
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
            // Listeners are removed first, then playing players are stopped before release.
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();  //释放播放时占有的系统资源
        }
        mMediaPlayerCache.clear();
    }

    /**
     * 新增下载视频到播放列表
     *
     * @param path
     */
    private void addVideoList(final String path) {
        // setNextMediaPlayer needs API level 16, so older devices never chain a second clip.
        if (Build.VERSION.SDK_INT < 16){
            return;
        }
        // A clip is chained only while the current player is playing; if it is paused the
        // downloaded file is not queued and playback ends after the current clip.
        if (mMediaPlayer.isPlaying()) {
            Log.d(TAG, "addVideoList: path=" + path);
            final MediaPlayer nextPlayer = new MediaPlayer();
            boolean isCreate = true;
            try {
                nextPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.d(TAG, "nextPlayer onCompletion");
                        onVideoPlayCompleted(mp);
                        Log.d(TAG, "onCompletion******************");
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
                // The path is kept so savaScreenShot reads frames from this file once this player
                // takes over.
                mPlayerPaths.put(nextPlayer, path);
            } catch (IOException e) {
                isCreate = false;
                nextPlayer.release();
                e.printStackTrace();
            }

            if (isCreate) {
                // The new player is linked to whichever player is last at this moment, and joins
                // the cache tail only after it has prepared; setNextMediaPlayer makes MediaPlayer
                // switch to it when that player finishes.
                if (mMediaPlayerCache.size() > 0) {
                    final MediaPlayer lastMediaPlayer = ((LinkedList<MediaPlayer>) mMediaPlayerCache).getLast();
                    if (lastMediaPlayer != null) {
                        nextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                    lastMediaPlayer.setNextMediaPlayer(nextPlayer);
                                mMediaPlayerCache.add(nextPlayer);
                                Log.i(TAG, "setNextMediaPlayer..................");

                            }
                        });
                        nextPlayer.prepareAsync();
                    }
                } else {
                    // With an empty cache there is nothing to chain to, so the new player is
                    // released.
                    nextPlayer.release();
                }
            }
        }
    }

    /**
     * 当一段视频播放完成时
     *
     * @param mp
     */
    private void onVideoPlayCompleted(MediaPlayer mp) {
        // The finished player gives up the surface first so the next player can attach to it.
        mp.setDisplay(null);
        Log.d(TAG, "onCompletion******************");
        Log.d(TAG, "onVideoPlayCompleted mMediaPlayerCache.size :" + mMediaPlayerCache.size());
        // The head is taken to be the finished player and removed; the new head, if any, becomes
        // mMediaPlayer and its stored path becomes playVideoPath.
        if (mMediaPlayerCache.size() > 0) {
            ((LinkedList<MediaPlayer>) mMediaPlayerCache).removeFirst();
            if (mMediaPlayerCache.size() > 0) {
                final MediaPlayer cachePlayer = ((LinkedList<MediaPlayer>) mMediaPlayerCache).getFirst();
                if (cachePlayer != null) {
                    Log.i(TAG, "switch to next prepared MediaPlayer");
                    mMediaPlayer = cachePlayer;
                    playVideoPath = mPlayerPaths.remove(cachePlayer);
                    try {
                        //连续播放时，重新再设置MediaPlayer，需要重置坐标，不然屏幕会出现黑屏或者花屏
                        mMediaPlayer.seekTo(0);
                        // The next player gets the surface, keeps the screen on, takes the stored
                        // mute state and is started.
                        mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                        mMediaPlayer.setScreenOnWhilePlaying(true);
                        if (isCloseVolume) {
                            mMediaPlayer.setVolume(0f, 0f);
                        }else {
                            mMediaPlayer.setVolume(1f, 1f);
                        }
                        mMediaPlayer.start();
                        Log.d(TAG, "onVideoPlayCompleted videolistPositon = "+videoListPosition);
                        // The ticker restarts from the clip at videoListPosition, which is now the
                        // one playing, and then the following clip is downloaded; nothing is
                        // fetched after the last clip or if the player did not start.
                        if (videoListPosition < videosList.size() - 1) {
                            //更新时间线进度条
                            if (mMediaPlayer.isPlaying()) {
                                String time = videosList.get(videoListPosition).getTime();
                                startTimer(TimeUtils.getTime(time));
                                Log.d(TAG, "onVideoPlayCompleted go to download ");
                                videoListPosition++;
                                download(videoListPosition);
                            }
                        }
                    } catch (Exception e) {

                    }
                    // 释放已播放完的播放器
                    mp.setOnCompletionListener(null);
                    // The finished player is released after the handover, also when the block
                    // above threw, since exceptions there are swallowed.
                    mp.setOnErrorListener(null);
                    mp.release();

                }
            } else {
                // Nothing is queued, so the ticker stops and playback ends.
                cancelTimer();
            }
        }
    }

    /**
     * 清理缓存目录下的视频文件
     */
    private void clearAllCacheRecordingFiles() {
        // Deletes the entries directly in the clip folder; File.delete does not remove a folder
        // that still holds files, so such nested folders stay.
        File file = new File(savePath);
        if (file.exists()) {
            File[] cacheFiles = file.listFiles();
            if (cacheFiles != null) {
                for (File f : cacheFiles) {
                    f.delete();
                }
            }
        }
    }

    private void createSurface() {
        // Keeps the screen on while the surface is shown.
        mSurfaceView.getHolder().setKeepScreenOn(true);
        mSurfaceView.getHolder().addCallback(new SurfaceViewLister());
    }

    /**
     * Tracks whether the surface exists; the rest of the class reads only the flag.
     */
    private class SurfaceViewLister implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
            Log.d(TAG,"*************surfaceChanged************");
        }

        @Override//surface创建的时候回调
        public void surfaceCreated(SurfaceHolder surfaceholder) {
            isSurfaceCreated = true;
            Log.d(TAG,"*************surfaceCreated************");
        }

        @Override//surface销毁的时候回调
        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            isSurfaceCreated = false;
            Log.d(TAG,"***********surfaceDestroyed************");
        }

    }

    /**
     * 确定选择时间点是否有视频，有则下载播放
     */
    public void checkVideo(long time) {
        // A selection of 0 is ignored.
        if (time == 0){
            return;
        }
        Log.d(TAG, "checkVideo: long time = "+ time);
        // The selection is moved 5000 ms forward before TimeUtils.getMinTime makes the string that
        // is both parsed as a number for the range test and compared with each clip's time string.
        String selestedTime = TimeUtils.getMinTime(time + 5000);
        long selecTime = Long.parseLong(selestedTime);
        if (videosList.isEmpty()) {
            return;
        }
        //最小值
        long minTime = Long.parseLong(videosList.get(0).getTime());
        //最大值
        long maxTime = Long.parseLong(videosList.get(videosList.size() - 1).getTime());
        // Before the first clip, the timeline is moved to that clip's start and nothing is
        // downloaded; after the last one, a toast reports that there is no video.
        if (selecTime < minTime) {
            videoListPosition = 0;
            long lastTime = TimeUtils.getTime(videosList.get(0).getTime());
            mTimeLineControlView.updatePlayTime(lastTime,false);
            return;
        }
        if (selecTime > maxTime) {
            ToastHelper.showToast(R.string.tip_no_camera_video);
            return;
        }

        // The loading tip is shown before the search; when no clip time equals the string it stays
        // shown and nothing downloads.
        mPlayerTipView.setVisibility(View.VISIBLE);
        mBgEmptyLayout.setVisibility(View.VISIBLE);
        mPlayerTipView.setText(getResources().getString(R.string.tip_camera_video_loading));
        for (int i = 0; i < videosList.size(); i++) {
            String date = videosList.get(i).getTime();
            if (selestedTime.equals(date)) {
                String path = videosList.get(i).getVideoPath();
                // A match becomes the play position, and isStart is cleared so the download starts
                // a fresh player.
                videoListPosition = i;
                isStart = false;
                download(videoListPosition);
                Log.d(TAG, "checkVideo: date="+date);
                Log.d(TAG, "checkVideo: path="+path);
                return;
            }
        }
        Log.d(TAG, "checkVideo: selestedTime = "+ selestedTime);
    }

    private void download(int positon) {
        // The device path is made relative: a path under /sata/home/ followed by the user's name
        // loses that whole prefix, keeping its leading slash, while any other path has every
        // /sata/ removed, so /sata/public/cam/a.mp4 becomes public/cam/a.mp4.
        String path1 = "/sata/home/" + loginSession.getUserInfo().getName();
        String videoPath = videosList.get(positon).getVideoPath();
        String toPath = "";
        if (videoPath.startsWith(path1)) {
            toPath = videoPath.replace(path1, "");
        } else {
            toPath = videoPath.replace("/sata/", "");
        }

        service = MyApplication.getService();
        OneOSFile onefile = new OneOSFile();
        // The file name is what follows the last slash; the clip is saved under savePath with that
        // name, which the download result joins back into the full path.
        String filename = videoPath.substring(videoPath.lastIndexOf("/") + 1);
        Log.d(TAG, "download: file name = "+ filename);
        onefile.setPath(toPath);
        onefile.setName(filename);

        DownloadElement elmt = new DownloadElement(onefile, savePath);
        // Each call replaces downloadThread, so only the latest download can be stopped.
        downloadThread = new DownloadFileThread(elmt, LoginManage.getInstance().getLoginSession(), downloadListener);
        downloadThread.start();
    }

    /**
     * 选择日期
     */
    private void showSelectDate() {
        Log.d(TAG, "showSelectDate: 显示日期选择器");
        // The dialog lists dateList. The string nodata shows a toast, the date already shown is
        // ignored, and any other date stops the current download, clears isStart, requests that
        // date's clips and stops the player.
        DialogUtils.showDateDialog(this, null, getString(R.string.confirm), getString(R.string.cancel), dateList, new DialogUtils.OnDateDialogClickListener() {
            @Override
            public void onClick(boolean isConfirm, String date) {
                if (date != null) {
                    if (date.equals("nodata")){
                        ToastHelper.showToast(R.string.tip_no_camera_video);
                    }else {
                        if (selectedDate.equals(date)){
                            return;
                        }
                        if (!videosList.isEmpty()) {
                            if (downloadThread != null) {
                                downloadThread.stopDownload();
                            }
                        }
                        isStart = false;
                        getVideoList(date);
                        if (mMediaPlayer != null) {
                            stopPlay();
                        }
                    }
                }
            }
        });
    }
    /**
     * 获取视频截图保存
     */
    private void savaScreenShot() {
        Bitmap bitmap = null;
        // The playing state is remembered so it can be restored whether or not a frame is found.
        boolean wasPlaying = mMediaPlayer.isPlaying();
        mMediaPlayer.pause();
        // The frame is read from the file of the clip now playing, at the current player's
        // position (getFrameAtTime takes microseconds).
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(playVideoPath);
            if (mMediaPlayer != null){
                // A position of 2500 ms, for example, asks for the frame at 2,500,000
                // microseconds; without an option getFrameAtTime returns a sync frame near that
                // time, not necessarily the exact frame.
                bitmap = mmr.getFrameAtTime(mMediaPlayer.getCurrentPosition() * 1000L);
            }else {
                return;
            }
        } catch (Throwable e) {
            bitmap = null;
        }
        try {
            mmr.release();
        } catch (RuntimeException | IOException ex) {
        }
        if (null == bitmap) {
            if (wasPlaying) {
                mMediaPlayer.start();
            }
            return;
        }
        // Each shot is named after the current time in milliseconds with a .jpg ending inside
        // screenShotPath, whose folders are created when missing.
        String savePath = screenShotPath + System.currentTimeMillis()  + ".jpg";
        Log.d(TAG, "savaScreenShot: path === "+ savePath);
        File happyPath = new File(savePath);
        File file = happyPath.getParentFile();
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            happyPath.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        FileOutputStream outputStream;
        try {
            // The toast with the save path is shown before the file is written, so it appears even
            // when writing fails; such failures are only logged.
            Toast.makeText(VideoPlayActivity.this,getString(R.string.tip_screenshot_save_to) + savePath, Toast.LENGTH_SHORT).show();
            outputStream = new FileOutputStream(happyPath);
            // Written as JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
        } catch (FileNotFoundException e) {
            Log.e("Panel", "FileNotFoundException", e);
        } catch (IOException e) {
            Log.e("Panel", "IOEception", e);
        }
        // Playback resumes after the frame is saved if it was playing. The early return for a
        // missing player leaves it paused.
        if (wasPlaying) {
            mMediaPlayer.start();
        }
    }
}
