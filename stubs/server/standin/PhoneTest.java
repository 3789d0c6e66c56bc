package standin;

import org.junit.After;
import org.junit.Before;

/** Base of the screen tests: each test gets freshly started stand-ins and a new phone; the servers stop after it and the settings return. */
public abstract class PhoneTest {
    protected StandinServers servers;
    protected PhoneHost phone;
    private final String shared = System.getProperty("yunpan.standin");

    @Before
    public void startPhone() {
        servers = StandinServers.start();
        phone = new PhoneHost(null);
    }

    /** Starts the stand-ins and a new phone again, with these lines added to the shared settings. */
    protected void restartWith(String extraSettings) {
        servers.stop();
        System.setProperty("yunpan.standin", PhoneHost.settingsWith(extraSettings));
        startPhone();
    }

    @After
    public void stopPhone() {
        try {
            servers.stop();
        } finally {
            System.setProperty("yunpan.standin", shared);
        }
    }
}
