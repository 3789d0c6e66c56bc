/*
 * Runs CMAPI's VPN login on Robolectric and checks what the app's listener and CMAPI's status
 * getters report. setUp initialises CMAPI and NetworkStateManager, drops any link left up, then
 * registers a listener that appends each onStatusConnection value to statuses. The tests start a
 * login and use await to drain the main looper until the callbacks arrive.
 */
package net.valnerel.cmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telvelia.yunpan.receiver.NetworkStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Settings;

/** VPN login through CMAPI and the stand-in core, as the app's screens see it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnLinkTest {
    /**
     * Supplies account and device values under keys such as "account.10002.vpn_account".
     */
    private final Settings settings = Settings.load();
    private final List<Integer> statuses = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        assertEquals(0, CMAPI.getInstance().init(app, "yunpan", "telvelia", 2));
        NetworkStateManager.getInstance().init(app);
        CMAPI.getInstance().disconnect(); // a link another test left up
        await(() -> CMAPI.getInstance().getBaseInfo().getStatus() != 3);
        // The listener is added only after the leftover link is down. That disconnect's status
        // therefore never reaches statuses, and the first test can compare the whole list.
        NetworkStateManager.getInstance().addNetworkStateChangedListener(new NetworkStateManager.OnNetworkStateChangedListener() {
            @Override
            public void onChanged(boolean isAvailable, boolean isWifi) {
            }

            @Override
            public void onStatusConnection(int status) {
                statuses.add(status);
            }
        });
    }

    @Test
    public void loginConnectsListsTheNasAndDisconnectReportsLinkDown() throws Exception {
        // First run: the login asks for VPN consent, which the user gives.
        Intent consent = new Intent("android.net.vpn.CONSENT");
        // With a non-null prepare result, VpnService.prepare reports that consent is still needed.
        // Login must then start this intent for a result, which the assert below checks.
        ShadowVpnService.setPrepareResult(consent);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Chen is a member of NAS1, not its owner; NAS2 is bound to nobody.
        CMAPI.getInstance().login(activity, settings.get("account.10002.vpn_account"),
                settings.get("account.10002.vpn_password"), 1, code -> fail("login error " + code));
        assertEquals(consent, shadowOf(activity).getNextStartedActivityForResult().intent);
        // Clearing the result makes prepare return null, as it does once consent is given. Only
        // then is CMAPI told the consent activity returned RESULT_OK.
        ShadowVpnService.setPrepareResult(null);
        CMAPI.getInstance().onVpnPrepareResult(1, Activity.RESULT_OK);
        await(() -> statuses.contains(1) && CMAPI.getInstance().getRealtimeInfo().getCurrentStatus() == 3);
        assertEquals(3, CMAPI.getInstance().getBaseInfo().getStatus());

        List<Device> devices = CMAPI.getInstance().getDevices();
        assertEquals(1, devices.size());
        assertEquals(settings.get("device.NAS1.domain"), devices.get(0).getDomain());
        assertEquals(settings.get("device.NAS1.vip"), devices.get(0).getVip());

        CMAPI.getInstance().disconnect();
        await(() -> statuses.contains(2));
        // Comparing the exact list also proves no status was reported twice and none besides 1 and
        // 2.
        assertEquals("[1, 2]", statuses.toString());
    }

    @Test
    public void wrongPasswordReportsTheCoreReason() throws Exception {
        // No consent is pending here, so login starts no activity and the Application can serve as
        // its context.
        ShadowVpnService.setPrepareResult(null);
        List<Integer> errors = new ArrayList<>();
        CMAPI.getInstance().login(app, settings.get("account.10001.vpn_account"), "not-the-password", 1, errors::add);
        await(() -> !errors.isEmpty());
        assertEquals("[6]", errors.toString());
    }

    /** Runs what the core's event threads post to the main looper until cond holds. */
    private static void await(Callable<Boolean> cond) throws Exception {
        // Runs up to 250 rounds of draining the main looper and sleeping 20 ms, about 5 s of sleep
        // in all. cond is checked once more after the loop, so a condition met in the last round
        // still passes.
        for (int i = 0; i < 250 && !cond.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", cond.call());
    }
}
