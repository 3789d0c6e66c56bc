package com.telvelia.yunpan.ui.tool.camera;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSListCameraAPI;
import com.telvelia.yunpan.model.oneos.transfer.DownloadFileThread;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PhoneHost;
import standin.PhoneTest;
import standin.Settings;

/** Camera screens. All screens close at the end, so no poller or timer runs on. */
abstract class CameraScreens extends PhoneTest {

    @Before
    public void start() {
        // A recording plays until the camera's next one (half an hour), longer than any wait: a player
        // plays on however long the next clip takes to come from the NAS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1800000, 0));
        // As on the phone, a player's surface exists while its screen shows: made on resume, gone on stop.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                        (p, m, args) -> {
                            if (m.getName().equals("onActivityResumed")) surface((Activity) args[0], true);
                            if (m.getName().equals("onActivityStopped")) surface((Activity) args[0], false);
                            return null;
                        }));
    }

    @After
    public void stop() {
        for (Activity a : phone.screens) a.finish();
        phone.runFor(400);
    }

    private static void surface(Activity a, boolean shows) {
        SurfaceView view = a.findViewById(R.id.surfaceView);
        if (view == null) return;
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (shows) cb.surfaceCreated(view.getHolder()); else cb.surfaceDestroyed(view.getHolder());
        }
    }

    /** Signs in (admin, or the member's Xiaomi account), Home's Camera tile: the direct camera grid. */
    RecyclerView cameraList(String... member) {
        if (member.length > 0) phone.signIn(member[0]); else phone.signIn();
        phone.clickItem(R.id.third_list_gridview, 1);
        assertNotNull(phone.runUntil(CameraListActivity.class, 30000));
        RecyclerView grid = PhoneHost.find(phone.top().findViewById(R.id.content), RecyclerView.class);
        phone.until(() -> grid.getChildCount() > 0);
        return grid;
    }

    /** Taps the camera, types its PIN: the player. */
    Activity openPlayer(RecyclerView grid) {
        Activity list = phone.top();
        grid.getChildAt(0).performClick();
        Activity pin = phone.runUntil(PinCodeActivity.class, 30000);
        ((TextView) pin.findViewById(R.id.pin_view)).setText("5678");
        phone.until(pin::isFinishing);
        phone.returnResult(list, pin);
        Activity play = phone.runUntil(DirectPlayActivity.class, 30000);
        assertNotNull(play);
        return play;
    }

    /** The player shows a recording: the empty picture goes. */
    void assertPlays(Activity play) {
        phone.until(() -> play.findViewById(R.id.bg_empty).getVisibility() == View.GONE);
    }


    /** Pauses the player: the press is ignored until the clip has prepared, so pressed again as a user would. */
    void pause(Activity play) {
        phone.until(() -> {
            if (icon(play, R.id.iv_start_pause) == R.drawable.selector_button_camera_pause) return true;
            phone.click(R.id.iv_start_pause);
            return false;
        });
    }

    /**
     * Yesterday, a whole day of recordings: paused, once no clip loads, the date strip's last date, then
     * the day before the last in its dialog. As a user would, the day is chosen on a still screen: the
     * strip's tap restarts a clip that is still loading, and a playing clip's clock selects today on the
     * strip again, which loads today's first clip anew; either would play in place of the day chosen.
     */
    void pickYesterday(Activity play) {
        pause(play);
        phone.until(() -> !clipLoading());
        ViewGroup dates = play.findViewById(R.id.date_pick);
        dates.getChildAt(dates.getChildCount() - 1).findViewById(R.id.date_txt).performClick();
        phone.step();
        ListView pick = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        pick.performItemClick(null, pick.getCount() - 2, 0);
        phone.answerDialog();
    }

    /** A clip's download, or its conversion on the same thread, still runs. */
    private static boolean clipLoading() {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof DownloadFileThread && t.isAlive()) return true;
        return false;
    }

    static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The player of a camera screen. */
    static MediaPlayer player(Activity play) {
        return ReflectionHelpers.getField(play, "mMediaPlayer");
    }

    /** The folder the players download clips into. */
    static File clips() {
        return new File(LoginManage.getInstance().getLoginSession().getDownloadPath(), "camera");
    }

    /** The decoder's frames of a clip, in one colour, at each millisecond from the third (in microseconds). */
    static void frames(File clip, int colour) {
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(colour);
        for (long us = 3000; us <= 2000000; us += 1000) ShadowMediaMetadataRetriever.addFrame(clip.getPath(), us, frame);
    }

    /** The screenshots saved so far (in this JVM's phone storage), oldest first. */
    static File[] screenshots() {
        File[] shots = new File(clips().getParentFile(), "cameraScreenShot").listFiles();
        if (shots == null) return new File[0];
        Arrays.sort(shots);
        return shots;
    }

    /** A file of the NAS stand-in; "~" is the camera's recordings of yesterday. */
    static File nas(String path) {
        return new File(Settings.load().get("device.NAS1.folder"), path.replace("~",
                "camera/20000003/" + TimeUtils.getPostData(System.currentTimeMillis() - 86400000L)));
    }

    static void drag(View v, float dx, float dy) {
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, a == 0 ? 0 : dx, a == 0 ? 0 : dy, 0));
        }
    }

    /** The NAS's bound cameras, read with the app's call. */
    List<CameraInfo> nasCameras() {
        List<CameraInfo> out = new ArrayList<>();
        boolean[] done = {false};
        OneOSListCameraAPI api = new OneOSListCameraAPI(LoginManage.getInstance().getLoginSession());
        api.setListener(new OneOSListCameraAPI.OnListCameraListener() {
            public void onSuccess(String url, ArrayList<CameraInfo> data) { out.addAll(data); done[0] = true; }
            public void onFailure(String url, int errorNo, String msg) { done[0] = true; }
            public void onStart(String url) { }
        });
        api.list();
        phone.until(() -> done[0]);
        return out;
    }
}
