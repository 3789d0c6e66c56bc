package com.telvelia.yunpan.ui.tool.camera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSListCameraAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PhoneHost;
import standin.StandinServers;

/** S12 camera screens. All screens close at the end, so no poller or timer runs on. */
abstract class CameraScreens {
    StandinServers servers;
    PhoneHost phone;

    @Before
    public void start() {
        servers = StandinServers.start();
        phone = new PhoneHost(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // As on the phone, a player's surface exists once its screen shows.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                        (p, m, args) -> { if (m.getName().equals("onActivityResumed")) showSurface((Activity) args[0]); return null; }));
    }

    @After
    public void stop() {
        for (Activity a : phone.screens) a.finish();
        phone.runFor(400);
        servers.stop();
    }

    private static void showSurface(Activity a) {
        SurfaceView view = a.findViewById(R.id.surfaceView);
        if (view == null) return;
        for (android.view.SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(view.getHolder());
    }

    /** Signs in, Home's Camera tile: the direct camera grid. */
    RecyclerView cameraList() {
        phone.signIn();
        phone.clickItem(R.id.third_list_gridview, 1);
        assertNotNull(phone.runUntil(CameraListActivity.class, 30000));
        RecyclerView grid = PhoneHost.find(phone.top().findViewById(R.id.content), RecyclerView.class);
        waitFor(() -> grid.getChildCount() > 0);
        return grid;
    }

    Activity openPlayer(RecyclerView grid, int index, String code) {
        Activity list = phone.top();
        grid.getChildAt(index).performClick();
        Activity pin = phone.runUntil(PinCodeActivity.class, 30000);
        ((TextView) pin.findViewById(R.id.pin_view)).setText(code);
        waitFor(pin::isFinishing);
        phone.returnResult(list, pin);
        Activity play = phone.runUntil(DirectPlayActivity.class, 30000);
        assertNotNull(play);
        return play;
    }

    /** The player shows a recording: the empty picture goes. */
    void assertPlays(Activity play) {
        waitFor(() -> play.findViewById(R.id.bg_empty).getVisibility() == View.GONE);
        assertEquals(View.GONE, play.findViewById(R.id.bg_empty).getVisibility());
    }

    void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) phone.step();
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
        waitFor(() -> done[0]);
        return out;
    }
}
