package com.telvelia.yunpan.ui.tool.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.tool.videoplay.VideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.PhoneHost;

/** S12: the camera list from Home's Camera tile, adding a camera, playing direct and indirect cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest extends CameraScreens {

    /** J60, J62: the grid shows the NAS's camera; its PIN opens the player, which plays the day's recordings. */
    @Test
    public void directCameraPlaysAfterPin() {
        RecyclerView grid = cameraList();
        assertEquals(1, grid.getChildCount());
        assertEquals("Garage", ((TextView) grid.getChildAt(0).findViewById(R.id.camera_name)).getText().toString());
        assertPlays(openPlayer(grid, 0, "5678"));
        File cache = new File(LoginManage.getInstance().getLoginSession().getDownloadPath(), "camera");
        assertTrue(cache.list().length > 0);
    }

    /** J61: "+" lists the account's cameras not on the NAS; the chosen one is added after its PIN. */
    @Test
    public void addCameraWithPin() {
        cameraList();
        phone.click(R.id.ibtn_title_right);
        Activity add = phone.runUntil(AddCameraActivity.class, 30000);
        RecyclerView rows = add.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals(2, rows.getChildCount());
        assertEquals("Door", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_camera_name)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.cb_select).performClick();
        phone.runFor(300);
        phone.click(R.id.tv_title_right);
        Activity pin = phone.runUntil(PinCodeActivity.class, 30000);
        ((TextView) pin.findViewById(R.id.pin_view)).setText("1234");
        waitFor(pin::isFinishing);
        phone.returnResult(add, pin);
        waitFor(add::isFinishing);
        assertTrue(add.isFinishing());
        assertEquals(2, nasCameras().size());
    }

    /** J66: the indirect tab lists the camera folders; a tap plays that camera's recordings. */
    @Test
    public void indirectCameraPlays() {
        cameraList();
        phone.click(R.id.nav_indirect);
        RecyclerView grid = PhoneHost.find(((CameraListActivity) phone.top()).getSupportFragmentManager().getFragments().get(1).getView(), RecyclerView.class);
        waitFor(() -> grid.getChildCount() > 0);
        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).performClick();
        Activity play = phone.runUntil(VideoPlayActivity.class, 30000);
        assertNotNull(play);
        assertPlays(play);
    }
}
