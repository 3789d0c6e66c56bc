/*
 * Drives the admin's screens behind the direct camera player end to end and checks each change
 * twice: on screen, and in the NAS's files or in its camera record. Each test opens the player
 * through the helpers it inherits from CameraScreens, then moves between screens by clicks,
 * waiting with phone.runUntil or phone.until so that no step starts before the previous screen or
 * server change is visible. The hour grid is read through cellOf and cell, which turn each adapter
 * item into a "day hour status" string. Saved settings are confirmed by reading the camera list
 * back from the NAS with nasCameras rather than by trusting the screen.
 */
package com.telvelia.yunpan.ui.tool.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.camera.DateSection;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.tool.videoplay.DirectSettingsActivity;
import com.telvelia.yunpan.ui.tool.videoplay.TimeRecordRepetitionActivity;
import com.telvelia.yunpan.ui.tool.videoplay.TimeRecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.PhoneHost;

/** The admin's screens behind the direct camera player: video files, settings, timed recording. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends CameraScreens {

    /**
     * "video files": 24 hour cells per day, enabled where recorded; deleting an hour clears it on
     * the NAS; an hour's list opens a recording in a player app, copies one home and deletes it.
     */
    @Test
    public void videoFilesByHour() {
        // The video files button sits on the player screen, so the player is opened first, as the
        // admin.
        openPlayer(cameraList());
        phone.click(R.id.btn_video_file);
        Activity manage = phone.runUntil(VideoManageActivity.class, 30000);
        AdapterView<?> hours = PhoneHost.find(manage.findViewById(R.id.gridview_timeline), AdapterView.class);
        // The parent of nas("~/05") is yesterday's day folder, so its name is the day text of
        // yesterday's cells. cell ends each text with the hour's status, so five + 1 marks hour 05
        // recorded and five + 0 marks it empty.
        String five = nas("~/05").getParentFile().getName() + " 05 ";
        phone.until(() -> cellOf(hours, five) >= 0); // the grid is built at once, when every date's hours are in
        int pos = cellOf(hours, five);
        assertEquals(five + 1, cell(hours, pos));
        int at = pos;
        // The title's right button comes before the cell tap, so the tap selects hour 05 for the
        // delete below rather than opening its list.
        phone.click(R.id.ibtn_title_right);
        hours.performItemClick(null, pos, 0);
        phone.click(R.id.layout_delete);
        phone.answerDialog();
        // Both conditions are needed: the hour's folder is gone on the NAS, and the same cell now
        // ends in status 0. The cell keeps its position, so at still points to it.
        phone.until(() -> !nas("~/05").exists() && cell(hours, at).equals(five + 0));

        // pos + 1 is the 06 cell of the same day, whose recordings are opened, copied and deleted
        // below (see nas("~/06/" + name)).
        hours.performItemClick(null, pos + 1, 0);
        Activity list = phone.runUntil(VideoListActivity.class, 30000);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        phone.until(() -> rows.getChildCount() > 1);
        String name = ((TextView) rows.getChildAt(0).findViewById(R.id.txt_name)).getText().toString();
        rows.getChildAt(0).performClick();
        // A tap on a recording starts no player in this app; it sends an ACTION_VIEW intent, read
        // here as the next activity started.
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " video/mp4", view.getAction() + " " + view.getType());
        // The intent's URI goes through the NAS's file download API and ends with the file name
        // shown in the row.
        assertTrue(view.getDataString().contains("/oneapi/file/download") && view.getDataString().endsWith(name));

        rows.getChildAt(0).performLongClick();
        phone.click(R.id.layout_copy);
        // The folder picker for the copy is a popup window, not a dialog, so it is reached through
        // the application's latest popup.
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ListView) pop.findViewById(R.id.listview)).performItemClick(null, 0, 0); // My files
        phone.until(() -> pop.findViewById(R.id.btn_paste).isEnabled()); // the folder's listing has arrived
        pop.findViewById(R.id.btn_paste).performClick();
        // The copy lands under the same name in the signed-in user's home folder on the NAS.
        phone.until(() -> nas("home/" + LoginManage.getInstance().getLoginSession().getUserInfo().getName() + "/" + name).exists());
        rows.getChildAt(0).performLongClick();
        phone.click(R.id.layout_delete);
        phone.answerDialog();
        phone.until(() -> !nas("~/06/" + name).exists());

        list.finish(); // back on the grid, every recorded hour deleted: the grid empties, the empty view shows
        phone.runUntil(VideoManageActivity.class, 30000);
        // Gives the grid time to reload its hours before it is selected again.
        phone.runFor(2000);
        phone.click(R.id.ibtn_title_right);
        phone.click(R.id.txt_select_all);
        phone.click(R.id.layout_delete);
        phone.answerDialog();
        phone.until(() -> hours.getAdapter().getCount() == 0 && manage.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
    }

    /** The position of the first hour cell whose text starts so, or -1. */
    private static int cellOf(AdapterView<?> hours, String start) {
        // A grid whose adapter is not yet set counts as empty, so cellOf returns -1 until the grid
        // is built.
        int count = hours.getAdapter() == null ? 0 : hours.getAdapter().getCount();
        for (int pos = 0; pos < count; pos++) if (cell(hours, pos).startsWith(start)) return pos;
        return -1;
    }

    private static String cell(AdapterView<?> hours, int pos) {
        try {
            // Each grid item is a DateSection; its t field carries the day, hour and recording
            // status that make up the text.
            DateSection s = (DateSection) hours.getAdapter().getItem(pos);
            // A null item reads as "", which no non-empty prefix matches.
            return s == null ? "" : s.t.getDay() + " " + s.t.getHours() + " " + s.t.getStatus();
        } catch (IndexOutOfBoundsException reloading) { // the list empties while it reloads
            return "";
        }
    }

    /**
     * Settings: auto-delete after 30 days, clear the storage; timed recording: an empty range
     * is refused, all days but Saturday 0:00..23:00 saved, switched off, deleted; recording off; unbind.
     */
    @Test
    public void settingsAndTimedRecording() {
        // The same player as above; here the title's right button opens the camera's settings.
        openPlayer(cameraList());
        phone.click(R.id.ibtn_title_right);
        Activity settings = phone.runUntil(DirectSettingsActivity.class, 30000);
        phone.runFor(2000);
        phone.click(R.id.layout_cycle);
        phone.clickDialogText(settings.getString(R.string.thirty_days));
        // The 30-day cycle is checked on the NAS's camera record, re-read on each poll until it
        // arrives.
        phone.until(() -> nasCameras().get(0).getCycle() == 30);
        assertTrue(nas("~").exists());
        phone.click(R.id.clean_storage_content);
        phone.answerDialog();
        // Clearing the storage removes yesterday's whole recordings folder.
        phone.until(() -> !nas("~").exists());

        phone.click(R.id.time_recording_setup);
        Activity timed = phone.runUntil(TimeRecordingActivity.class, 30000);
        phone.runFor(2000);
        phone.click(R.id.ibtn_title_right);
        Activity period = phone.runUntil(RecPeriodActivity.class, 30000);
        // Start and end still at the same hour make an empty range; saving is refused with the
        // error toast, and nothing reaches the NAS.
        phone.click(R.id.tv_title_right); // both wheels at this hour
        assertEquals(period.getString(R.string.tip_error_camera_time), ShadowToast.getTextOfLatestToast());
        phone.click(R.id.layout_repetition);
        Activity days = phone.runUntil(TimeRecordRepetitionActivity.class, 30000);
        RecyclerView rows = days.findViewById(R.id.recycler_view);
        phone.until(() -> rows.getChildCount() > 5);
        // Row 5 of the repetition list is toggled, which leaves Saturday out, as the test's
        // description says.
        rows.getChildAt(5).performClick();
        phone.click(R.id.ibtn_back);
        // The repetition screen hands its chosen days back as an activity result, delivered to the
        // period screen by returnResult.
        phone.returnResult(period, days);
        // Drags far larger than the wheels push each to one end: the start wheel to 0:00, the end
        // wheel to 23:00.
        drag(period.findViewById(R.id.wheelpicker_start), 0, 5000);
        drag(period.findViewById(R.id.wheelpicker_end), 0, -5000);
        phone.click(R.id.tv_title_right);
        // start 0 and end 1380 are minutes of the day, 1380 = 23 × 60 for 23:00; the last field,
        // the timer switch, is 1, meaning on.
        phone.until(() -> {
            CameraInfo cam = nasCameras().get(0);
            return (cam.getType() + " " + cam.getTypeParam() + " " + cam.getStartTime() + " " + cam.getEndTime() + " " + cam.getTimeSwitch()).equals("4 95 0 1380 1");
        });
        RecyclerView schedule = timed.findViewById(R.id.recycler_view);
        phone.until(() -> schedule.getChildCount() > 0);
        // The row's switch turns the schedule off, seen on the NAS as a timer switch of 0.
        schedule.getChildAt(0).findViewById(R.id.btn_switch).performClick();
        phone.until(() -> nasCameras().get(0).getTimeSwitch() == 0);
        // A long press asks to delete the schedule; once confirmed, the NAS reports a start time
        // of -1.
        schedule.getChildAt(0).performLongClick();
        phone.answerDialog();
        phone.until(() -> nasCameras().get(0).getStartTime() == -1);

        timed.finish();
        phone.runUntil(DirectSettingsActivity.class, 30000);
        View sw = settings.findViewById(R.id.btn_camera_switch);
        sw.setPressed(true); // a tap: pressed while it clicks, released after, so the screen's own redraws send nothing
        sw.performClick();
        sw.setPressed(false);
        phone.until(() -> nasCameras().get(0).getRecordSwitch() == 0);
        phone.click(R.id.layout_unbind_device);
        phone.answerDialog();
        // Unbinding leaves the settings and returns to the camera list, and the NAS then lists no
        // camera.
        assertNotNull(phone.runUntil(CameraListActivity.class, 30000));
        assertEquals(0, nasCameras().size());
    }
}
