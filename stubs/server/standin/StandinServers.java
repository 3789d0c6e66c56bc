package standin;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.cloud.CloudServer;
import standin.cloud.CloudState;
import standin.nas.NasServer;

/** Starts and stops the stand-in servers together (tests in-process; main for the start command). */
public class StandinServers {
    public final CloudState cloudState;
    private final CloudServer cloud;
    /** The NAS stand-ins, one per device of the settings, on the device's vip, port 80. */
    public List<NasServer> nas;

    private StandinServers(CloudServer cloud) {
        this.cloud = cloud;
        this.cloudState = cloud.state();
    }

    public static StandinServers start() {
        Settings settings = Settings.load();
        try {
            StandinServers servers = new StandinServers(CloudServer.start(new CloudState(settings)));
            servers.nas = NasServer.startAll(settings, servers.cloudState);
            return servers;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    public void stop() {
        try {
            PhoneHost.powerOff();
        } finally {
            for (NasServer n : nas) n.stop();
            cloud.stop();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in servers running");
        new CountDownLatch(1).await();
    }
}
