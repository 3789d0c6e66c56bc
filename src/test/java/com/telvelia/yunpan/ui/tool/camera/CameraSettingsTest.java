package com.telvelia.yunpan.ui.tool.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.ui.tool.videoplay.DirectSettingsActivity;
import com.telvelia.yunpan.ui.tool.videoplay.TimeRecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PhoneHost;

/** S12: the admin's screens behind the direct camera player: video files, settings, timed recording. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends CameraScreens {

    /** J63: the player's "video files" show the hours with recordings; an hour lists its recordings. */
    @Test
    public void videoFilesListAnHour() {
        openPlayer(cameraList(), 0, "5678");
        phone.click(R.id.btn_video_file);
        Activity manage = phone.runUntil(VideoManageActivity.class, 30000);
        assertNotNull(manage);
        AdapterView<?> hours = PhoneHost.find(manage.findViewById(R.id.gridview_timeline), AdapterView.class);
        waitFor(() -> hours.getAdapter() != null && hours.getAdapter().getCount() >= 24);
        hours.performItemClick(null, hours.getAdapter().getCount() - 24, 0); // today's 00 h (recorded)
        Activity list = phone.runUntil(VideoListActivity.class, 30000);
        assertNotNull(list);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() > 0);
        assertTrue(rows.getChildCount() > 0);
    }

    private Activity settings() {
        openPlayer(cameraList(), 0, "5678");
        phone.click(R.id.ibtn_title_right);
        Activity settings = phone.runUntil(DirectSettingsActivity.class, 30000);
        phone.runFor(2000);
        return settings;
    }

    /** J64: the player's settings switch recording off, then unbind the camera back to the empty list. */
    @Test
    public void settingsSwitchAndUnbind() {
        View sw = settings().findViewById(R.id.btn_camera_switch);
        sw.setPressed(true);
        sw.performClick();
        phone.runFor(2000);
        assertEquals(0, nasCameras().get(0).getRecordSwitch());
        phone.click(R.id.layout_unbind_device);
        phone.answerDialog();
        assertNotNull(phone.runUntil(CameraListActivity.class, 30000));
        assertEquals(0, nasCameras().size());
    }

    /** J65: settings -> timed recording -> "+": the hour wheels turned to 0:00..23:00 are saved on the NAS. */
    @Test
    public void timedRecordingSaved() {
        settings();
        phone.click(R.id.time_recording_setup);
        assertNotNull(phone.runUntil(TimeRecordingActivity.class, 30000));
        phone.runFor(2000);
        phone.click(R.id.ibtn_title_right);
        Activity period = phone.runUntil(RecPeriodActivity.class, 30000);
        drag(period.findViewById(R.id.wheelpicker_start), 5000);
        drag(period.findViewById(R.id.wheelpicker_end), -5000);
        phone.click(R.id.tv_title_right);
        phone.runFor(2000);
        CameraInfo cam = nasCameras().get(0);
        assertEquals(0, cam.getStartTime());
        assertEquals(23 * 60, cam.getEndTime());
    }

    private static void drag(View wheel, float dy) {
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10, a == MotionEvent.ACTION_DOWN ? 0 : dy, 0));
        }
    }
}
