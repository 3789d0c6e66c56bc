package standin;

import java.util.concurrent.CountDownLatch;

import standin.cloud.CloudServer;
import standin.cloud.CloudState;

/** Starts and stops the stand-in servers together (tests in-process; main for the start command). */
public class StandinServers {
    public final CloudState cloudState;
    private final CloudServer cloud;

    private StandinServers(CloudServer cloud) {
        this.cloud = cloud;
        this.cloudState = cloud.state();
    }

    public static StandinServers start() {
        Settings settings = Settings.load();
        try {
            StandinServers servers = new StandinServers(CloudServer.start(new CloudState(settings)));
            // ---- NAS stand-in ("nas"): start standin.nas.NasServer here, with settings and servers.cloudState ----
            return servers;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    public void stop() {
        // ---- NAS stand-in ("nas"): stop it here ----
        cloud.stop();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in servers running");
        new CountDownLatch(1).await();
    }
}
