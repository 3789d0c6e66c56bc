/*
 * Wraps a native core, reached through CoreIo with JSON requests keyed by a numeric "cmd", in a
 * singleton Android client API for logging in, tracking connection state and starting a VPN
 * service. Two background threads pull core events into eventQueue and hand them to code that
 * mostly runs on the main looper, where connection state, devices and networks are updated and
 * listeners and observers are told. A main-thread poll loop refreshes realtime info, starts or
 * stops the log threads and clears the tunnel-revoke state. init() must succeed before events
 * flow; login() then goes through VPN consent and the core login, and on state 3 starts the VPN
 * service; destroy() tears it all down.
 */
package net.valnerel.cmapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import net.valnerel.cmapi.app.AppInfo;
import net.valnerel.cmapi.api.AuthClientApi;
import net.valnerel.cmapi.global.DeviceEnv;
import net.valnerel.cmapi.protocal.AuthClientListener;
import net.valnerel.cmapi.protocal.ConnectStatusListener;
import net.valnerel.cmapi.protocal.ConnectStatusListenerPlus;
import net.valnerel.cmapi.protocal.EventObserver;
import net.valnerel.cmapi.protocal.LogCallback;
import net.valnerel.cmapi.protocal.ResultListener;
import net.valnerel.cmapi.protocal.SdvnCall;
import net.valnerel.cmapi.receiver.NetworkBroadcastReceiver;
import net.valnerel.cmapi.util.CommonUtils;
import net.valnerel.cmapi.util.LogUtils;
import net.valnerel.cmapi.util.RomUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance per process, reached through getInstance. Most state lives in plain fields shared
 * by the main looper, the worker HandlerThread and the event threads, with byte[0] objects used
 * only as monitors.
 */
public class CMAPI {
    /**
     * VPN服务已关闭
     */
    public static final int STATUS_VPN_SERVICE_CLOSED = 1003;
    /**
     * VPN服务已开启
     */
    public static final int STATUS_VPN_SERVICE_OPENED = 1002;
    private final String TAG = "{SDVN} CMAPI";
    /**
     * Last state written from a state-change event; message 1 puts realtimeInfo.currentStatus back
     * to it when the local 200 marker is set.
     */
    private int lastStatus = 0;
    /**
     * These arrays serve only as monitors: connectionLock guards connectionListeners, observerLock
     * guards observers, and netStateLock guards the loginPending and emuiSwitchedToWifi pair.
     */
    private final byte[] connectionLock = new byte[0];
    private final byte[] observerLock = new byte[0];
    /**
     * Weak keys: a listener that nothing else references drops out by itself, so callers must keep
     * their own reference. Values are unused and always 0. Created lazily by
     * addConnectionStatusListener.
     */
    private WeakHashMap<ConnectStatusListener, Integer> connectionListeners;
    /**
     * Delay in ms between runs of the main-thread poll loop posted in the constructor.
     */
    private int checkIntervalMs = 1000;
    private Handler mainHandler;
    /**
     * Handler of the running VPN service, set and cleared by mainHandler messages. While it is
     * null, startVpnService starts the service instead of sending a reconnect, and the stop, reset
     * and reconnect helpers return false.
     */
    private Handler serviceHandler;
    /**
     * Set by cancelLogin. While it is set, handleConnected disconnects instead of going on, and
     * state events do not store the disconnect reason. Cleared by login, notifyDisconnected and
     * handleConnected.
     */
    private boolean cancelRequested;
    /**
     * True after notifyVpnFd has handed a descriptor to the core. While it is set,
     * refreshRealtimeInfo never restarts the service. Cleared by message 1, and by message 3 once
     * its retries are used up.
     */
    private boolean vpnStarting;
    /**
     * Request code from the last login, matched in onVpnPrepareResult so that other activity
     * results are ignored.
     */
    private int loginRequestCode;
    /**
     * True from login until handleConnected starts the service. While true, a network change is
     * not counted as an EMUI switch to WiFi.
     */
    private boolean loginPending = true;
    /**
     * Set by updateNetworkInfo when an EMUI device moves to another WiFi network after login.
     * handleConnected then delays the service start by 10 s, and retryTask clears the flag.
     */
    private boolean emuiSwitchedToWifi = false;
    private final byte[] netStateLock = new byte[0];
    /**
     * Listener of the current login. It receives 2018 from onVpnPrepareDenied or a disconnect
     * reason, and is set to null once the service start has been issued.
     */
    private ResultListener loginListener;
    /**
     * The only sink for logD, logW, logI and logE; with no callback set, log text is dropped.
     */
    private LogCallback logCallback;
    /**
     * Both lists are recreated and refilled by each fetchRoutes call.
     */
    private List<Route> subnets;
    private List<Integer> protectSockets;
    /**
     * Context and request stored by login and used later by startVpnLogin or onVpnPrepareResult.
     * loginJson is nulled once sent, so a repeated OK result does not send the login again.
     */
    private Context loginContext;
    private JSONObject loginJson;
    /**
     * Optional as_host added to the next login request when non-empty; set through setLoginAsHost.
     */
    private String loginAsHost;

    /**
     * 当前网络是否WiFi
     */
    private boolean wifiAvailable;
    /**
     * 当前网络连接状态
     */
    private boolean networkConnected;
    /**
     * Replaced by Config.load on the worker thread after init, so early reads see the defaults
     * from new Config(true).
     */
    private Config config;
    /**
     * Snapshot of the core's base info, rebuilt whole by refreshBaseInfo; other methods read it
     * and edit some of its fields in place.
     */
    private BaseInfo baseInfo;
    /**
     * Live status object. currentStatus is written by state events and by mainHandler messages,
     * and notifyDisconnected swaps in a fresh instance that keeps only that status.
     */
    private RealtimeInfo realtimeInfo;
    /**
     * A CopyOnWriteArrayList, because the event dispatcher removes entries while iterating and
     * callers read the list from other threads.
     */
    private List<Device> devices;
    private List<Network> networks;
    /**
     * Always iterated through a toArray copy, so an observer may unsubscribe inside its callback
     * without breaking the loop.
     */
    private List<EventObserver> observers;
    /**
     * 应用程序名称
     */
    private String appName;
    /**
     * Link to the native core: invoke sends one JSON request string and returns the JSON reply
     * string; readEvents and readLogs pull pending output.
     */
    private CoreIo coreIo;
    /**
     * Looper for work posted by init, such as loading the saved Config; ended by destroy and
     * created again by the next init.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Runs once, on the first getInstance call. It only builds state and handlers; nothing is sent
     * to the core until init().
     */
    @SuppressLint("HandlerLeak")
    private CMAPI() {
        // EMUI network handling is on only above API level 25 and on an EMUI ROM.
        emuiSupported = Build.VERSION.SDK_INT > 25 && RomUtils.isEMUI();
        devices = new CopyOnWriteArrayList<>();
        networks = new ArrayList<>();
        observers = new ArrayList<>();

        eventQueue = new LinkedBlockingQueue<>();
        logQueue = new LinkedBlockingQueue<>();

        config = new Config(true);
        coreIo = new CoreIo();
        realtimeInfo = new RealtimeInfo();
        // Messages from the service and from this class are applied here on the main thread, so
        // realtimeInfo changes and the listener calls they trigger stay on one thread.
        mainHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                logD("handler what: " + msg.what);
                switch (msg.what) {
                    case 15:
                        break;
                    // Revoke message: observers hear of it at once, the grace counter starts at 5
                    // poll ticks, and the session ends by cancelling an in-progress login when
                    // status is 2, or by disconnecting otherwise. When isOnRevokeToDisconnect is
                    // off, the message is ignored.
                    case 9:
                        if (config.isOnRevokeToDisconnect()) {
                            synchronized (observerLock) {
                                // With checkIntervalMs at 1000, the poll loop waits about 5 s
                                // before it may clear the revoked flag again.
                                revokeCountdown = 5;
                                revoked = true;

                                for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                                    if (ob != null) {
                                        ob.onTunnelRevoke(true);
                                    }
                                }
                            }
                            if (realtimeInfo.getCurrentStatus() == 2) {
                                cancelLogin();
                            } else {
                                disconnect();
                            }
                        }
                        break;
                    //VPN连接成功
                    case 2:
                        // Success resets the create-tunnel retry budget that message 3 uses.
                        retryCount = 0;
                        notifyEstablished();
                        if (realtimeInfo != null) {

                            // No state event sets 200; it is a local marker for an established
                            // tunnel that message 1 turns back into lastStatus.
                            realtimeInfo.currentStatus = 200;
                        }
                        // Works from the cached device list, so the result reflects the last full
                        // getDeviceById refresh.
                        updateSmartNodes();
                        break;
                    // Tunnel creation failed: up to three delayed reconnects, each sent only if
                    // status is still 3 after 3 s. For example, retryCount 0, 1 and 2 each
                    // schedule a retry that raises the count; a fourth failure, seen with
                    // retryCount 3, stops retrying and asks the core to log the current account in
                    // again.
                    case 3:
                        logE("retryCount: " + retryCount);
                        if (retryCount < 3) {
                            // A local Runnable, separate from the retryTask field, so
                            // handleConnected's removeCallbacks(retryTask) does not cancel it.
                            Runnable retryTask = new Runnable() {
                                @Override
                                public void run() {
                                    logE("getCurrentStatus: " + realtimeInfo.getCurrentStatus());
                                    if (realtimeInfo.getCurrentStatus() == 3) {

                                        getInstance().logE("HC_CREATE_TUN_FAIL: " + retryCount);
                                        retryCount++;
                                        sendReconnect();
                                    }

                                }
                            };
                            mainHandler.postDelayed(retryTask, 3000);
                        } else {
                            logE("disconnect retryCount: " + retryCount);
                            logE("relogin!!!!!!!!!!!!!!!! ");
                            // Clearing vpnStarting lets the restart checks in refreshRealtimeInfo
                            // act again.
                            vpnStarting = false;
                            reloginAccount(baseInfo.getAccount());
                        }
                        break;
                    // Service stopped: a status that still holds the 200 marker goes back to the
                    // last event state; any other status is left alone.
                    case 1:
                        vpnStarting = false;
                        if (realtimeInfo != null && realtimeInfo.getCurrentStatus() == 200) {

                            realtimeInfo.currentStatus = lastStatus;
                        }
                        break;
                    case STATUS_VPN_SERVICE_OPENED:
                        // From here on, startVpnService sends this handler a reconnect instead of
                        // starting another service.
                        setServiceHandler((Handler) msg.obj);
                        break;
                    case STATUS_VPN_SERVICE_CLOSED:
                        clearServiceHandler();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // Main-thread poll loop. It reposts itself only after the initialized check passes, so it
        // keeps running only if init() has succeeded before the first tick, as happens when init
        // is called on the main thread in the same turn as getInstance. A false flag, or
        // removeCallbacksAndMessages in destroy, ends it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }
                // The log threads follow the configured level on every tick: any level above 0
                // keeps them running, and level 0 interrupts them. A thread that has ended is
                // replaced, since a Java Thread cannot be started twice.
                if (config.getLogLevel() > 0) {
                    if (logReadThread == null || !logReadThread.isAlive()) {
                        logReadThread = new LogReader();
                    }
                    if (logWriteThread == null || !logWriteThread.isAlive()) {
                        logWriteThread = new LogWriter();
                    }
                    if (logReadThread != null && !logReadThread.isAlive()) {
                        logReadThread.start();
                    }
                    if (logWriteThread != null && !logWriteThread.isAlive()) {
                        logWriteThread.start();
                    }
                } else {
                    if (logReadThread != null && logReadThread.isAlive()) {
                        logReadThread.interrupt();
                        logReadThread = null;
                    }
                    if (logWriteThread != null && logWriteThread.isAlive()) {
                        logWriteThread.interrupt();
                        logWriteThread = null;
                    }
                }

                // init creates the event threads; this only starts ones that exist but are not
                // alive.
                if (eventReadThread != null && !eventReadThread.isAlive()) {
                    eventReadThread.start();
                }
                if (eventDispatchThread != null && !eventDispatchThread.isAlive()) {
                    eventDispatchThread.start();
                }
                // Realtime info is pulled from the core only while base status is 3, and is then
                // pushed to every observer on each tick.
                if (baseInfo != null && baseInfo.getStatus() == 3) {
                    refreshRealtimeInfo();
                    if (observers.size() > 0) {
                        synchronized (observerLock) {

                            for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                                if (ob != null) {
                                    ob.onRealTimeInfoChanged(realtimeInfo);
                                }
                            }
                        }
                    }
                }
                // Once the grace count from message 9 has run down, the revoked flag is cleared
                // only when no network carries the VPN transport. Observers get
                // onTunnelRevoke(false) once for that change.
                if (config.isOnRevokeToDisconnect()) {
                    if (revokeCountdown <= 0) {
                        if (!hasVpnTransport() && revoked) {
                            logE("Revoke: false");
                            synchronized (observerLock) {
                                revoked = false;
                                for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                                    if (ob != null) {
                                        ob.onTunnelRevoke(false);
                                    }
                                }
                            }
                        }
                    } else {
                        revokeCountdown--;
                    }
                }
                // Reposting with a fixed delay after each run makes the ticks drift by the time
                // each run takes.
                mainHandler.postDelayed(this, checkIntervalMs);
            }
        });
        // Started here so that workerHandler exists before the first init; destroy quits it and
        // init starts it again.
        initWorkerThread();
    }

    /**
     * Initialization-on-demand holder: the class loader builds the instance once and safely across
     * threads on the first call.
     */
    public static CMAPI getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Reports 2018 to the login listener and does nothing when no listener is set. When a revoke
     * was seen or a VPN network exists, observers also get onTunnelRevoke(true).
     */
    private void onVpnPrepareDenied() {
        if (loginListener != null) {

            loginListener.onError(2018);
            if (revoked || hasVpnTransport()) {
                synchronized (observerLock) {
                    for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                        if (ob != null) {
                            ob.onTunnelRevoke(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the core for base info, builds a new BaseInfo from the sections present, then swaps it
     * in whole. Optional keys are read only when present, but some keys are required:
     * information.version, the option flags autologin, algo_level, st and dlt, every discover
     * field, and gateway id, vip, port and interface. If one is missing the parse throws, and the
     * previous baseInfo is kept, or an empty one if there was none.
     */
    private void refreshBaseInfo() {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("cmd", 2);
            String response = coreIo.invoke(requestJson.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();

            logD(response);
            // This local shadows the field until the assignment below, so a partly parsed object
            // is never visible to other code.
            BaseInfo baseInfo = new BaseInfo();
            if (jsonObject.has("users") && !jsonObject.isNull("users")) {
                JSONArray jsonArray = jsonObject.getJSONArray("users");

                ArrayList<String> accs = new ArrayList<>();
                // Entries with an empty account are skipped; a missing account key throws and ends
                // the whole refresh.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String account = jsonArray.getJSONObject(i).getString("account");
                    if (!isEmpty(account)) {
                        accs.add(account);
                    }
                }
                baseInfo.setUserList(accs);
            }
            if (jsonObject.has("api_gw_info") && !jsonObject.isNull("api_gw_info")) {
                JSONObject mApiInfo = jsonObject.getJSONObject("api_gw_info");
                BaseInfo.ApiInfo apiInfo = new BaseInfo.ApiInfo();
                if (mApiInfo.has("domain")) {

                    apiInfo.domain = mApiInfo.getString("domain");
                }
                baseInfo.mApiInfo = apiInfo;
            }

            if (jsonObject.has("information") && !jsonObject.isNull("information")) {

                JSONObject information = jsonObject.getJSONObject("information");
                BaseInfo.Information mInformation = new BaseInfo.Information();
                mInformation.version = information.getString("version");
                if (information.has("name")) {

                    mInformation.name = information.getString("name");
                }
                if (information.has("account")) {
                    mInformation.account = information.getString("account");
                }
                if (information.has("uid")) {
                    mInformation.userid = information.getString("uid");
                }
                if (information.has("domain")) {
                    mInformation.domain = information.getString("domain");
                }
                if (information.has("ad_domain")) {
                    mInformation.ad_domain = information.getString("ad_domain");
                }
                if (information.has("as_host")) {
                    mInformation.as_host = information.getString("as_host");
                }
                if (information.has("vip")) {
                    mInformation.vip = information.getString("vip");
                }
                if (information.has("vmask")) {
                    mInformation.vmask = information.getString("vmask");
                }
                if (information.has("timestamp")) {
                    mInformation.timestamp = information.getLong("timestamp");
                }
                if (information.has("ticket")) {
                    mInformation.ticket = information.getString("ticket");
                }
                if (information.has("netid")) {
                    mInformation.netid = information.getString("netid");
                }
                if (information.has("snid")) {
                    mInformation.snid = information.getString("snid");
                }
                if (information.has("status")) {
                    mInformation.status = information.getInt("status");
                }
                // Both spellings are accepted, and when both are present the later read wins, so
                // privip overrides priv_ip. In the same way port overrides priv_port, and pubip
                // overrides ip in the gateway section.
                if (information.has("priv_ip")) {
                    mInformation.privip = information.getString("priv_ip");
                }
                if (information.has("privip")) {
                    mInformation.privip = information.getString("privip");
                }
                if (information.has("interface")) {
                    mInformation._interface = information.getString("interface");
                }
                if (information.has("device_id")) {
                    mInformation.deviceId = information.getString("device_id");
                }
                if (information.has("priv_port")) {
                    mInformation.port = information.getInt("priv_port");
                }
                if (information.has("port")) {
                    mInformation.port = information.getInt("port");
                }
                if (information.has("disconnect_reason")) {
                    mInformation.disconnect_reason = information.getInt("disconnect_reason");
                }
                baseInfo.setInformation(mInformation);
            }
            if (jsonObject.has("option") && !jsonObject.isNull("option")) {
                JSONObject optionObject = jsonObject.getJSONObject("option");
                BaseInfo.Option option = new BaseInfo.Option();
                Boolean autologin = optionObject.getBoolean("autologin");
                int algo_level = optionObject.getInt("algo_level");
                option.autologin = autologin;
                option.algo_level = algo_level;
                if (optionObject.has("device_feature")) {
                    option.device_feature = optionObject.getInt("device_feature");
                }
                if (optionObject.has("partner_feature")) {
                    option.partner_feature = optionObject.getInt("partner_feature");
                }
                if (optionObject.has("snmode")) {
                    option.snmode = optionObject.getBoolean("snmode");
                }
                option.st = optionObject.getBoolean("st");
                if (optionObject.has("vip_feature")) {
                    option.vip_feature = optionObject.getInt("vip_feature");
                }
                option.dlt = optionObject.getBoolean("dlt");

                baseInfo.setOption(option);

            }

            if (jsonObject.has("discover") && !jsonObject.isNull("discover")) {
                JSONObject discoverObject = jsonObject.getJSONObject("discover");
                BaseInfo.Discover discover = new BaseInfo.Discover();
                discover.device_name = discoverObject.getString("device_name");
                discover.dns = discoverObject.getString("dns");
                discover.authpass = discoverObject.getString("authpass");
                baseInfo.setDiscover(discover);
            }
            if (jsonObject.has("gateway") && !jsonObject.isNull("gateway")) {

                JSONObject gwObject = jsonObject.getJSONObject("gateway");
                BaseInfo.Gateway gateway = new BaseInfo.Gateway();
                gateway.id = gwObject.getString("id");
                gateway.vip = gwObject.getString("vip");
                if (gwObject.has("ip")) {

                    gateway.pubip = gwObject.getString("ip");
                }
                if (gwObject.has("pubip")) {

                    gateway.pubip = gwObject.getString("pubip");
                }
                if (gwObject.has("socket")) {

                    gateway.socket = gwObject.getInt("socket");
                }
                gateway.port = gwObject.getInt("port");
                gateway._interface = gwObject.getString("interface");
                baseInfo.setGateway(gateway);
            }

            if (jsonObject.has("server") && !jsonObject.isNull("server")) {
                JSONObject serverObject = jsonObject.getJSONObject("server");
                BaseInfo.Server server = new BaseInfo.Server();
                if (serverObject.has("socket")) {
                    server.socket = serverObject.getInt("socket");
                }
                baseInfo.setServer(server);
            }

            if (jsonObject.has("tunnel") && !jsonObject.isNull("tunnel")) {
                JSONObject tunnelObject = jsonObject.getJSONObject("tunnel");
                BaseInfo.Tunnel tunnel = new BaseInfo.Tunnel();
                if (tunnelObject.has("interface")) {
                    tunnel._interface = tunnelObject.getString("interface");
                }
                if (tunnelObject.has("mtu")) {
                    tunnel.mtu = tunnelObject.getInt("mtu");
                }
                baseInfo.setTunnel(tunnel);
            }
            this.baseInfo = baseInfo;

            String as_host = this.baseInfo.getASHost();

            // AppInfo.asHost keeps its previous value when the core reports no host.
            if (!isEmpty(as_host)) {
                AppInfo.asHost = as_host;
            }

            logD(this.baseInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Here baseInfo is the field again, since the local was scoped to the try block.
            if (baseInfo == null) {

                baseInfo = new BaseInfo();
            }
        }
    }

    /**
     * The flag is set first so that, if the core still reports state 3, handleConnected
     * disconnects instead of starting the VPN. A failed request is only printed.
     */
    public void cancelLogin() {

        cancelRequested = true;
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 3);
            String result = coreIo.invoke(reqJSON.toString());
            logD("cmd UC_CANCEL_LOGON " + " : result " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by message 3 once create-tunnel retries run out, with the account from the current
     * baseInfo.
     */
    private void reloginAccount(String account) {
        try {
            JSONObject reqJson = new JSONObject();
            reqJson.put("cmd", 22);
            reqJson.put("account", account);
            String result = coreIo.invoke(reqJson.toString());
            logD("cmd UC_USER_RELOGIN " + " : result " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates latency and online time in place and may restart the VPN service. A missing duration
     * throws; the error is only logged and the earlier values stay.
     */
    private void refreshRealtimeInfo() {

        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("cmd", 1);
            String response = coreIo.invoke(requestJson.toString());
            if (realtimeInfo == null) {
                realtimeInfo = new RealtimeInfo();
            }

            JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();

            if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                if (dataObject.has("network_status") && !dataObject.isNull("network_status")) {
                    JSONObject ns = dataObject.getJSONObject("network_status");
                    realtimeInfo.netLatency = ns.getInt("latency");
                }
                realtimeInfo.onlineTime = dataObject.getLong("duration");
                {

                    // On API 19 with no service handler, a foreground app whose VPN is already
                    // prepared gets the service started again.
                    if (!vpnStarting
                            && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                            && serviceHandler == null
                            && isApplicationInForeground()
                            && isVpnServicePrepare(appContext)) {
                        startVpnService();
                    }

                    // Latency above 5000 also triggers a start, which turns into a reconnect when
                    // a service handler exists. It is skipped only when WiFi is available and EMUI
                    // handling is on.
                    if (!vpnStarting
                            && isApplicationInForeground()
                            && realtimeInfo.netLatency > 5000
                            && (!wifiAvailable || !emuiSupported)
                            && isVpnServicePrepare(appContext)) {
                        startVpnService();
                    }
                }
                // Once duration is above 60, the reconnect counter that makes handleConnected
                // delay the service start is reset.
                if (realtimeInfo.onlineTime > 60 && reconnectCount > 0) {
                    reconnectCount = 0;
                }
            }
        } catch (Exception e) {
            logE(e.toString());
        }
    }

    /**
     * With a snid set, currentSmartNode becomes the cached type-50 devices that baseInfo reports
     * as selected; with no snid, the list is emptied.
     */
    private void updateSmartNodes() {
        if (!TextUtils.isEmpty(baseInfo.getSnid())) {
            List<Device> nodes = new ArrayList<>();
            for (Device dev : getSmartNodeList()) {
                if (baseInfo.hadSelectedSn(dev.getId())) {
                    nodes.add(dev);
                }
            }
            realtimeInfo.setCurrentSmartNode(nodes);
        } else {
            realtimeInfo.currentSmartNode.clear();
        }
    }

    /**
     * The listener loops hold connectionLock, so a listener that blocks also holds up add and
     * remove calls from other threads.
     */
    private void notifyConnecting() {
        if (connectionListeners != null) {

            synchronized (connectionLock) {
                for (ConnectStatusListener listener : connectionListeners.keySet()) {
                    if (listener != null) {
                        listener.onConnecting();
                    }
                }
            }
        }
    }

    private void notifyDisconnecting() {
        if (connectionListeners != null) {

            synchronized (connectionLock) {
                for (ConnectStatusListener listener : connectionListeners.keySet()) {
                    if (listener != null) {
                        listener.onDisconnecting();
                    }
                }
            }
        }
    }

    /**
     * Keeps only the current status in a fresh RealtimeInfo, then rereads base info, so listeners
     * get the disconnect reason from the new snapshot and not the one an event stored on the old
     * object.
     */
    private void notifyDisconnected() {
        cancelRequested = false;
        if (realtimeInfo != null) {
            int oldStatus = realtimeInfo.getCurrentStatus();
            realtimeInfo = new RealtimeInfo();
            realtimeInfo.currentStatus = oldStatus;
        }
        refreshBaseInfo();
        if (connectionListeners != null) {

            synchronized (connectionLock) {
                for (ConnectStatusListener listener : connectionListeners.keySet()) {
                    if (listener != null) {
                        listener.onDisconnected(baseInfo.getDisconnectReason());
                    }
                }
            }
        }
    }

    /**
     * Only ConnectStatusListenerPlus listeners get this callback; plain listeners are skipped.
     */
    private void notifyAuthenticated() {
        if (connectionListeners != null) {
            synchronized (connectionLock) {
                for (ConnectStatusListener listener : connectionListeners.keySet()) {
                    if (listener instanceof ConnectStatusListenerPlus) {
                        ((ConnectStatusListenerPlus) listener).onAuthenticated();
                    }
                }
            }
        }
    }

    private void notifyEstablished() {
        if (connectionListeners != null) {
            synchronized (connectionLock) {
                for (ConnectStatusListener listener : connectionListeners.keySet()) {
                    if (listener != null) {
                        listener.onEstablished();
                    }
                }
            }
        }
    }


    /**
     * True once more than two reason-3 disconnects are counted. For example, login lowers any
     * count above 3 to 2, so one more reason-3 event brings it to 3 and the next connect is
     * delayed.
     */
    private boolean shouldRetryNetwork() {
        if (reconnectCount > 2) return true;

        return false;
    }

    /**
     * Runs when the core reports state 3. A pending cancel turns it into a disconnect. Otherwise
     * it rereads base info and networks, tells Plus listeners, and then starts the VPN service at
     * once or after a 10 s delay.
     */
    private void handleConnected() {
        if (cancelRequested) {
            cancelRequested = false;
            disconnect();
            return;
        }
        refreshBaseInfo();
        refreshNetworks();
        if (connectionListeners != null) {
            synchronized (connectionLock) {
                for (ConnectStatusListener listener : connectionListeners.keySet()) {
                    if (listener != null) {
                        if (listener instanceof ConnectStatusListenerPlus) {
                            ((ConnectStatusListenerPlus) listener).onConnected();
                        }
                    }
                }
            }
        }
        // netStateLock keeps the EMUI flags from changing between this check and the start
        // decision.
        synchronized (netStateLock) {

            logE("isEMUI7ChangeToWifi: " + emuiSwitchedToWifi + "   isWifiAvailable: " + wifiAvailable);
            // EMUI切换到WiFi或多次重连时延迟启动VPN服务
            if ((emuiSwitchedToWifi && wifiAvailable) || shouldRetryNetwork()) {
                if (mainHandler != null) {
                    if (emuiSwitchedToWifi && wifiAvailable) {
                        for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                            if (ob != null) {
                                ob.onEMUINetChange();
                            }
                        }
                    }
                    // Removing first keeps at most one retryTask pending; the new one fires after
                    // 10 s and starts the service only if status is still 3.
                    mainHandler.removeCallbacks(retryTask);
                    mainHandler.postDelayed(retryTask, 10000);
                }
            } else {
                // From here on, errors no longer go to the login listener, and with loginPending
                // false later network changes can count as EMUI WiFi switches.
                loginListener = null;
                startVpnService();
                loginPending = false;
            }

        }
    }

    /**
     * Registered by a successful init and unregistered by destroy.
     */
    private NetworkBroadcastReceiver netReceiver;
    /**
     * The connection and WiFi flags are stored on every call, but the core hears about the network
     * only when its name changes.
     */
    private NetworkBroadcastReceiver.NetworkChangeListener networkListener = new NetworkBroadcastReceiver.NetworkChangeListener() {
        @Override
        public void onNetworkStateChanged(BroadcastReceiver receiver, boolean isConnected, boolean isWifiAvailable, String netName) {
            logD("update isConnected : " + isConnected + " isWifiAvailable : " + isWifiAvailable + " >>>>> isEMUI: " + RomUtils.isEMUI());
            if (networkConnected != isConnected) {
                networkConnected = isConnected;
            }
            wifiAvailable = isWifiAvailable;
            if (!currentNetName.equals(netName)) {
                currentNetName = netName;
                logE("update current network name: " + currentNetName);
                updateNetworkInfo();
            }
        }
    };

    /**
     * Rebuilds the network list from the core and marks as current the entry whose id matches
     * netid, ignoring case; that entry is also stored in realtimeInfo. Observers are told on the
     * main thread, then the device list is refreshed in the same call. A missing field ends the
     * call before the list is replaced.
     */
    private void refreshNetworks() {

        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("cmd", 5);
            String response = coreIo.invoke(requestJson.toString());

            JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
            String currentId = "";
            if (jsonObject.has("netid")) {

                currentId = jsonObject.getString("netid");
            }
            List<Network> nets = new ArrayList<Network>();
            if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject netJson = jsonArray.getJSONObject(i);
                    Network network = new Network();
                    network.setId(netJson.getString("id"));
                    network.setName(netJson.getString("name"));
                    network.setOwner(netJson.getString("owner"));
                    network.setUid(netJson.getString("uid"));
                    if (network.getId().equalsIgnoreCase(currentId)) {

                        network.setIsCurrent(true);
                        realtimeInfo.currentNetwork = network;
                    } else {

                        network.setIsCurrent(false);
                    }
                    nets.add(network);
                }
            }
            // Other threads read this list only through getNetworkList's copy.
            networks.clear();
            networks.addAll(nets);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (observerLock) {
                        for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                            if (ob != null) {
                                ob.onNetworkChanged();
                            }
                        }
                    }
                }
            });
            refreshDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null id and a null device select the full-refresh mode of getDeviceById.
     */
    private void refreshDevices() {

        getDeviceById(null, null);
    }

    private void clearServiceHandler() {
        serviceHandler = null;
    }

    /**
     * Starts the service when no service has handed over its handler, as a foreground service on
     * API 26 and later; otherwise asks the running service to reconnect.
     */
    private void startVpnService() {
        if (serviceHandler == null) {
            Intent intent = new Intent(appContext, ConnectionService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
        } else {
            // reconnect
            sendReconnect();
        }
    }

    /**
     * Sends the reconnect request: what 1 on API 19 and what 4 on other levels. Returns false when
     * no service handler is known.
     */
    private boolean sendReconnect() {

        if (serviceHandler != null) {

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                serviceHandler.sendEmptyMessage(1);
            } else {
                serviceHandler.sendEmptyMessage(4);
            }
            return true;
        }
        return false;
    }

    /**
     * Sends what 1 on every API level. Used when the state leaves 3, and by destroy.
     */
    private boolean sendResetMessage() {
        if (serviceHandler != null) {

            serviceHandler.sendEmptyMessage(1);
            return true;
        }
        return false;
    }

    /**
     * One request fetches routes, subnets and sockets to protect. The routes are returned, while
     * subnets and protectSockets are reset first and filled as side effects. If parsing fails,
     * each list keeps what was read before the error.
     */
    private List<Route> fetchRoutes() {
        List<Route> list = new ArrayList<Route>();
        subnets = new ArrayList<Route>();
        protectSockets = new ArrayList<Integer>();
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 14);
            String result = coreIo.invoke(reqJSON.toString());
            logD("routes_info: " + result);
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            if (jsonObject.has("routes") && !jsonObject.isNull("routes")) {
                JSONArray routeJson = jsonObject.getJSONArray("routes");
                for (int i = 0; i < routeJson.length(); i++) {
                    JSONObject data = routeJson.getJSONObject(i);
                    Route route = new Route(data.getString("net"), data.getInt("mask"));
                    list.add(route);
                }
            }
            if (jsonObject.has("subnets") && !jsonObject.isNull("subnets")) {
                JSONArray routeJson = jsonObject.getJSONArray("subnets");
                for (int i = 0; i < routeJson.length(); i++) {
                    JSONObject data = routeJson.getJSONObject(i);
                    Route route = new Route(data.getString("net"), data.getInt("mask"));
                    subnets.add(route);
                }
            }
            if (jsonObject.has("protect") && !jsonObject.isNull("protect")) {
                JSONObject data = jsonObject.getJSONObject("protect");
                if (data.has("protect_socks") && !data.isNull("protect_socks")) {
                    JSONArray protect_socks = data.getJSONArray("protect_socks");
                    for (int i = 0; i < protect_socks.length(); i++) {
                        JSONObject socket = protect_socks.getJSONObject(i);
                        protectSockets.add(socket.getInt("protect_sock"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * fetchRoutes always leaves subnets non-null, so this fetches only when no fetch has happened
     * yet.
     */
    private List<Route> getSubnets() {
        if (subnets == null) {
            fetchRoutes();
        }

        logD("subnets: " + subnets.toString());
        return subnets;
    }

    private List<Route> resolveRoutes() {
        List<Route> list = new ArrayList<>();
        List<Route> serverRoutes = fetchRoutes();
        if (config.isUseSubnets() && serverRoutes.size() == 1 && "0.0.0.0".equals(serverRoutes.get(0).net)) {
            list.addAll(getSubnets());
            logD("used subnets!");
        } else {
            list.addAll(serverRoutes);
            logD("used routes!");
        }
        return list;
    }

    @SuppressLint("WifiManagerPotentialLeak")
    private String getBroadcastAddress(Context context) {
        String ip = "";
        try {
            ip = InetAddress.getByName("255.255.255.255").getHostAddress();

            WifiManager wifi = null;

            if (Build.VERSION.SDK_INT < 24) {

                wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            } else {

                wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }

            DhcpInfo dhcp = null;
            if (wifi != null) {
                dhcp = wifi.getDhcpInfo();
            }

            if (dhcp == null) {
                return ip;
            }
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }
            return InetAddress.getByAddress(quads).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Sends the whole smart-node selection string to the core; only on result 0 is it stored as
     * baseInfo's snid. Any failure, including a reply without a result, returns false.
     */
    private boolean selectSmartNode(String id) {
        int nsState = -1;
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 12);
            reqJSON.put("id", id);
            String result = coreIo.invoke(reqJSON.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            nsState = jsonObject.getInt("result");
            if (nsState == 0) {

                logD("Tunnel selectSmartNode!!!");
                baseInfo.mInformation.snid = id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nsState == 0;
    }

    private void setServiceHandler(Handler serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    /**
     * Only result 0 goes on to handleConnected; other results and JSON errors return here with no
     * further action.
     */
    private void handleLoginResult(String result) {
        try {
            JSONObject loginObject = (JSONObject) new JSONTokener(result).nextValue();
            int nsState = loginObject.getInt("result");
            if (nsState == 0) {
                handleConnected();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the keys present, so it can update an existing Device in part. Selectable is bit
     * 0x02 of feature: feature 6 gives 6 & 2 = 2, which is selectable, and feature 5 gives 0. A
     * subnet key holding null gives an empty list, while an absent key leaves subNets as it was.
     */
    private void parseDevice(JSONObject devObject, Device dev) throws JSONException {
        if (devObject.has("device_type")) {
            dev.setDeviceType(devObject.getInt("device_type"));
        }
        if (devObject.has("id")) {
            dev.setId(devObject.getString("id"));
        }
        if (devObject.has("status")) {
            dev.setStatus(devObject.getString("status"));
        }
        if (devObject.has("userid")) {
            dev.setUserId(devObject.getString("userid"));
        }
        if (devObject.has("owner")) {
            dev.setOwner(devObject.getString("owner"));
        }
        if (devObject.has("domain")) {
            dev.setDomain(devObject.getString("domain"));
        }
        if (devObject.has("name")) {
            dev.setName(devObject.getString("name"));
        }

        if (devObject.has("device_class")) {
            dev.setDevClass(devObject.getInt("device_class"));
        }
        if (devObject.has("vip")) {
            dev.setVip(devObject.getString("vip"));
        }
        if (devObject.has("pubip")) {
            dev.setPubIp(devObject.getString("pubip"));
        }
        if (devObject.has("privip")) {
            dev.setPriIp(devObject.getString("privip"));
        }
        if (devObject.has("ver")) {
            dev.setAppVersion(devObject.getString("ver"));
        }

        if (devObject.has("dns")) {
            dev.setDns(devObject.getString("dns"));
        }
        if (devObject.has("feature")) {
            dev.setFeature(devObject.getInt("feature"));
            dev.setSelectable((devObject.getInt("feature") & 0x02) > 0);
        }

        if (devObject.has("dlt") && !devObject.isNull("dlt")) {
            Device.Dlt dlt = new Device.Dlt();
            JSONObject dltObject = devObject.getJSONObject("dlt");
            if (dltObject.has("class")) {

                dlt.clazz = dltObject.getInt("class");
            }
            if (dltObject.has("peer_ip")) {

                dlt.peer_ip = dltObject.getString("peer_ip");
            }
            if (dltObject.has("peer_port")) {

                dlt.peer_port = dltObject.getInt("peer_port");
            }
            if (dltObject.has("algo_level")) {

                dlt.algo_level = dltObject.getInt("algo_level");
            }
            if (dltObject.has("dlt_status")) {

                dlt.dlt_status = dltObject.getBoolean("dlt_status");
            }
            dev.setDlt(dlt);
        }

        if (devObject.has("subnet")) {

            dev.subNets = new ArrayList<>();
            if (!devObject.isNull("subnet")) {

                JSONArray subnetsArray = devObject.getJSONArray("subnet");
                for (int j = 0; j < subnetsArray.length(); j++) {

                    Device.SubNet subNet = new Device.SubNet();
                    JSONObject subNetObject = subnetsArray.getJSONObject(j);
                    if (subNetObject.has("net")) {

                        subNet.net = subNetObject.getString("net");
                    }
                    if (subNetObject.has("mask")) {

                        subNet.mask = subNetObject.getString("mask");
                    }
                    dev.subNets.add(subNet);

                }
            }
        }

    }

    /**
     * True for null or zero length.
     */
    private boolean isEmpty(CharSequence sequence) {
        if (sequence != null && sequence.length() != 0) {
            return false;
        }
        return true;
    }

    /**
     * Waits in the core with the given timeout (EventReader passes -1) and returns an empty string
     * on error, which the reader skips.
     */
    private String readEvents(int timeout) {

        String result = "";
        try {
            if (coreIo == null) {

                coreIo = new CoreIo();
            }
            result = coreIo.readEvents(timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each call makes a new looper thread and a new handler.
     */
    private void initWorkerThread() {
        workerThread = new HandlerThread("CMAPIBackground");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Unbounded queue from LogReader to LogWriter, so reading core logs does not wait on the log
     * callback.
     */
    private LinkedBlockingQueue<String> logQueue;

    private Thread logReadThread = null;
    private Thread logWriteThread = null;

    /**
     * Calls the core with timeout 5 on each pass and queues only non-empty text.
     */
    class LogReader extends Thread {
        @Override
        public void run() {
            // Ends when the polling loop interrupts it (log level 0).
            while (!isInterrupted()) {
                try {
                    String log = readLogs(5);
                    if (TextUtils.isEmpty(log)) {
                        continue;
                    }
                    logQueue.put(log);
                } catch (Exception e) {
                    logE("e " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes queued core log lines, one at a time, to the log callback through logD.
     */
    class LogWriter extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    String log = logQueue.take();
                    logD(log);
                } catch (InterruptedException e) {
                    // The polling loop interrupts it (log level 0) to end it.
                    return;
                }
            }
        }

    }


    /**
     * Unbounded queue from EventReader to EventDispatcher; only objects that have an event key are
     * queued.
     */
    private LinkedBlockingQueue<JSONObject> eventQueue;
    private EventReader eventReadThread;
    private EventDispatcher eventDispatchThread;
    /**
     * Network name from the broadcast receiver, compared with lastNetName to detect a change.
     */
    private String currentNetName = "";

    /**
     * Returns an empty string on failure, which LogReader skips.
     */
    private String readLogs(int timeout) {
        String result = "";
        try {

            result = coreIo.readLogs(timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * quitSafely lets messages that are already due run before the looper ends, and join waits for
     * that. If the join is interrupted, the fields stay set and init will not create the thread
     * again.
     */
    private void stopWorkerThread() {
        workerThread.quitSafely();
        try {
            workerThread.join();
            workerThread = null;
            workerHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any network has the VPN transport and lacks NOT_VPN. Always false below API 21 and
     * on any error.
     */
    private boolean hasVpnTransport() {

        try {

            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {

                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                android.net.Network[] allNetworks = connectivityManager.getAllNetworks();
                if (allNetworks == null) {
                    return false;
                }
                for (android.net.Network network : allNetworks) {

                    NetworkCapabilities mNetworkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (mNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !mNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends the current network details to the core: the system DNS servers minus the gateway vip,
     * whether the network changed, the network type, the default gateway and the netmask. Skipped
     * while no network is connected.
     */
    private void updateNetworkInfo() {
        if (!networkConnected) {

            return;
        }

        String[] dnss = DeviceEnv.getDnsServers(appContext).split(",");
        StringBuilder userDns = new StringBuilder();

        for (String dns : dnss) {
            if (baseInfo == null || baseInfo.mGateway == null || baseInfo.mGateway.vip == null || !baseInfo.mGateway.vip.equals(dns) || "0.0.0.0".equals(dns)) {
                if (userDns.length() != 0) {
                    userDns.append(",");
                }
                userDns.append(dns);
            }
        }
        JSONObject reqJSON = new JSONObject();
        try {
            reqJSON.put("cmd", 27);
            // An empty list falls back to a fixed list of three public resolvers, so the core
            // always gets some DNS.
            if (TextUtils.isEmpty(userDns)) {
                userDns.append("180.76.76.76,114.114.114.114,8.8.8.8");
            }
            reqJSON.put("dns", userDns.toString());


            // A change needs both names non-empty and different. For example, with last empty and
            // current A, false is sent and A is recorded; a later B sends true and records B.
            boolean curr_register_network = !TextUtils.isEmpty(lastNetName) && !TextUtils.isEmpty(currentNetName);

            boolean net_changed = curr_register_network && !lastNetName.equals(currentNetName);

            if (net_changed) {

                synchronized (netStateLock) {
                    // A change of WiFi network counts as an EMUI switch only after handleConnected
                    // or retryTask has cleared loginPending.
                    if (emuiSupported && wifiAvailable && !loginPending) {
                        emuiSwitchedToWifi = true;
                        logE("isEMUI7ChangeToWifi: " + emuiSwitchedToWifi + "   oldNetName: " + lastNetName + "   netName: " + currentNetName);
                    }
                }
            }

            if (net_changed || (TextUtils.isEmpty(lastNetName) && !TextUtils.isEmpty(currentNetName))) {

                lastNetName = currentNetName;
            }

            reqJSON.put("net_changed", net_changed);

            // Anything that is not WiFi is reported as 4g.
            reqJSON.put("net_type", wifiAvailable ? "wifi" : "4g");

            String gw = DeviceEnv.getDefaultGateway(appContext);

            reqJSON.put("real_default_gw", gw);

            String subMask = DeviceEnv.getNetmask(appContext);

            reqJSON.put("net_mask", subMask);

            coreIo.invoke(reqJSON.toString());
            logE("setNetworkInfo net_changed: " + net_changed);
            logD("network info -->" + reqJSON.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by message 9; cleared by the poll loop after revokeCountdown has run down and no VPN
     * network remains. While set, login reports 2020 if config disconnects on revoke.
     */
    private boolean revoked;
    private int revokeCountdown;

    /**
     * A non-null prepare intent means VPN consent is still needed: an Activity shows it and gets
     * the answer in onVpnPrepareResult, a Service launches it in a new task, and any other context
     * counts as denied. With a null intent the login request is sent at once.
     */
    private void startVpnLogin() {

        Intent vpnPrepareIntent = ConnectionService.prepare(loginContext);
        if (vpnPrepareIntent != null) {
            try {
                if (loginContext instanceof Activity) {
                    ((Activity) loginContext).startActivityForResult(vpnPrepareIntent, loginRequestCode);

                } else if (loginContext instanceof Service) {
                    vpnPrepareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    loginContext.startActivity(vpnPrepareIntent);
                } else {
                    onVpnPrepareDenied();
                }
            } catch (Exception e) {
                logE("vpnPrepare exception:" + e);
                onVpnPrepareDenied();
            }
        } else {
            String result = coreIo.invoke(loginJson.toString());
            handleLoginResult(result);
            loginJson = null;
            logD("mm login -->" + result);
        }
    }

    /**
     * Context passed to init; used for services, system managers, the network receiver and
     * lifecycle callbacks.
     */
    private Context appContext;
    /**
     * True after a successful init. While it is false, the event threads idle and the poll loop
     * stops; destroy clears it first.
     */
    private boolean initialized;
    /**
     * Delayed start posted by handleConnected. It acts only if status is still 3 when it fires,
     * and it clears the EMUI switch flag so that the next connect starts at once.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {

            logE("realtimeInfo.getCurrentStatus(): " + realtimeInfo.getCurrentStatus());
            if (realtimeInfo.getCurrentStatus() == 3) {
                loginListener = null;
                startVpnService();
                emuiSwitchedToWifi = false;
                loginPending = false;
            }
        }
    };

    /**
     * Foreground means at least one resumed activity, counted by the callbacks that init
     * registers; before init this is always false.
     */
    public boolean isApplicationInForeground() {
        return foregroundCount > 0;
    }

    private int foregroundCount;
    /**
     * Registered in init and unregistered in destroy; only resume and pause change
     * foregroundCount, so an app whose activities are all paused counts as background.
     */
    private Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            logD(activity.getClass().getSimpleName() + " onActivityCreated");
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            foregroundCount++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            foregroundCount--;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            logD(activity.getClass().getSimpleName() + " onActivityDestroyed");
        }
    };

    /**
     * True when prepare returns no intent, the same test startVpnLogin uses to skip the consent
     * screen; false for a null context.
     */
    public boolean isVpnServicePrepare(Context context) {
        return context != null && ConnectionService.prepare(context) == null;
    }

    /**
     * Any active VPN network counts as revoked, even without a revoke message.
     */
    public boolean isRevoked() {
        return revoked || hasVpnTransport();
    }

    private static class SingletonHolder {
        private static final CMAPI INSTANCE = new CMAPI();
    }

    /**
     * Idles in 10 ms sleeps while not initialized, then waits on the core for the next event and
     * queues it. Empty reads are skipped and bad JSON is logged; only an interrupt that lands in
     * sleep or put ends the loop.
     */
    private class EventReader extends Thread {

        public EventReader(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    if (!initialized) {
                        sleep(10);
                        continue;
                    }
                    String events = readEvents(-1);
                    if (TextUtils.isEmpty(events)) {
                        continue;
                    }
                    logD("result " + events);
                    JSONObject jsonObject = (JSONObject) new JSONTokener(events).nextValue();
                    if (jsonObject.has("event")) {
                        eventQueue.put(jsonObject);
                    }
                } catch (InterruptedException e) {
                    // destroy() interrupts this thread to end it.
                    return;
                } catch (Exception e) {
                    logE("e " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes one event at a time and routes it by code: 1 state change, 2 device status, 3 network
     * switch result, 5 network list change, 7 service start. Other codes are dropped. Most work is
     * posted to mainHandler, but codes 3 and 5 call the core from this thread.
     */
    private class EventDispatcher extends Thread {

        CountDownLatch latch = new CountDownLatch(0);

        @Override
        public void run() {
            while (true) {
                try {
                    if (!initialized) {
                        sleep(10);
                        continue;
                    }
                    JSONObject result = eventQueue.take();
                    // When message is absent, codes 1, 2 and 3 do nothing.
                    final JSONObject message = result.has("message") ? result.getJSONObject("message") : null;
                    int code = result.getInt("event");
                    switch (code) {
                        case 1:
                            if (message != null) {

                                if (message.has("to") && message.has("from")) {

                                    // from and to are the old and new connection states; dr, when
                                    // present, is the disconnect reason.
                                    final int oldState = message.getInt("from");
                                    final int newState = message.getInt("to");
                                    final int disconnectReason = message.has("dr") ? message.getInt("dr") : 0;
                                    final int reason = disconnectReason;
                                    try {
                                        latch.await();
                                    } catch (Exception e) {
                                        logE(TAG, e.getMessage());
                                    }
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The reason is stored only when no cancel is pending,
                                            // so a user cancel does not overwrite it. Reason 3
                                            // also counts toward the delayed-start threshold in
                                            // shouldRetryNetwork. An event without dr resets the
                                            // stored reason to 0.
                                            if (message.has("dr")) {
                                                if (!cancelRequested) {

                                                    baseInfo.setDisconnectReason(reason);
                                                }
                                                if (reason == 3) {
                                                    reconnectCount++;
                                                }
                                            } else {
                                                baseInfo.setDisconnectReason(0);
                                            }
                                            if (realtimeInfo == null) {
                                                realtimeInfo = new RealtimeInfo();
                                            }
                                            // A move from 1 to 4 is recorded as 1, so that move
                                            // does not show as state 4.
                                            if (oldState == 1 && newState == 4) {
                                                realtimeInfo.currentStatus = 1;
                                                lastStatus = 1;
                                            } else {
                                                realtimeInfo.currentStatus = newState;
                                                lastStatus = newState;
                                            }

                                            // Leaving state 3 asks the service, if one is running,
                                            // to reset.
                                            if (oldState == 3) {

                                                sendResetMessage();
                                            }
                                            switch (newState) {
                                                // On entering 4, the create-tunnel retry budget is
                                                // reset. A failure straight from 2 goes to the login
                                                // listener once, which is then cleared. Listeners
                                                // hear onDisconnected unless the move came from 0 or
                                                // 1.
                                                case 4:
                                                    retryCount = 0;
                                                    if (oldState == 2) {

                                                        if (loginListener != null) {
                                                            loginListener.onError(reason);
                                                            loginListener = null;

                                                        }
                                                    }
                                                    if (oldState != 0) {

                                                        if (oldState != 1) {

                                                            notifyDisconnected();
                                                        }
                                                    }
                                                    break;
                                                case 3:
                                                    handleConnected();
                                                    break;
                                                case 2:
                                                    notifyConnecting();
                                                    // A move from 3 back to 2 is cancelled when the app
                                                    // is in the background, no service is running and
                                                    // background reconnect is off.
                                                    if (oldState == 3 && !isApplicationInForeground() && serviceHandler == null && !config.isBackgroundReconnect()) {
                                                        cancelLogin();
                                                    }
                                                    break;
                                                case 5:
                                                    notifyAuthenticated();
                                                    break;
                                                case 8:
                                                    notifyDisconnecting();
                                                    break;
                                                case 9:
                                                    // The same background rule applies to a move from 8;
                                                    // the core then gets fresh network info before
                                                    // listeners hear onConnecting.
                                                    if (oldState == 8 && !isApplicationInForeground() && serviceHandler == null && !config.isBackgroundReconnect()) {
                                                        cancelLogin();
                                                    }

                                                    updateNetworkInfo();

                                                    notifyConnecting();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            latch.countDown();
                                        }
                                    });

                                }
                            }
                            break;
                        case 2:
                            if (message != null) {
                                logD("onDeviceStatusChange " + message.toString());
                                final Device device = new Device();
                                try {
                                    parseDevice(message, device);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Events without an id still reach onDeviceStatusChange below but
                                // leave the cached list alone.
                                if (!isEmpty(device.getId())) {
                                    boolean devExist = false;
                                    String status = device.getStatus();

                                    // Matched by exact id: offline removes the entry and any other
                                    // status updates it in place, and a CopyOnWriteArrayList
                                    // allows removal during iteration. An unknown device is added
                                    // only when its status is online.
                                    for (Device enString : devices) {
                                        if (enString.getId().equals(device.getId())) {
                                            if ("offline".equalsIgnoreCase(status)) {
                                                logD("devices offline: remove ");
                                                devices.remove(enString);
                                            } else {

                                                enString.refreshData(device);
                                            }
                                            devExist = true;
                                            break;
                                        }
                                    }
                                    if ("online".equalsIgnoreCase(status) && !devExist) {

                                        logD("devices online: add ");
                                        devices.add(device);
                                    }
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (observerLock) {
                                                // With gateway-as-smart-node on and no node
                                                // selected, the gateway id is selected before
                                                // observers hear of the change; a full device
                                                // refresh applies the same rule.
                                                if (config.isUseGatewayAsSn()) {
                                                    String snid = getBaseInfo().getSnid();

                                                    String gatewayId = getBaseInfo().getGatewayId();

                                                    if (TextUtils.isEmpty(snid) && !TextUtils.isEmpty(gatewayId)) {

                                                        getInstance().addSmartNode(gatewayId);
                                                    }
                                                }
                                                for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                                                    if (ob != null) {
                                                        ob.onDeviceChanged();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (observerLock) {
                                            for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                                                if (ob != null) {
                                                    ob.onDeviceStatusChange(device);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        case 5:
                            refreshNetworks();
                            break;
                        case 3:
                            if (message != null) {
                                // Starts at 1, so a message without a result reports 1; a JSON
                                // error reports 40001. Success rereads base info and networks
                                // before the listener gets 0 through onError.
                                int errCode = 1;
                                try {
                                    LogUtils.i(TAG, "EC_SWITCHNET_COMPLETE!!!");
                                    if (message.has("result")) {
                                        errCode = message.getInt("result");
                                        if (errCode == 0) {

                                            refreshBaseInfo();
                                            refreshNetworks();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    errCode = 40001;
                                }
                                final int finalErr = errCode;
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (switchListener != null) {
                                            switchListener.onError(finalErr);
                                        }
                                    }
                                });
                            }
                            break;
                        // Posted so that startVpnService runs on the main thread.
                        case 7:
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    startVpnService();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                } catch (InterruptedException e) {
                    // destroy() interrupts this thread to end it.
                    return;
                } catch (Exception e) {
                    logE("e " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * retryCount counts create-tunnel retries for message 3 and is reset on success and on state
     * 4; reconnectCount counts reason-3 disconnects, is reset after a session longer than 60, and
     * is lowered by login.
     */
    private boolean emuiSupported;
    private int retryCount = 0;
    private int reconnectCount;

    /**
     * Last network name sent to the core. It starts empty, so the first named network is recorded
     * without counting as a change.
     */
    private String lastNetName = "";

    /**
     * Sets up the core with device and app identity and, on result 0, registers the receiver and
     * lifecycle callbacks and starts the event threads. Returns the core's result, 1 when the
     * reply has no result, or 40001 on any exception. A non-zero result leaves initialized false,
     * so no events are read.
     */
    public int init(Context context, String appId, String partnerId, int deviceClass) {
        if (context == null) {
            throw new IllegalArgumentException("The method initCMAPI() parameter: 'context' cannot be null.");
        }
        appContext = context;
        // destroy() ends the worker thread; an init after it starts a new one.
        if (workerHandler == null) {
            initWorkerThread();
        }
        // appContext is already stored, and the worker started, when this check throws.
        if (isEmpty(appId) || isEmpty(partnerId)) {
            throw new IllegalArgumentException("The method initCMAPI() parameter:  cannot be null or length == 0.");
        }
        DeviceEnv.init(context);
        try {
            JSONObject initJson = new JSONObject();
            initJson.put("cmd", 13);
            initJson.put("os_version", DeviceEnv.osVersion);
            initJson.put("cname", DeviceEnv.clientName);
            // A fixed fallback serial is sent when the device reports none.
            String deviceSN = TextUtils.isEmpty(DeviceEnv.deviceSn) ? "0xFFFFFFFF" : DeviceEnv.deviceSn;
            initJson.put("device_sn", deviceSN);
            initJson.put("data_directory", context.getFilesDir());
            initJson.put("keep_vnet", true);
            initJson.put("app_id", appId);
            initJson.put("partner_id", partnerId);
            initJson.put("device_class", deviceClass);
            logE(initJson.toString());
            String result = coreIo.invoke(initJson.toString());
            // The log level comes from the current config, before the saved config is loaded
            // below.
            coreIo.setLogLevel(config.getLogLevel());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            if (jsonObject.has("result")) {
                int initResult = jsonObject.getInt("result");
                if (initResult == 0) {
                    initialized = true;

                    AppInfo.appId = appId;
                    AppInfo.partnerId = partnerId;
                    refreshBaseInfo();
                    netReceiver = new NetworkBroadcastReceiver();
                    netReceiver.register(appContext);
                    netReceiver.addListener(networkListener);

                    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityCallbacks);

                    try {
                        // Falls back to SDVN when the app label resource is missing; appName goes
                        // into the TunnelConfig built later.
                        appName = appContext.getResources().getString(appContext.getApplicationInfo().labelRes);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                        appName = "SDVN";
                        LogUtils.e(TAG, e.getMessage());
                    }
                    // Loaded off the main thread; until it finishes the default config applies,
                    // and a null result keeps it.
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Config conf = Config.load(appContext);
                            if (conf != null) {
                                setConfig(conf);
                            }
                        }
                    });
                    // Threads are created only when absent or ended, so a second init reuses
                    // running ones.
                    if (eventReadThread == null || !eventReadThread.isAlive()) {
                        eventReadThread = new EventReader("EventRead");
                        eventReadThread.start();
                    }
                    if (eventDispatchThread == null || !eventDispatchThread.isAlive()) {
                        eventDispatchThread = new EventDispatcher();
                        eventDispatchThread.start();
                    }
                    LogUtils.mDebuggable = 0;

                }
                return initResult;
            } else {

                logE(result);
                return 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 40001;
        }

    }

    /**
     * Shorter overloads fill in a plain password, no auxiliary auth and a deadline of 0.
     */
    public void login(Context context, String account, String psw, int requestCode, ResultListener listener) {
        login(context, account, psw, false, 0, null, requestCode, listener, 0);
    }

    public void login(Context context, String account, String psw, int auxAuthMode, String auxSncode, int requestCode, ResultListener listener) {
        login(context, account, psw, false, auxAuthMode, auxSncode, requestCode, listener, 0);
    }

    public void login(Context context, String account, String psw, int requestCode, ResultListener listener, long deadlineMillis) {
        login(context, account, psw, false, 0, null, requestCode, listener, deadlineMillis);
    }

    /**
     * Checks the arguments, refuses while a tunnel revoke is in effect, stores the context and
     * request, resets the EMUI flags and hands off to startVpnLogin. Results come later: error
     * codes through listener, progress through state events.
     */
    public void login(Context context, String account, String psw, boolean isStorePasswordHash, int auxAuthMode, String auxSncode, int requestCode, ResultListener listener, long deadlineMillis) {
        cancelRequested = false;

        // A high reconnect count is lowered to 2, so one more reason-3 disconnect is enough to
        // keep delaying the service start.
        if (reconnectCount > 3) {

            reconnectCount = 2;
        }

        if (isEmpty(account)) {
            throw new IllegalArgumentException("The method login() parameter: 'account' cannot be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("The method login() parameter: 'listener' cannot be null.");
        }

        // When config disconnects on revoke and a revoke was seen or a VPN network exists,
        // observers are told, 2020 is reported and no request is sent.
        if ((revoked || hasVpnTransport()) && config.isOnRevokeToDisconnect()) {
            synchronized (observerLock) {
                for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                    if (ob != null) {
                        ob.onTunnelRevoke(true);
                    }
                }
            }
            listener.onError(2020);
            return;
        }

        loginContext = context;
        loginRequestCode = requestCode;
        loginListener = listener;
        try {
            JSONObject obj = new JSONObject();
            loginJson = obj;
            obj.put("cmd", 4);
            obj.put("device_sn", DeviceEnv.getDeviceSn(context));
            obj.put("account", account);
            obj.put("password", psw);
            obj.put("hashed_password", isStorePasswordHash);
            obj.put("auxAuthMode", auxAuthMode);
            obj.put("auxAuthValue", auxSncode);
            if (!TextUtils.isEmpty(loginAsHost)) {
                obj.put("as_host", loginAsHost);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new login starts as pending and forgets any earlier EMUI WiFi switch.
        synchronized (netStateLock) {

            loginPending = true;
            emuiSwitchedToWifi = false;
        }

        startVpnLogin();
    }

    public void login(Context context, String account, String psw, boolean isStorePasswordHash, int requestCode, ResultListener listener) {
        logD("pwd hashed " + isStorePasswordHash);
        login(context, account, psw, isStorePasswordHash, 0, null, requestCode, listener, 0);
    }

    /**
     * 在onActivityResult中回传VPN授权结果
     *
     * @param requestCode 登录时传入的requestCode
     * @param resultCode  授权结果
     * @see Activity#onActivityResult(int, int, Intent)
     */
    public void onVpnPrepareResult(int requestCode, int resultCode) {

        // Only a matching request code is handled: OK sends the stored login once, and any other
        // result reports 2018 through onVpnPrepareDenied.
        if (requestCode == loginRequestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (loginJson != null) {
                    String result = coreIo.invoke(loginJson.toString());
                    handleLoginResult(result);
                    loginJson = null;
                    logD("mm login -->" + result);
                }
            } else {
                loginJson = new JSONObject();
                onVpnPrepareDenied();
            }
        }
    }

    /**
     * 获取基本信息
     */
    public BaseInfo getBaseInfo() {
        // Fetched only when absent; otherwise the current snapshot is returned without a refresh.
        if (baseInfo == null) {
            refreshBaseInfo();
        }
        return baseInfo;
    }

    /**
     * 获取网络状态信息
     */
    public RealtimeInfo getRealtimeInfo() {
        // realtimeInfo is set in the constructor, so this usually returns the live object that the
        // poll loop keeps updating while status is 3.
        if (realtimeInfo == null) {
            refreshRealtimeInfo();
        }
        return realtimeInfo;
    }

    /**
     * 获取网络列表
     */
    public List<Network> getNetworkList() {
        // A copy, so callers can iterate while refreshNetworks replaces the contents.
        return new ArrayList<Network>(networks);
    }

    /**
     * Device types are set by getDeviceById: 1 for devices, 50 for smart nodes and 100 for
     * gateways. This returns types 1 and 50, and the next three methods return one type each.
     */
    public List<Device> getDevices() {
        List<Device> list = new ArrayList<>();
        for (Device dev : devices) {
            if (1 == dev.getDeviceType()
                    || 50 == dev.getDeviceType()) {
                list.add(dev);
            }
        }
        return list;
    }

    public List<Device> getDeviceList() {
        List<Device> list = new ArrayList<>();
        for (Device dev : devices) {
            if (1 == dev.getDeviceType()) {
                list.add(dev);
            }
        }
        return list;
    }

    /**
     * 获取智能节点列表
     */
    public List<Device> getSmartNodeList() {

        List<Device> list = new ArrayList<Device>();
        for (Device dev : devices) {
            if (50 == dev.getDeviceType()) {
                list.add(dev);
            }
        }
        return list;
    }

    public List<Device> getGateWayList() {
        List<Device> list = new ArrayList<>();
        for (Device dev : devices) {
            if (100 == dev.getDeviceType()) {
                list.add(dev);
            }
        }
        return list;
    }

    /**
     * 配置项
     */
    public Config getConfig() {
        return config;
    }

    /**
     * 设置选项
     *
     * @param option
     * @return
     */
    public BaseInfo.Option.OptionResult setOption(BaseInfo.Option option) {
        // Sends all three options, and updates the local copy in baseInfo only for fields whose
        // reply code is 0. For example, a reply with dlt 0, algo_level 1 and autologin 0 updates
        // dlt and autologin only. On failure the result keeps its defaults.
        BaseInfo.Option.OptionResult optRet = new BaseInfo.Option.OptionResult();
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 9);
            reqJSON.put("autologin", option.autologin);
            reqJSON.put("dlt", option.dlt);
            reqJSON.put("algo_level", option.algo_level);
            String result = coreIo.invoke(reqJSON.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            optRet.setAlgo_level(jsonObject.getInt("algo_level"));
            optRet.setDlt(jsonObject.getInt("dlt"));
            optRet.setAutologin(jsonObject.getInt("autologin"));
            if (optRet.getDlt() == 0) {

                baseInfo.mOption.dlt = option.dlt;
            }
            if (optRet.getAlgo_level() == 0) {

                baseInfo.mOption.algo_level = option.algo_level;
            }
            if (optRet.getAutologin() == 0) {

                baseInfo.mOption.autologin = option.autologin;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return optRet;
    }

    /**
     * 添加智能节点
     *
     * @param snid 智能节点id
     * @return 正确返回true，错误返回false
     */
    public boolean addSmartNode(String snid) {

        // BaseInfo works out the new selection string, and the core then gets the whole selection,
        // not only this id.
        return selectSmartNode(getBaseInfo().addAndGetNewSn(snid));
    }

    /**
     * 移除智能节点
     *
     * @param snid 智能节点id
     * @return 正确返回true，错误返回false
     */
    public boolean removeSmartNode(String snid) {

        return selectSmartNode(getBaseInfo().removeAndGetNewSn(snid));
    }

    /**
     * 清除已选智能节点
     */
    public boolean clearSmartNode() {
        // An empty id clears the selection.
        return selectSmartNode("");
    }

    public SdvnCall authDevice(Context context, int authMode, AuthClientListener listener) {
        AuthClientApi authClientApi = new AuthClientApi(context, authMode, listener);
        return authClientApi.requestAuthCode();
    }

    /**
     * Returns the core's result code, or 40001 if the request fails.
     */
    public int deviceUpgrade(String ip) {
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 21);
            reqJSON.put("ip", ip);
            String result = coreIo.invoke(reqJSON.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            return jsonObject.getInt("result");
        } catch (Exception e) {
            e.printStackTrace();
            return 40001;
        }
    }

    /**
     * True only for result 0.
     */
    public boolean LocalDeviceReboot(String ip) {
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 19);
            reqJSON.put("ip", ip);
            String result = coreIo.invoke(reqJSON.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            if (jsonObject.getInt("result") == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks the core to find devices through the subnet broadcast address and maps each entry,
     * copying only the keys present. Returns an empty list on failure or a non-zero result.
     */
    public List<LocalDevice> SearchLocalDevice(Context context) {

        List<LocalDevice> devices = new ArrayList<LocalDevice>();
        String usedIp = getBroadcastAddress(context);

        if (usedIp.isEmpty()) {

            return devices;
        }
        try {

            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 16);
            reqJSON.put("broadcast_ip", usedIp);
            String result = coreIo.invoke(reqJSON.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            if (jsonObject.getInt("result") == 0) {
                if (jsonObject.has("devices") && !jsonObject.isNull("devices")) {

                    JSONArray devs = jsonObject.getJSONArray("devices");
                    for (int j = 0; j < devs.length(); j++) {
                        JSONObject item = devs.getJSONObject(j);
                        LocalDevice localDevice = new LocalDevice();
                        if (item.has("deviceId")) {

                            localDevice.setDeviceId(item.getString("deviceId"));
                        }
                        if (item.has("deviceSn")) {

                            localDevice.setDeviceSn(item.getString("deviceSn"));
                        }
                        if (item.has("appId")) {

                            localDevice.setAppId(item.getString("appId"));
                        }
                        if (item.has("deviceCode")) {

                            localDevice.setDeviceCode(item.getInt("deviceCode"));
                        }
                        if (item.has("device_ip")) {

                            localDevice.setDeviceIp(item.getString("device_ip"));
                        }
                        if (item.has("name")) {

                            localDevice.setName(item.getString("name"));
                        }
                        if (item.has("ver")) {

                            localDevice.setVer(item.getString("ver"));
                        }
                        if (item.has("vip")) {

                            localDevice.setVip(item.getString("vip"));
                        }
                        if (item.has("status")) {

                            localDevice.setStatus(item.getInt("status"));
                        }
                        if (item.has("disconnect_reason")) {

                            localDevice.setDisconnectReason(item.getInt("disconnect_reason"));
                        }
                        if (item.has("pre_auth_step")) {

                            localDevice.setPreAuthStep(item.getInt("pre_auth_step"));
                        }
                        if (item.has("pre_auth_code")) {

                            localDevice.setPreAuthCode(item.getInt("pre_auth_code"));
                        }
                        if (item.has("pre_disconnect_reason")) {

                            localDevice.setPreDisconnectReason(item.getInt("pre_disconnect_reason"));
                        }
                        if (item.has("partnerId")) {

                            localDevice.setPartnerId(item.getString("partnerId"));
                        }
                        if (item.has("disco_token")) {

                            localDevice.setDiscoToken(item.getString("disco_token"));
                        }
                        devices.add(localDevice);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return devices;
    }

    /**
     * Starts pulling a log file from a local device; the stop method below sends the same request
     * with start false.
     */
    public boolean startGetLocalDeviceLog(String ip, String logFile) {
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 18);
            reqJSON.put("start", true);
            reqJSON.put("ip", ip);
            reqJSON.put("log_file", logFile);
            String result = coreIo.invoke(reqJSON.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            if (jsonObject.getInt("result") == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean stopGetLocalDeviceLog() {
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 18);
            reqJSON.put("start", false);
            String result = coreIo.invoke(reqJSON.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            if (jsonObject.getInt("result") == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * rt_type is 1 to turn remote maintenance on and 0 to turn it off.
     */
    public boolean switchRemoteMaint(String ip, boolean remoteMaint) {
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 20);
            reqJSON.put("ip", ip);
            reqJSON.put("rt_type", remoteMaint ? 1 : 0);
            String result = coreIo.invoke(reqJSON.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            if (jsonObject.getInt("result") == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the core reports a non-zero result or the request fails; every
     * network_status field is required when that section is present.
     */
    public LocalDeviceStatus getLocalDeviceStatus(String ip) {
        LocalDeviceStatus localDeviceStatus = new LocalDeviceStatus();
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 17);
            reqJSON.put("ip", ip);
            String result = coreIo.invoke(reqJSON.toString());
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            if (jsonObject.getInt("result") != 0) {
                return null;
            }
            if (jsonObject.has("data") && !jsonObject.isNull("data")) {

                JSONObject dataObject = jsonObject.getJSONObject("data");
                if (dataObject.has("duration")) {

                    localDeviceStatus.setDuration(dataObject.getString("duration"));
                }
                if (dataObject.has("remote_maint")) {

                    localDeviceStatus.setRemoteMaint(dataObject.getBoolean("remote_maint"));
                }
                if (dataObject.has("network_status") && !dataObject.isNull("network_status")) {

                    JSONObject statusObject = dataObject.getJSONObject("network_status");
                    localDeviceStatus.setRxBytes(statusObject.getString("rx_bytes"));
                    localDeviceStatus.setRxSpeed(statusObject.getString("rx_speed"));
                    localDeviceStatus.setTxBytes(statusObject.getString("tx_bytes"));
                    localDeviceStatus.setTxSpeed(statusObject.getString("tx_speed"));
                    localDeviceStatus.setDltRxBytes(statusObject.getString("dlt_rx_bytes"));
                    localDeviceStatus.setDltRxSpeed(statusObject.getString("dlt_rx_speed"));
                    localDeviceStatus.setDltTxBytes(statusObject.getString("dlt_tx_bytes"));
                    localDeviceStatus.setDltTxSpeed(statusObject.getString("dlt_tx_speed"));
                    localDeviceStatus.setLatency(statusObject.getString("latency"));

                }
                if (dataObject.has("new_version")) {

                    localDeviceStatus.setNew_version(dataObject.getString("new_version"));
                }
                if (dataObject.has("status")) {

                    localDeviceStatus.setStatus(dataObject.getInt("status"));
                }
            }
            return localDeviceStatus;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adding the same listener twice keeps one entry.
     */
    public void addConnectionStatusListener(ConnectStatusListener listener) {
        if (connectionListeners == null) {
            connectionListeners = new WeakHashMap<ConnectStatusListener, Integer>();
        }
        synchronized (connectionLock) {
            if (!connectionListeners.containsKey(listener)) {
                connectionListeners.put(listener, 0);
            }
        }
    }

    public void removeConnectionStatusListener(ConnectStatusListener listener) {
        if (connectionListeners == null || listener == null) {
            return;
        }
        synchronized (connectionLock) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Tells the core to disconnect, then asks any running service to stop; if the core request
        // throws, the service is not stopped here.
        try {
            JSONObject existJson = new JSONObject();
            existJson.put("cmd", 8);

            String result = coreIo.invoke(existJson.toString());
            logD("cmd disconnect :" + result);
            stopConnectionService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order of tear-down: clear initialized first so the event threads idle, tell listeners, stop
     * the worker, disconnect and reset the service, unregister the callbacks and receiver, drop
     * every pending main-thread task, then interrupt the event threads. init can be called again
     * afterwards.
     */
    public void destroy() {
        initialized = false;
        notifyDisconnected();
        stopWorkerThread();
        disconnect();
        sendResetMessage();
        if (appContext != null) {

            ((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(activityCallbacks);
        }

        if (netReceiver != null && appContext != null) {

            netReceiver.removeListener(networkListener);

            netReceiver.unregister(appContext);
        }
        stopConnectionService();
        // Also ends the poll loop and drops delayed retries and state updates queued by the
        // dispatcher.
        mainHandler.removeCallbacksAndMessages(null);

        if (eventReadThread != null && eventReadThread.isAlive()) {
            eventReadThread.interrupt();
            eventReadThread = null;
        }
        if (eventDispatchThread != null && eventDispatchThread.isAlive()) {
            eventDispatchThread.interrupt();
            eventDispatchThread = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.unregisterNetworkCallback(networkCallback);
            }
        }
    }

    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * 停止VPN服务
     */
    public boolean stopConnectionService() {
        // what 0 asks the service to stop; returns false when no service handler is known.
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(0);
            return true;
        }
        return false;
    }

    /**
     * True when the selected snid matches, ignoring case, a cached smart node or a selectable
     * gateway; gateways without bit 0x02 in feature are skipped.
     */
    public boolean getSmartNodeAlive() {
        boolean ret = false;
        for (int i = 0; i < devices.size(); i++) {
            Device dev = devices.get(i);
            if (50 == dev.getDeviceType() || 100 == dev.getDeviceType()) {
                if (100 == dev.getDeviceType() && !dev.getSelectable()) {
                    continue;
                }
                switch (dev.getDeviceType()) {
                    case 50:
                        if (dev.getId().equalsIgnoreCase(baseInfo.getSnid())) {
                            ret = true;
                        }
                        break;
                    case 100:
                        if (dev.getId().equalsIgnoreCase(baseInfo.getSnid())) {
                            ret = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return ret;
    }

    /**
     * 移除服务端存储的账号记录
     *
     * @param acc
     * @return
     */
    public boolean removeUser(String acc) {
        // On result 0, base info is reread so that the stored user list drops the account.
        boolean result = false;

        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 15);
            reqJSON.put("acc", acc);
            String result2 = coreIo.invoke(reqJSON.toString());
            logD(result2);
            JSONObject jsonObject = (JSONObject) new JSONTokener(result2).nextValue();
            if (jsonObject.getInt("result") == 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!result) {
            return false;
        }
        refreshBaseInfo();
        return true;
    }

    /**
     * Choosing the network that is already current sends an empty id. The reply is only logged;
     * the outcome reaches listener later through event code 3.
     */
    public void switchNetwork(final String snNetid, final ResultListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The method switchNetwork() parameter: 'listener' cannot be null.");
        }
        logD("try switch network ");

        String id = snNetid;

        if (id.equalsIgnoreCase(baseInfo.getNetid())) {

            id = "";
        }

        switchListener = listener;
        try {
            JSONObject userSwitch = new JSONObject();
            userSwitch.put("cmd", 7);
            userSwitch.put("id", id);
            String result = coreIo.invoke(userSwitch.toString());
            logD("revoke switch network: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ResultListener switchListener;

    /**
     * 获取设备信息；id与device均为null时刷新全部设备列表
     *
     * @param id
     * @param device
     */
    public void getDeviceById(String id, final Device device) {
        // Three modes: with both arguments null the whole cache is rebuilt; with id and device
        // both set, device is filled from each returned entry in turn; mixed arguments parse
        // nothing. In rebuild mode each array sets the type (devices 1, smartnodes 50, gateways
        // 100), repeats are dropped through Device.equals except among gateways, and selected
        // smart nodes become realtimeInfo's current nodes.
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 6);

            if (!isEmpty(id)) {

                reqJSON.put("id", id);
            }

            String result = coreIo.invoke(reqJSON.toString());
            logD("device_info :>> " + result);
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            List<Device> tmpDevices = new ArrayList<Device>();
            List<Device> tmpNodes = new ArrayList<Device>();
            if (jsonObject.has("devices") && !jsonObject.isNull("devices")) {
                JSONArray devArray = jsonObject.getJSONArray("devices");
                for (int i = 0; i < devArray.length(); i++) {
                    JSONObject devObject = devArray.getJSONObject(i);

                    if (id != null && device != null) {
                        parseDevice(devObject, device);
                    } else if (id == null && device == null) {
                        Device dev = new Device();
                        parseDevice(devObject, dev);
                        dev.setDeviceType(1);
                        if (!tmpDevices.contains(dev)) {
                            tmpDevices.add(dev);
                        }
                    }
                }
            }
            if (jsonObject.has("smartnodes") && !jsonObject.isNull("smartnodes")) {
                JSONArray smartnodesArray = jsonObject.getJSONArray("smartnodes");
                for (int i = 0; i < smartnodesArray.length(); i++) {
                    JSONObject nodeObject = smartnodesArray.getJSONObject(i);

                    if (id != null && device != null) {
                        parseDevice(nodeObject, device);
                    } else if (id == null && device == null) {
                        Device sn = new Device();
                        parseDevice(nodeObject, sn);
                        sn.setDeviceType(50);

                        if (baseInfo.hadSelectedSn(sn.getId())) {

                            tmpNodes.add(sn);
                        }
                        if (!tmpDevices.contains(sn)) {
                            tmpDevices.add(sn);
                        }
                    }
                }
            }

            if (jsonObject.has("gateways") && !jsonObject.isNull("gateways")) {
                JSONArray gatewaysArray = jsonObject.getJSONArray("gateways");
                for (int i = 0; i < gatewaysArray.length(); i++) {
                    JSONObject nodeObject = gatewaysArray.getJSONObject(i);
                    if (id != null && device != null) {
                        parseDevice(nodeObject, device);
                    } else if (id == null && device == null) {
                        Device sn = new Device();
                        parseDevice(nodeObject, sn);
                        sn.setDeviceType(100);
                        tmpDevices.add(sn);
                    }
                }
            }

            if (id == null && device == null) {

                realtimeInfo.setCurrentSmartNode(tmpNodes);
                devices.clear();
                devices.addAll(tmpDevices);
                logD(tmpDevices.toString());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (observerLock) {
                            if (config.isUseGatewayAsSn()) {
                                String snid = getBaseInfo().getSnid();

                                String gatewayId = getBaseInfo().getGatewayId();

                                if (TextUtils.isEmpty(snid) && !TextUtils.isEmpty(gatewayId)) {

                                    getInstance().addSmartNode(gatewayId);
                                }
                            }
                            for (EventObserver ob : observers.toArray(new EventObserver[observers.size()])) {
                                if (ob != null) {
                                    ob.onDeviceChanged();
                                }
                            }
                        }
                    }
                });
            } else {
                logD(device.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private access so that other classes in this package can post to the main looper.
     */
    Handler getMainHandler() {
        return mainHandler;
    }

    void setNativeLogLevel(int level) {
        try {
            coreIo.setLogLevel(level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    /**
     * Hands the tunnel file descriptor to the core and marks the VPN as starting, so
     * refreshRealtimeInfo does not restart the service until the flag is cleared.
     */
    void notifyVpnFd(int fd) {
        try {
            JSONObject notifyVpnFdJson = new JSONObject();
            notifyVpnFdJson.put("cmd", 4);
            notifyVpnFdJson.put("fd", fd);
            String result = coreIo.invoke(notifyVpnFdJson.toString());
            logD(result);
            vpnStarting = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    TunnelConfig buildTunnelConfig() {
        BaseInfo info = baseInfo;
        if (info == null || info.getStatus() != 3) return null;
        BaseInfo baseInfo = getBaseInfo();
        final TunnelConfig cfg = new TunnelConfig();
        if (baseInfo.getVip().equals("0.0.0.0")) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendReconnect();
                }
            }, 500);
            return null;
        }
        cfg.setVip(baseInfo.getVip());
        // Order matters: this call refills protectSockets, which the next line reads.
        cfg.setRoutes(resolveRoutes());
        cfg.setProtectSockets(protectSockets);
        cfg.setGatewayVip(baseInfo.mGateway.vip);
        cfg.setAddDns(config.isAddDNS());
        cfg.setAppName(appName);
        cfg.setPrefixLength(CommonUtils.calcPrefixLengthByNetmask(baseInfo.getVmask()));
        BaseInfo.Tunnel mTunnel = baseInfo.mTunnel;
        cfg.setMtu(mTunnel != null && mTunnel.mtu != 0 ? mTunnel.mtu : 1400);

        logD(cfg.toString());
        return cfg;
    }

    /**
     * Every log level reaches the same callback; the tag and the level are not passed on.
     */
    public void logD(String log) {
        logD("{SDVN} CMAPI", log);
    }

    public void logD(String tag, String log) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.log(log);
        }
    }

    public void logW(String log) {
        logW("{SDVN} CMAPI", log);
    }

    public void logW(String tag, String log) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.log(log);
        }
    }

    public void logI(String log) {
        logI("{SDVN} CMAPI", log);
    }

    public void logI(String tag, String log) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.log(log);
        }
    }

    public void logE(String log) {
        logE("{SDVN} CMAPI", log);
    }

    public void logE(String tag, String log) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.log(log);
        }
    }

    /**
     * 设置配置项
     *
     * @param conf 应用配置
     */
    public void setConfig(Config conf) {
        // Replaces the whole config; later reads see the new one, for example the log level on the
        // next poll tick.
        this.config = conf;
    }

    /**
     * 注册事件监听
     *
     * @param observer 事件监听
     * @see #getRealtimeInfo()
     */
    public void subscribe(EventObserver observer) {
        // Duplicates are ignored and null throws.
        if (observer == null) {
            throw new IllegalArgumentException("The method subscribe() parameter: 'observer' cannot be null.");
        }
        synchronized (observerLock) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void setLoginAsHost(String as_host) {
        loginAsHost = as_host;
    }

    /**
     * Sends the enable and negation flags with the given items to the core; a failure is only
     * printed.
     */
    public void setPacOptionEnable(boolean enable, String file, boolean negation, String[] items) {
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("cmd", 26);
            JSONObject options = new JSONObject();
            options.put("enable", enable);
            options.put("file", "");
            options.put("negation", negation);
            reqJSON.put("options", options);
            JSONArray itemArray = new JSONArray();
            for (String item : items) {
                itemArray.put(item);
            }
            reqJSON.put("items", itemArray);
            coreIo.invoke(reqJSON.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消监听回调
     *
     * @param observer
     */
    public void unsubscribe(EventObserver observer) {
        // Null is ignored.
        if (observer == null) {
            return;
        }
        synchronized (observerLock) {
            if (observers.contains(observer)) {
                observers.remove(observer);
            }
        }
    }

}
