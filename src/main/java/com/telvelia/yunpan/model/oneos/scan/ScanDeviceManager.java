package com.telvelia.yunpan.model.oneos.scan;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.OkhttpUtil;
import com.telvelia.yunpan.model.http.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Finds NAS devices on the phone's Wi-Fi network. The addresses are those of the subnet that the
 * Wi-Fi DhcpInfo gives (phone address and netmask, at most a /24 around the phone); each is asked
 * in parallel, with short timeouts, for its MAC and SN (net getmac on the device port, no session).
 * The listener hears on the UI thread: onScanStart, onScanning(ip, mac) per device, then
 * onScanOver(mac → ip, mac → sn, true, whether any device answered).
 */
public class ScanDeviceManager {
    private static final String TAG = ScanDeviceManager.class.getSimpleName();
    private static final String PORT = "80";
    private static final int THREADS = 32;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Activity mActivity;
    private final OnScanDeviceListener mListener;
    private final OkHttpClient mClient = OkhttpUtil.getInstance().getOkHttpClient().newBuilder()
            .connectTimeout(1, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS).build();
    private ExecutorService mPool;

    public ScanDeviceManager(Activity activity, OnScanDeviceListener listener) {
        this.mActivity = activity;
        this.mListener = listener;
    }

    /** Starts a scan (a running one is dropped). Call on the UI thread. */
    public synchronized void start() {
        stop();
        final ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        mPool = pool;
        mListener.onScanStart();
        final List<String> ips = subnetAddresses();
        final Map<String, String> macToIp = new LinkedHashMap<>();
        final Map<String, String> macToSn = new LinkedHashMap<>();
        for (final String ip : ips) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    final String[] found = probe(ip);
                    if (found == null) {
                        return;
                    }
                    synchronized (macToIp) {
                        macToIp.put(found[0], ip);
                        macToSn.put(found[0], found[1]);
                    }
                    post(pool, new Runnable() {
                        @Override
                        public void run() {
                            mListener.onScanning(ip, found[0]);
                        }
                    });
                }
            });
        }
        pool.shutdown();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pool.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    return;
                }
                post(pool, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (macToIp) {
                            mListener.onScanOver(new HashMap<>(macToIp), new HashMap<>(macToSn),
                                    true, !macToIp.isEmpty());
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /** Stops the running scan; it reports nothing more. */
    public synchronized void stop() {
        if (mPool != null) {
            mPool.shutdownNow();
            mPool = null;
        }
    }

    /** Runs r on the UI thread unless the scan of pool was stopped meanwhile. */
    private void post(final ExecutorService pool, final Runnable r) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (ScanDeviceManager.this) {
                    if (mPool != pool) {
                        return;
                    }
                }
                r.run();
            }
        });
    }

    /** {mac, sn} of the device at ip, or null when nothing there answers as a device. */
    private String[] probe(String ip) {
        String url = "http://" + ip + ":" + PORT + OneOSAPIs.NET_GET_MAC;
        String body = new RequestBody("getmac", "", new HashMap<String, Object>()).toJson();
        Request request = new Request.Builder().url(url)
                .post(okhttp3.RequestBody.create(JSON, body)).build();
        try (Response response = mClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            JSONObject json = new JSONObject(response.body().string());
            JSONObject data = json.optJSONObject("data");
            if (!json.optBoolean("result") || data == null || data.optString("mac").isEmpty()) {
                return null;
            }
            return new String[]{data.getString("mac"), data.optString("sn")};
        } catch (Exception e) {
            return null;
        }
    }

    /** The host addresses of the Wi-Fi subnet (at most the /24 around the phone); none off Wi-Fi. */
    private List<String> subnetAddresses() {
        List<String> ips = new ArrayList<>();
        WifiManager wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0) {
            Log.d(TAG, "no Wi-Fi address, nothing to scan");
            return ips;
        }
        // DhcpInfo holds the first octet in the low byte
        int ip = Integer.reverseBytes(dhcp.ipAddress);
        int mask = Integer.reverseBytes(dhcp.netmask) | 0xFFFFFF00;
        int net = ip & mask;
        for (int host = net + 1; host < (net | ~mask); host++) {
            ips.add((host >>> 24) + "." + (host >> 16 & 0xff) + "." + (host >> 8 & 0xff) + "." + (host & 0xff));
        }
        return ips;
    }
}
