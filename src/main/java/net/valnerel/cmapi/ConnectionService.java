package net.valnerel.cmapi;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import net.valnerel.cmapi.util.LogUtils;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The VPN service CMAPI starts once the core is connected. It builds the tunnel from
 * CMAPI.buildTunnelConfig, hands its descriptor to the core and reports to CMAPI's main handler:
 * 1002 opened (obj = this service's handler), 2 tunnel up, 3 tunnel creation failed, 9 revoked,
 * 1 stopped, 1003 closed. Its handler obeys 0 stop, 1 reset and 4 reconnect (both rebuild the
 * tunnel, which is left down while the core is not connected).
 */
public class ConnectionService extends VpnService {
    private static final String TAG = "{SDVN} ConnectionService";
    private static final String CHANNEL = "sdvn_vpn";
    private ParcelFileDescriptor tunnel;
    private Handler handler;

    /** Null when the user has already allowed this app's VPN; else the consent screen's intent. */
    public static Intent prepare(Context context) {
        return VpnService.prepare(context);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    closeTunnel();
                    stopSelf();
                } else if (msg.what == 1 || msg.what == 4) {
                    closeTunnel();
                    establish();
                }
            }
        };
        report(CMAPI.STATUS_VPN_SERVICE_OPENED, handler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        if (tunnel == null) establish();
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        report(9, null);
        closeTunnel();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        report(1, null);
        report(CMAPI.STATUS_VPN_SERVICE_CLOSED, null);
        super.onDestroy();
    }

    private void establish() {
        CMAPI cmapi = CMAPI.getInstance();
        TunnelConfig cfg = cmapi.buildTunnelConfig();
        if (cfg == null) return;
        try {
            // The core gives numeric addresses, which InetAddress parses without a lookup.
            Builder builder = new Builder().setSession(String.valueOf(cfg.getAppName())).setMtu(cfg.getMtu())
                    .addAddress(InetAddress.getByName(cfg.getVip()), cfg.getPrefixLength());
            for (Route route : cfg.getRoutes()) builder.addRoute(InetAddress.getByName(route.net), route.mask);
            if (cfg.isAddDns() && !TextUtils.isEmpty(cfg.getGatewayVip())) {
                builder.addDnsServer(InetAddress.getByName(cfg.getGatewayVip()));
            }
            for (Integer socket : cfg.getProtectSockets()) protect(socket);
            tunnel = builder.establish();
        } catch (IOException | RuntimeException e) {
            LogUtils.e(TAG, "tunnel not built: " + e);
            tunnel = null;
        }
        if (tunnel == null) {
            report(3, null);
            return;
        }
        cmapi.notifyVpnFd(tunnel.getFd());
        report(2, null);
    }

    private void closeTunnel() {
        if (tunnel == null) return;
        try {
            tunnel.close();
        } catch (IOException e) {
            LogUtils.e(e);
        }
        tunnel = null;
    }

    /** Android 8 and later require a service started by startForegroundService to show itself. */
    private void startInForeground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, label, NotificationManager.IMPORTANCE_LOW));
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_sys_warning;
        startForeground(1, new Notification.Builder(this, CHANNEL).setSmallIcon(icon).setContentTitle(label).build());
    }

    private void report(int what, Object obj) {
        CMAPI.getInstance().getMainHandler().obtainMessage(what, obj).sendToTarget();
    }
}
