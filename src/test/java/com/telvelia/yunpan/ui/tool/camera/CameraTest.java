package com.telvelia.yunpan.ui.tool.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSListCameraAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.tool.videoplay.DirectSettingsActivity;
import com.telvelia.yunpan.ui.tool.videoplay.VideoPlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.PhoneHost;
import standin.StandinServers;

/** S12 cameras: the camera list from Home's Camera tile and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private StandinServers servers;
    private PhoneHost phone;

    @Before
    public void start() {
        servers = StandinServers.start();
        phone = new PhoneHost(null);
        // The phone's player: every recording (2 s clips) plays for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** Signs in, taps Home's Camera tile and waits for the direct camera grid to fill. */
    private RecyclerView cameraList() {
        phone.signIn();
        phone.clickItem(R.id.third_list_gridview, 1);
        assertNotNull(phone.runUntil(CameraListActivity.class, 10000));
        RecyclerView grid = PhoneHost.find(phone.top().findViewById(R.id.content), RecyclerView.class);
        long end = System.currentTimeMillis() + 10000;
        while (grid.getChildCount() == 0 && System.currentTimeMillis() < end) phone.step();
        return grid;
    }

    /** Taps the camera, types its PIN and returns the player once its surface shows. */
    private Activity openPlayer(RecyclerView grid, int index, String code) {
        Activity list = phone.top();
        grid.getChildAt(index).performClick();
        Activity pin = phone.runUntil(PinCodeActivity.class, 5000);
        ((TextView) pin.findViewById(R.id.pin_view)).setText(code);
        phone.runFor(2000);
        assertTrue(pin.isFinishing());
        phone.returnResult(list, pin);
        Activity play = phone.runUntil(DirectPlayActivity.class, 5000);
        assertNotNull(play);
        showSurface(play);
        return play;
    }

    private void showSurface(Activity a) {
        SurfaceView view = a.findViewById(R.id.surfaceView);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
    }

    /** The NAS's bound cameras, as the app's own list call reads them. */
    private List<CameraInfo> nasCameras() {
        List<CameraInfo> out = new ArrayList<>();
        OneOSListCameraAPI api = new OneOSListCameraAPI(LoginManage.getInstance().getLoginSession());
        boolean[] done = {false};
        api.setListener(new OneOSListCameraAPI.OnListCameraListener() {
            public void onSuccess(String url, ArrayList<CameraInfo> data) { out.addAll(data); done[0] = true; }
            public void onFailure(String url, int errorNo, String msg) { done[0] = true; }
            public void onStart(String url) { }
        });
        api.list();
        for (int i = 0; i < 100 && !done[0]; i++) phone.step();
        return out;
    }

    /** J60, J62: the grid shows the NAS's camera; its PIN opens the player, which plays the day's recordings. */
    @Test
    public void directCameraPlaysAfterPin() {
        RecyclerView grid = cameraList();
        assertEquals(1, grid.getChildCount());
        assertEquals("Garage", ((TextView) grid.getChildAt(0).findViewById(R.id.camera_name)).getText().toString());
        Activity play = openPlayer(grid, 0, "5678");
        long end = System.currentTimeMillis() + 15000;
        while (play.findViewById(R.id.bg_empty).getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) phone.step();
        assertEquals(View.GONE, play.findViewById(R.id.bg_empty).getVisibility());
        File cache = new File(LoginManage.getInstance().getLoginSession().getDownloadPath(), "camera");
        assertTrue(cache.list().length > 0);
    }

    /** J63: the player's "video files" show the hours with recordings; an hour lists its recordings. */
    @Test
    public void videoFilesListAnHour() {
        openPlayer(cameraList(), 0, "5678");
        phone.click(R.id.btn_video_file);
        assertNotNull(phone.runUntil(VideoManageActivity.class, 5000));
        phone.runFor(3000);
        android.widget.AdapterView<?> hours = PhoneHost.find(phone.top().findViewById(R.id.gridview_timeline), android.widget.AdapterView.class);
        hours.performItemClick(null, hours.getAdapter().getCount() - 24, 0); // today's 00 h (recorded)
        phone.step();
        Activity list = phone.runUntil(VideoListActivity.class, 5000);
        assertNotNull(list);
        phone.runFor(3000);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertTrue(rows.getChildCount() > 0);
    }

    /** J61: "+" lists the account's cameras not on the NAS; the chosen one is added after its PIN. */
    @Test
    public void addCameraWithPin() {
        cameraList();
        phone.click(R.id.ibtn_title_right);
        Activity add = phone.runUntil(AddCameraActivity.class, 5000);
        RecyclerView rows = add.findViewById(R.id.recycler_view);
        long end = System.currentTimeMillis() + 10000;
        while (rows.getChildCount() == 0 && System.currentTimeMillis() < end) phone.step();
        assertEquals(2, rows.getChildCount());
        assertEquals("Door", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_camera_name)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.cb_select).performClick();
        phone.runFor(300);
        phone.click(R.id.tv_title_right);
        Activity pin = phone.runUntil(PinCodeActivity.class, 5000);
        ((TextView) pin.findViewById(R.id.pin_view)).setText("1234");
        phone.runFor(2000);
        phone.returnResult(add, pin);
        phone.runFor(3000);
        assertTrue(add.isFinishing());
        assertEquals(2, nasCameras().size());
    }

    /** J64: the player's settings switch recording off, then unbind the camera back to the empty list. */
    @Test
    public void settingsSwitchAndUnbind() {
        Activity play = openPlayer(cameraList(), 0, "5678");
        phone.click(R.id.ibtn_title_right);
        Activity settings = phone.runUntil(DirectSettingsActivity.class, 5000);
        phone.runFor(2000);
        View sw = settings.findViewById(R.id.btn_camera_switch);
        sw.setPressed(true);
        sw.performClick();
        phone.runFor(2000);
        assertEquals(0, nasCameras().get(0).getRecordSwitch());
        phone.click(R.id.layout_unbind_device);
        phone.answerDialog();
        assertNotNull(phone.runUntil(CameraListActivity.class, 5000));
        assertEquals(0, nasCameras().size());
    }

    /** J65: settings -> timed recording -> "+": the hour wheels turned to 0:00..23:00 are saved on the NAS. */
    @Test
    public void timedRecordingSaved() {
        openPlayer(cameraList(), 0, "5678");
        phone.click(R.id.ibtn_title_right);
        assertNotNull(phone.runUntil(DirectSettingsActivity.class, 5000));
        phone.runFor(2000);
        phone.click(R.id.time_recording_setup);
        assertNotNull(phone.runUntil(com.telvelia.yunpan.ui.tool.videoplay.TimeRecordingActivity.class, 5000));
        phone.runFor(2000);
        phone.click(R.id.ibtn_title_right);
        Activity period = phone.runUntil(RecPeriodActivity.class, 5000);
        drag(period.findViewById(R.id.wheelpicker_start), 5000);
        drag(period.findViewById(R.id.wheelpicker_end), -5000);
        phone.click(R.id.tv_title_right);
        phone.runFor(2000);
        CameraInfo cam = nasCameras().get(0);
        assertEquals(0, cam.getStartTime());
        assertEquals(23 * 60, cam.getEndTime());
    }

    private void drag(View wheel, float dy) {
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP}) {
            wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 10, action == android.view.MotionEvent.ACTION_DOWN ? 0 : dy, 0));
        }
    }

    /** J66: the indirect tab lists the camera folders; a tap plays that camera's recordings. */
    @Test
    public void indirectCameraPlays() {
        cameraList();
        phone.click(R.id.nav_indirect);
        phone.runFor(3000);
        RecyclerView grid = PhoneHost.find(((CameraListActivity) phone.top()).getSupportFragmentManager().getFragments().get(1).getView(), RecyclerView.class);
        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).performClick();
        Activity play = phone.runUntil(VideoPlayActivity.class, 5000);
        assertNotNull(play);
        showSurface(play);
        long end = System.currentTimeMillis() + 15000;
        while (play.findViewById(R.id.bg_empty).getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) phone.step();
        assertEquals(View.GONE, play.findViewById(R.id.bg_empty).getVisibility());
    }
}
