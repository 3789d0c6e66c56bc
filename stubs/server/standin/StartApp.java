package standin;

import com.telvelia.yunpan.ui.LauncherActivity;
import com.telvelia.yunpan.ui.LoginActivity;
import com.telvelia.yunpan.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the stand-in servers, then runs the app on the phone
 * stand-in from LauncherActivity, printing each screen reached and writing its screenshot
 * to target/screens/&lt;form&gt;/. firstStart: nothing stored, the start ends on LoginActivity.
 * reopen: signs in through LoginActivity and the device list, then starts LauncherActivity again
 * as a user reopening the app, which logs in by itself and reaches MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private StandinServers servers;

    @Before
    public void startServers() throws Exception {
        servers = StandinServers.start();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void firstStart() {
        PhoneHost phone = new PhoneHost(new File("target/screens/first"));
        phone.launch(LauncherActivity.class, null);
        if (phone.runUntil(LoginActivity.class, 20000) == null) throw new AssertionError("LoginActivity not reached");
    }

    @Test
    public void reopen() {
        PhoneHost phone = new PhoneHost(new File("target/screens/reopen"));
        phone.signIn();
        phone.launch(LauncherActivity.class, null);
        if (phone.runUntil(MainActivity.class, 30000) == null) throw new AssertionError("MainActivity not reached");
    }
}
