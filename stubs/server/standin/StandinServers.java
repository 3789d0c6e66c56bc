package standin;

import java.io.File;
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
        // Each start is a freshly set-up NAS and pan: what earlier tests left in their folders goes.
        for (String d : settings.list("devices")) wipe(new File(settings.get("device." + d + ".folder")));
        for (String b : settings.list("baidu.accounts")) wipe(new File(settings.get("baidu.account." + b + ".folder")));
        try {
            StandinServers servers = new StandinServers(CloudServer.start(new CloudState(settings)));
            servers.nas = NasServer.startAll(settings, servers.cloudState);
            return servers;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    private static void wipe(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) wipe(c);
        f.delete();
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
