/*
 * Base class for the NAS API tests: before each test it loads settings, starts a NasServer for
 * device NAS1 on a free port and logs in through OneOSAccessAPI, keeping the resulting
 * LoginSession both in a field and in LoginManage. The overridden CloudState accepts only the
 * token "t", mapped to uid 10001, which is the token the login sends. Subclasses build listeners
 * with listener and block on await after each request. After each test the global session is
 * cleared and the server stopped.
 */
package com.telvelia.yunpan.model.oneos.api;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telvelia.yunpan.db.DBHelper;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import standin.Settings;
import standin.cloud.CloudState;
import standin.nas.NasServer;

/** NAS1 of the stand-in settings on a free port, signed in as its owner through OneOSAccessAPI. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class NasApiTestBase {
    protected Settings settings;
    protected NasServer nas;
    protected String ip, port;
    protected LoginSession session;

    /**
     * Subclasses override this to add entries before the server is built from them.
     */
    protected Settings settings() throws Exception {
        return Settings.load();
    }

    @Before
    public void start() throws Exception {
        settings = settings();
        nas = new NasServer(settings, "NAS1", new CloudState(settings) {
            @Override
            public synchronized Long uidForAccessToken(String token) {
                return "t".equals(token) ? 10001L : null;
            }
        });
        ip = settings.get("device.NAS1.vip");
        // start(0) takes any free port and returns the one bound, which every API object in the
        // tests then uses.
        port = String.valueOf(nas.start(0));
        DBHelper.init(RuntimeEnvironment.getApplication());
        AtomicReference<Object[]> r = new AtomicReference<>();
        OneOSAccessAPI access = new OneOSAccessAPI(ip, ip, port, "t", "", settings.get("device.NAS1.sn"));
        access.setOnLoginListener(listener(OneOSAccessAPI.OnAccessListener.class, r));
        access.login("d");
        // The login answer arrives through the proxy listener on the main looper, and the first
        // kept argument is the session.
        session = (LoginSession) await(r)[0];
        LoginManage.getInstance().setLoginSession(session);
    }

    @After
    public void stop() {
        LoginManage.getInstance().setLoginSession(null);
        nas.stop();
    }

    /** A listener of a request class: keeps onSuccess's arguments after the url, or onFailure's error code. */
    protected static <T> T listener(Class<T> type, AtomicReference<Object[]> box) {
        // A dynamic proxy can implement any listener interface, so no request class needs a
        // hand-written listener.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("onSuccess")) box.set(Arrays.copyOfRange(a, 1, a.length));
            // For onFailure the second-to-last argument is kept after the marker "failure", so
            // tests compare an array such as {"failure", code}.
            if (m.getName().equals("onFailure")) box.set(new Object[]{"failure", a[a.length - 2]});
            return null;
        }));
    }

    /** Runs the main looper until the listener has answered; the answer is taken out of the box. */
    protected static Object[] await(AtomicReference<Object[]> box) throws InterruptedException {
        // Waits up to 15 seconds, idling the main looper every 5 ms so callbacks posted there run
        // on this thread.
        long end = System.currentTimeMillis() + 15000;
        while (box.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no answer", box.get());
        // Emptying the box lets the same box serve the next request of a test.
        return box.getAndSet(null);
    }
}
