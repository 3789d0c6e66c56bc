/*
 * Drives a music player screen whose playback lives in a bound service and is reached only through
 * Messenger messages. A sticky EventBus event delivers the chosen files, and each one becomes a
 * MusicInfo entry with an open URL. When the service connects, the activity sends its reply
 * Messenger and then the song list with the start index. Button clicks and popup picks become
 * further messages to the service. MyHandler turns the service's callbacks for position, play
 * state, time, song data and play mode into view updates, and onDestroy unbinds, unregisters and
 * drops queued handler messages.
 */
package com.telvelia.yunpan.ui.tool.audioplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.model.eventbus.EventFileMsg;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.music.MusicInfo;
import com.telvelia.yunpan.model.oneos.music.MyOnSeekBarChangeListeger;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.MusicPopupView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 音乐播放界面
 */

public class PlayingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PlayingActivity.class.getCanonicalName();


    private RelativeLayout mRootLayout;
    private ImageView mBtnPlay;             //暂停和开始
    private ImageView mPlayMode;             //播放模式

    private TextView mTvSongName;
    /**
     * Its range is set to 0..100 in initView, so its progress is a percentage of the duration, not
     * a time.
     */
    public SeekBar mSeekBar;                 //播放进度条

    private MusicPopupView mPlayerListView;
    /**
     * Stays null until onServiceConnected runs, which is why every send in this class checks it
     * first.
     */
    public Messenger mServiceMessenger;
    /**
     * Wraps myHandler and travels as replyTo, so the service's answers arrive in
     * MyHandler.handleMessage on the thread that created the handler in onCreate.
     */
    private Messenger mPlaygingClientMessenger;   //展示歌曲的回调主件
    public float mPercent;     //进度条滚动百分比
    /**
     * Set from the event's start index, then overwritten by the position callbacks; it is sent to
     * the service on connect and used as the selected row of the list popup.
     */
    public int mPosition;   //当前播放歌曲在List集合中的位置

    //播放时间
    private TextView currrentTv;
    private TextView totalTv;

    /**
     * formatTime builds a Date from these values, so they are read as milliseconds.
     */
    public int currentTime;
    public int duration;

    /**
     * onBackPressed calls finish() directly only when both of these are non-zero.
     */
    public int enterX;
    public int enterY;

    private MyHandler myHandler;

    private MyOnSeekBarChangeListeger myOnSeekBarChangeListeger;

    /**
     * Rebuilt by the file event and replaced by the data callback; it is sent to the service as
     * one Serializable ArrayList.
     */
    public ArrayList<MusicInfo> mMusicList = new ArrayList<>();


    /**
     * 与service通信，这里需要使用serviceConnect
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        /**
         * 连接服务时回调，IBinder主要用来与service之间进行通信
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.d(TAG, "onServiceConnected");
            // The cast to OneSpaceService.ServiceBinder gives the service object, whose own
            // IBinder then backs the Messenger used for all commands.
            OneSpaceService oneSpaceService = ((OneSpaceService.ServiceBinder) service).getService();

            mServiceMessenger = new Messenger(oneSpaceService.getIBinder());
            if (mServiceMessenger != null) {
                Message message = Message.obtain();
                // This first message hands the service the reply Messenger; it is sent before the
                // list message below.
                message.replyTo = mPlaygingClientMessenger;
                message.what = 65540;

                //之前进入到该页面时候正在播放音乐
                if (currentTime != 0) {
                    message.arg1 = currentTime;
                }
                try {
                    mServiceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }


            Log.d(TAG, "onServiceConnected, 传递过来的positon:" + mPosition + " / " + mMusicList.size());
            if (mServiceMessenger != null) {
                Message message = Message.obtain();
                // The start index rides in arg1 and the list in the Bundle, so the service gets
                // both in one message.
                message.arg1 = mPosition;

                if (mMusicList != null) {

                    Bundle bundle = new Bundle();
                    // Even an empty list is sent under this key.
                    bundle.putSerializable("playing_activity_data_key", mMusicList);
                    message.setData(bundle);
                    message.what = 65542;

                    try {
                        mServiceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };


    /**
     * 文件选择的事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void Event(EventFileMsg eventFileMsg) {
        // The start index is stored before the list is rebuilt, and both are sent once the service
        // connects.
        mPosition = eventFileMsg.getStartIndex();
        ArrayList<OneOSFile> musicFileList = new ArrayList<>();
        // One session is fetched and reused to build the open URL for every file.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        musicFileList.addAll(eventFileMsg.getOneOSFileList());

        // Clearing first makes a repeated delivery replace the list instead of appending to it.
        mMusicList.clear();
        for (OneOSFile oneOSFile : musicFileList) {
            String oneOSFileName = oneOSFile.getName();
            String oneOSFileURL = OneOSAPIs.genOpenUrl(loginSession, oneOSFile);
            // Only the name and URL are filled; the other fields get empty strings, 0, null and
            // false.
            MusicInfo info = new MusicInfo(oneOSFileName, "", "", 0, null, oneOSFileURL, false);
            mMusicList.add(info);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        myOnSeekBarChangeListeger = new MyOnSeekBarChangeListeger(this);

        myHandler = new MyHandler(this);
        // The handler must exist before this Messenger wraps it, and the Messenger before onResume
        // binds the service.
        mPlaygingClientMessenger = new Messenger(myHandler);
        initView();

        // Registering delivers the sticky file event at once, so mMusicList is filled in onCreate,
        // before onResume binds the service and sends it.
        EventBus.getDefault().register(this);
    }


    public void initView() {
        mTvSongName = $(R.id.music_title_tv);
        mSeekBar = $(R.id.music_seekbar);
        mBtnPlay = $(R.id.music_pause_imgv);
        mBtnPlay.setOnClickListener(this);

        mPlayMode = $(R.id.music_play_btn_loop_img);
        mPlayMode.setOnClickListener(this);

        ImageView mBtnPrev = $(R.id.music_prev_imgv, this);
        ImageView mBtnNext = $(R.id.music_next_imgv, this);
        mRootLayout = $(R.id.contanier_play_activity);

        // Must stay 100 to match the percentage computed for the time callback in MyHandler.
        mSeekBar.setMax(100);
        mSeekBar.setOnSeekBarChangeListener(myOnSeekBarChangeListeger);


        mPlayerListView = $(R.id.player_list);
        mPlayerListView.setOnClickListener(onPopupViewClickListener);

        ImageView playingListView = $(R.id.music_playing_list, PlayingActivity.this);

        currrentTv = $(R.id.music_current_tv);
        totalTv = $(R.id.music_total_tv);

        ImageView imgCloseBtn = $(R.id.title_close_player, PlayingActivity.this);
        ImageView imgBackBtn = $(R.id.title_back_player, PlayingActivity.this);

        //播放模式
        updatePlayMode();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Binding happens on every resume, while unbinding happens only in onDestroy.
        bindService(new Intent(getApplicationContext(), OneSpaceService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean isDestroyed() {
        return super.isDestroyed();
    }

    @Override
    public void onClick(View v) {
        // Each control maps to its own message code and sends nothing when the service is not yet
        // connected.
        switch (v.getId()) {
            //上一曲
            case R.id.music_prev_imgv:
                if (mServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 1048578;

                    try {
                        mServiceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;

            //暂停和播放
            case R.id.music_pause_imgv:
                if (mServiceMessenger != null) {
                    Message message = Message.obtain();
                    // Both arg1 and what are set for the play/pause toggle.
                    message.arg1 = 262145;
                    message.what = 65537;

                    try {
                        mServiceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;

            //播放模式
            case R.id.music_play_btn_loop_img:
                if (mServiceMessenger != null) {
                    Message loopMessage = Message.obtain();
                    loopMessage.what = 65539;
                    // The mode icon does not change here; it is redrawn only when message code
                    // 65544 comes back and updatePlayMode rereads the preference.
                    loopMessage.arg1 = 65539;

                    try {
                        mServiceMessenger.send(loopMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;

            //下一曲
            case R.id.music_next_imgv:
                if (mServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 1048579;

                    try {
                        mServiceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;

            //列表
            case R.id.music_playing_list:
                // The popup is rebuilt on every open from the current list, with mPosition as the
                // selected row.
                mPlayerListView.initPlayer(mMusicList, 0, mPosition);
                mPlayerListView.showPopupBottom(mBtnPlay);

                break;

            case R.id.title_back_player:
                finish();

                break;

            case R.id.title_close_player:
                // Closing goes through the service instance held by the application, not the
                // Messenger, and the screen finishes only if that instance exists.
                OneSpaceService oneSpaceService = MyApplication.getService();

                if(oneSpaceService != null) {
                    oneSpaceService.stopMusicPlayer();

                    finish();
                }
                break;

        }
    }


    /**
     * Handles the service's callbacks by message code and writes into the activity's views and
     * fields.
     */
    private class MyHandler extends Handler {

        private WeakReference<PlayingActivity> weakActivity;

        public MyHandler(PlayingActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {

            PlayingActivity activity = weakActivity.get();
            // A cleared reference returns before any view is touched, and the super call is
            // skipped too.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Codes 131076 and 131077 are handled the same way: they only store the position
                // and log.
                case 131076:     //更新播放位置
                    mPosition = msg.arg1;
                    Log.d(TAG, "更新正在播放的UI");
                    break;

                //更新播放位置
                case 131077:
                    mPosition = msg.arg1;
                    Log.d(TAG, "更新正在播放的UI");

                    break;

                case 131075:   //播放状态回调
                    // arg1 of 1 shows the pause icon; any other value shows the play icon.
                    if (1 == msg.arg1) {
                        activity.mBtnPlay.setImageResource(R.drawable.icon_pause);
                    } else {
                        activity.mBtnPlay.setImageResource(R.drawable.icon_play);
                    }
                    break;

                case 131073:    //时间回调
                    activity.currentTime = msg.arg1;
                    activity.duration = msg.arg2;

                    // For example, 75000 ms is shown as "01:15".
                    totalTv.setText(formatTime(activity.duration));
                    currrentTv.setText(formatTime(activity.currentTime));
                    // A zero duration updates both labels but skips the progress step, which
                    // avoids dividing by zero.
                    if (activity.duration == 0)
                        break;

                    //进度条显示
                    mSeekBar.setProgress(activity.currentTime * 100 / activity.duration);

                    break;
                case 131074:   //回调Data
                    Bundle bundle = msg.getData();
                    activity.mMusicList.clear();
                    // The list is replaced with the service's copy, and arg1 is used as the index
                    // of the title to show.
                    activity.mMusicList.addAll((List<MusicInfo>) bundle.getSerializable("song_playing"));
                    if (activity.mMusicList != null && activity.mMusicList.size() > 0) {
                        activity.mTvSongName.setText(activity.mMusicList.get(msg.arg1).getTitle());
                    }
                    break;

                case 65544:
                    activity.updatePlayMode();

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }


    /**
     * 播放模式更新
     */
    private void updatePlayMode() {

        // The mode defaults to 0 when it is unset: 0 is list cycle, 1 is single cycle, and any
        // other value is random.
        int playMode = SharedPreferencesHelper.get("sp_play_mode", 0);

        if (playMode == 0) {

            mPlayMode.setImageResource(R.drawable.icon_list_cycle);
        } else if (1 == playMode) {
            mPlayMode.setImageResource(R.drawable.icon_single_cycle);
        } else {
            mPlayMode.setImageResource(R.drawable.icon_random_play);
        }
    }


    /**
     * 点击返回按钮的时候执行的逻辑
     */
    @Override
    public void onBackPressed() {

        // With both entry coordinates set, the screen finishes directly and the default back
        // handling is skipped.
        if (enterX != 0 && enterY != 0) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Unbinding must come before the handler is dropped; it pairs with the bind done in
        // onResume.
        unbindService(mServiceConnection);

        EventBus.getDefault().unregister(this);

        if (mRootLayout != null) {
            mRootLayout.removeAllViews();
        }

        if (myHandler != null) {
            // A null token removes every pending message and callback, so no queued update reaches
            // the views after this point.
            myHandler.removeCallbacksAndMessages(null);

            myHandler = null;
        }

        System.gc();
        super.onDestroy();
    }


    /**
     * 点击播放列表歌曲的回调
     */
    private MusicPopupView.OnPopupViewClickListener onPopupViewClickListener = new MusicPopupView.OnPopupViewClickListener() {
        @Override
        public void play(int position) {
            if (mServiceMessenger != null) {
                Message message = Message.obtain();
                // The row index goes in arg1; mPosition changes only when a position callback
                // comes back.
                message.what = 65543;
                message.arg1 = position;

                try {
                    mServiceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void clear() {

        }

        @Override
        public void delete(int position) {
            int currentPosition = mPosition;
        }
    };

    /**
     * Minutes wrap at 60 because the pattern has no hour field, so 3725000 ms (1 h 2 min 5 s)
     * prints "02:05".
     */
    private String formatTime(int time) {
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        // 按时长格式化，不受本地时区偏移影响
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStr = format.format(date);

        return timeStr;
    }
}
