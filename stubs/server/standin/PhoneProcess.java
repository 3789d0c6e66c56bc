package standin;

import com.telvelia.yunpan.MyApplication;

/**
 * Stand-in for the phone's start of the app's process (robolectric.properties names it as the
 * application): each run is a new process, so it comes with a new VPN core, and then MyApplication
 * starts as it would.
 */
public class PhoneProcess extends MyApplication {
    @Override
    public void onCreate() {
        PhoneHost.newProcess();
        super.onCreate();
    }
}
