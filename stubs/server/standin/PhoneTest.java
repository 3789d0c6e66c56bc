package standin;

import org.junit.After;
import org.junit.Before;

/** Base of the screen tests: each test gets freshly started stand-ins and a new phone; the servers stop after it. */
public abstract class PhoneTest {
    protected StandinServers servers;
    protected PhoneHost phone;

    @Before
    public void startPhone() {
        servers = StandinServers.start();
        phone = new PhoneHost(null);
    }

    @After
    public void stopPhone() {
        servers.stop();
    }
}
