package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.LauncherActivity;
import com.telvelia.yunpan.ui.LoginActivity;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.ui.device.DeviceActivity;

import net.valnerel.cmapi.CMAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone: runs the app's activities under Robolectric the way the device would.
 * It launches an activity, lets the main looper and the app's threads run, and follows every
 * activity the app starts (building it with the app's own intent). It answers what the phone's
 * user or system would: the VPN consent screen with OK, the permission prompts with "allow"
 * (granted up front), the Wi-Fi network it is on, whose information the LAN scan reads (loopback), and mounted
 * external storage. For each screen reached it can print its class and write a screenshot.
 */
public class PhoneHost {
    public final List<Activity> screens = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final File shotDir;

    /** The system's VPN consent screen, which VpnService.prepare hands out until the user agrees. */
    private static final ComponentName VPN_CONSENT = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    private static boolean on;
    private static Throwable crash;
    /** The app's processes started in this JVM, and whether the last one's VPN core is down. */
    private static int processes;
    private static boolean coreDown;

    /**
     * The app's process ends with the phone: the VPN core goes down, so the next run starts anew.
     * An exception that escaped one of the app's threads meanwhile fails the run here.
     */
    static void powerOff() {
        try {
            if (on) {
                coreDown = true;
                CMAPI.getInstance().destroy();
            }
        } catch (RuntimeException e) {
            System.out.println("[phone] VPN core already down: " + e);
        }
        on = false;
        Throwable escaped = crash;
        crash = null;
        if (escaped != null) throw new AssertionError("uncaught in an app thread", escaped);
    }

    /**
     * A new process of the app (PhoneProcess, before MyApplication starts): Robolectric keeps the
     * app's statics from one run to the next, so the last run's VPN core goes down and CMAPI's
     * holder gets a new one, as a new process builds it. The holder is instrumented (see
     * robolectric.properties), which leaves its field settable.
     */
    static void newProcess() {
        if (processes++ > 0) {
            if (!coreDown) CMAPI.getInstance().destroy();
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(CMAPI.class.getClassLoader(),
                    CMAPI.class.getName() + "$SingletonHolder"), "INSTANCE", ReflectionHelpers.callConstructor(CMAPI.class));
        }
        coreDown = false;
    }

    /** @param shotDir folder for the screenshots, or null for none */
    public PhoneHost(File shotDir) {
        this.shotDir = shotDir;
        on = true;
        // The crash reporter's handler would end the JVM (the test run) on a thread's exception.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            crash = e;
        });
        // A new phone is a new app process, but Robolectric keeps the app's statics while it restarts
        // the clock per test: the tap guard's last tap would swallow a tap at the same clock time.
        try {
            java.lang.reflect.Field last = com.telvelia.yunpan.utils.ClickUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The system creates the app's bound service and hands its binder to the connections made
        // so far (MyApplication's) and to later ones.
        ComponentName service = new ComponentName(app, OneSpaceService.class);
        IBinder binder = Robolectric.buildService(OneSpaceService.class).create().get().onBind(new Intent().setComponent(service));
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
        for (ServiceConnection conn : shadowOf(app).getBoundServiceConnections()) conn.onServiceConnected(service, binder);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = littleEndian(127, 0, Integer.parseInt(System.getProperty("yunpan.standin.host", "127.0.0.1").split("\\.")[2]), 9);
        dhcp.netmask = littleEndian(255, 255, 255, 0);
        dhcp.gateway = littleEndian(127, 0, 0, 1);
        shadowOf(wifi).setDhcpInfo(dhcp);
        wifi.setWifiEnabled(true);
        network(ConnectivityManager.TYPE_WIFI);
        // A new phone has no VPN consent yet: the first prepare() asks for it with the system's screen.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(new Intent().setComponent(VPN_CONSENT));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** The phone's active network: Wi-Fi at start (the home network), or another type such as mobile data. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private static int littleEndian(int a, int b, int c, int d) {
        return a | (b << 8) | (c << 16) | (d << 24);
    }

    /** Launches an activity as the home screen would: a new task; earlier screens stay behind it. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (ActivityController<? extends Activity> old : controllers) {
            if (!old.get().isFinishing() && stopped.add(old)) old.pause().stop();
        }
        controllers.clear();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        reached(c.get());
        return c.get();
    }

    /** The newest activity that is still running. */
    public Activity top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /**
     * Runs the app for up to timeoutMs (real time; the looper's clock moves with it), following
     * started activities, until an activity of the wanted class is on top. Returns it, or null.
     */
    public Activity runUntil(Class<? extends Activity> wanted, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            Activity top = top();
            if (wanted != null && top != null && wanted.isInstance(top)) return top;
        }
        return null;
    }

    /** One slice: the main looper runs what is due, the clock moves on, started activities open. */
    public void step() {
        lifecycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        followStarted();
    }

    /** Finished screens are destroyed; the screen that comes back on top is restarted. */
    private void lifecycle() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
            Activity a = c.get();
            if (a.isFinishing() && !a.isDestroyed()) {
                if (!stopped.remove(c)) c.pause().stop();
                c.destroy();
                controllers.remove(c);
            }
        }
        if (!controllers.isEmpty()) {
            ActivityController<? extends Activity> topC = controllers.get(controllers.size() - 1);
            if (stopped.remove(topC)) topC.restart().resume();
        }
    }

    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();

    /** The screen below a new one goes to the background, as on the phone. */
    private void cover() {
        if (controllers.isEmpty()) return;
        ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
        if (!below.get().isFinishing() && stopped.add(below)) below.pause().stop();
    }

    private void followStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Activity from;
        ShadowActivity.IntentForResult started;
        while (last != null && (started = shadowOf(last).getNextStartedActivityForResult()) != null) {
            from = top();
            Intent next = started.intent;
            ComponentName cn = next.getComponent();
            if (cn == null || !cn.getPackageName().equals(app.getPackageName()) || !isAppActivity(cn.getClassName())) {
                // A system screen (the VPN consent dialog): the user approves; others are not shown.
                System.out.println("[phone] system screen " + next + (started.requestCode >= 0 ? ": OK" : ""));
                if (started.requestCode >= 0 && from != null) shadowOf(from).receiveResult(next, Activity.RESULT_OK, null);
                // The phone remembers the VPN consent: later prepare() calls ask nothing.
                if (cn != null && cn.getPackageName().equals(VPN_CONSENT.getPackageName())) {
                    org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
                }
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
                cover();
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
                controllers.add(c);
                reached(c.get());
            } catch (ClassNotFoundException e) {
                System.out.println("[phone] not an activity of the app: " + cn.getClassName());
            }
        }
    }

    private static boolean isAppActivity(String cls) {
        return cls.startsWith("com.telvelia.yunpan.");
    }

    private Activity last;

    private void reached(Activity a) {
        last = a;
        screens.add(a);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[phone] screen " + screens.size() + ": " + a.getClass().getName());
        if (shotDir != null) screenshot(a, new File(shotDir, String.format("%02d-%s.png", screens.size(), a.getClass().getSimpleName())));
    }

    /** Draws the activity's window into a PNG (Robolectric's native graphics draw real pixels). */
    public static void screenshot(Activity a, File file) {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException("screenshot " + file, e);
        }
        System.out.println("[phone] screenshot " + file.getPath());
    }

    /** Clicks a view of the top activity, as the user's tap. */
    public void click(int id) {
        View v = top().findViewById(id);
        if (v == null) throw new IllegalStateException("no view " + id + " on " + top().getClass().getName());
        // A user's taps are some time apart: the app's fast-click guard lets this one through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        v.performClick();
        step();
    }

    /** Swipes the pager inside the view with this id page by page up to the given page. */
    public void swipeTo(int id, int page) {
        ViewPager pager = find(top().findViewById(id), ViewPager.class);
        for (int i = pager.getCurrentItem() + 1; i <= page; i++) {
            pager.setCurrentItem(i);
            step();
        }
    }

    /** Taps the row of the given item (header rows not counted) in the list inside the view with this id. */
    public void clickItem(int id, int index) {
        AdapterView<?> list = find(top().findViewById(id), AdapterView.class);
        int pos = index + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        View target = row == null ? null : clickable(row);
        if (target != null) target.performClick();
        else list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        step();
    }

    /** The view that takes a tap on this row: the row or a descendant with a click listener. */
    private static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = clickable(g.getChildAt(i));
                if (c != null && c.getWidth() * 2 >= v.getWidth()) return c;
            }
        }
        return null;
    }

    /** The first view of the type in the tree (the view itself included). */
    public static <V> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                V found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Signs in as the user does on a first start: launcher, guide, agreement, Xiaomi sign-in,
     * the device list, the first device; answers the dialogs on the way. Returns MainActivity.
     */
    public Activity signIn() {
        launch(LauncherActivity.class, null);
        if (runUntil(LoginActivity.class, 20000) == null) throw new IllegalStateException("no login screen");
        swipeTo(R.id.banner_guide_background, 4);
        runFor(1500);
        click(R.id.agree_check);
        click(R.id.auth_mi);
        if (runUntil(DeviceActivity.class, 30000) == null) throw new IllegalStateException("no device list, at " + top());
        long end = System.currentTimeMillis() + 20000;
        ListView devices = find(top().findViewById(R.id.listview_devices), ListView.class);
        while (devices.getAdapter().getCount() <= devices.getHeaderViewsCount() && System.currentTimeMillis() < end) step();
        clickItem(R.id.listview_devices, 0);
        end = System.currentTimeMillis() + 30000;
        while (!(top() instanceof MainActivity) && System.currentTimeMillis() < end) {
            step();
            answerDialog();
        }
        if (!(top() instanceof MainActivity)) throw new IllegalStateException("no main screen, at " + top());
        return top();
    }

    /** Lets the app run for the given time of its clock. */
    public void runFor(long ms) {
        for (long t = 0; t < ms; t += 200) step();
    }

    /** Runs the app until done holds, checking it once per step; fails after 30 s. */
    public void until(java.util.function.BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 30 s, at " + top());
        }
    }

    /** Presses the positive button of the dialog on screen, if one shows. */
    public boolean answerDialog() {
        View ok = dialogButton();
        if (ok == null) return false;
        System.out.println("[phone] dialog answered: " + (ok instanceof Button ? ((Button) ok).getText() : ok));
        ok.performClick();
        step();
        return true;
    }

    /** The positive (or else the first) button of the dialog on screen; null if none shows. */
    private static View dialogButton() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        View ok = d.findViewById(android.R.id.button1);
        return ok != null ? ok : findButton(d.getWindow().getDecorView());
    }

    private static View findButton(View v) {
        if (v instanceof Button) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View b = findButton(g.getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Signs in as signIn() does, with this Xiaomi account (880002 = uid 10002, member of NAS1). */
    public Activity signIn(String xiaomiAccount) {
        String shared = System.getProperty("yunpan.standin");
        System.setProperty("yunpan.standin", settingsWith("xiaomi.account=" + xiaomiAccount));
        try {
            return signIn();
        } finally {
            System.setProperty("yunpan.standin", shared);
        }
    }

    /** The path of a copy of the stand-in settings with these lines added (they win over earlier ones). */
    public static String settingsWith(String lines) {
        try {
            java.nio.file.Path copy = java.nio.file.Files.createTempFile("standin", ".properties");
            byte[] shared = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("yunpan.standin")));
            java.nio.file.Files.write(copy, (new String(shared, java.nio.charset.StandardCharsets.ISO_8859_1) + "\n" + lines + "\n")
                    .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            copy.toFile().deleteOnExit();
            return copy.toString();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view showing this text in the latest dialog (a MiDialog list row or button). */
    public void clickDialogText(String text) {
        View v = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (v == null) throw new IllegalStateException("no \"" + text + "\" in the dialog");
        v.performClick();
        step();
    }

    private static View withText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands the result of the finished screen back to the screen that started it for a result. */
    public void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        step();
    }

    /** Shows Dexter's permission screen that the app asked for last; the granted permissions answer it. */
    public void grantAsked() {
        Robolectric.buildActivity(com.karumi.dexter.DexterActivity.class).setup();
        step();
    }

    /** Shows Dexter's permission screen that the app asked for last; the user denies what it asks. */
    public void denyAsked() {
        Activity d = Robolectric.buildActivity(com.karumi.dexter.DexterActivity.class).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(d).getLastRequestedPermission();
        int[] denied = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        d.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, denied);
        step();
    }

    /** Presses the positive button of the latest dialog; returns the screen the app opens for it (a system one too). */
    public Intent answerDialogOpening() {
        dialogButton().performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
