/*
 * Starts all local servers, signs a code with HMAC-SHA256 using a configured key, exchanges it for
 * a cloud access token, trades that for a NAS session, and installs it for user 10001. Request
 * classes report through listeners built by listen, which store the onSuccess arguments or the
 * onFailure error number in the shared answer field. await, ok and failure pump the main looper
 * until that field is set and then clear it, so each request must be followed by exactly one of
 * them. bind returns the cloud's BaiduInfo, which the tests use to browse the pan and copy a file
 * between the NAS and the pan.
 */
package com.telvelia.yunpan.model.oneserver.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.baidu.AddTaskBean;
import com.telvelia.yunpan.model.baidu.BaiduFileInfo;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.oneos.api.OneOSBaiduRegisterAPI;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDAddTaskAPI;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDGetTaskAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Settings;
import standin.StandinServers;

/**
 * The Baidu requests against the stand-ins: OAuth code, token, NAS registration and cloud binding;
 * browsing the pan; the NAS copying files both ways, and the cloud's task path of the older screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaiduRequestsTest {
    private final Settings settings = Settings.load();
    private StandinServers servers;
    private LoginSession session;
    private String sn;
    /** The last answer: the onSuccess arguments, or the onFailure error number. */
    private Object answer;

    @Before
    public void start() throws Exception {
        servers = StandinServers.start();
        sn = settings.get("device.NAS1.sn");
        String ip = settings.get("device.NAS1.vip");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(settings.get("xiaomi.code_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The code is a fixed prefix, then an expiry time in seconds 60 s ahead, then a dot and
        // the hex MAC of those two parts; at 1,700,000,000,000 ms the middle part is 1700000060.
        StringBuilder code = new StringBuilder("880001." + (System.currentTimeMillis() / 1000 + 60));
        byte[] sign = mac.doFinal(code.toString().getBytes(StandardCharsets.UTF_8));
        code.append('.');
        // %02x gives two lowercase hex digits per byte, so the 32-byte MAC becomes 64 characters.
        for (byte b : sign) code.append(String.format("%02x", b));
        String cloudToken = http("https://api.nas-cloud.example/service/nas001/api/v1/oauth/mi?code=" + code, null)
                .getJSONObject("data").getString("access_token");
        // The NAS session returned here is what every OneOS request and the cloud binding below
        // send.
        String nasSession = http("http://" + ip + "/oneapi/user", "{\"method\":\"access\",\"params\":{\"token\":\"" + cloudToken + "\"}}")
                .getJSONObject("data").getString("session");
        // The port is "80" because the access URL above carried no port.
        session = new LoginSession(new UserInfo("10001", "m", "", 1, 10001, 100, 0, 1L, false, true),
                new DeviceInfo("m", sn, "NAS", ip, "80", "d", 1L), new UserSettings("1"), nasSession, true, 1L);
        LoginManage.getInstance().setLoginSession(session);
    }

    @After
    public void stop() {
        servers.stop();
        LoginManage.getInstance().setLoginSession(null);
    }

    @Test
    public void bindThenBrowse() throws Exception {
        BaiduInfo info = bind();
        ServerBDUserInfoAPI user = new ServerBDUserInfoAPI(info.getAccessToken());
        user.setOnListener(listen(ServerBDUserInfoAPI.OnGetUserInfoListener.class));
        user.getInfo();
        Object[] account = ok();
        // Positions 1 and 4 of the onSuccess arguments are compared, joined with one space.
        assertEquals("lin_pan 1", account[1] + " " + account[4]);

        // The nanoTime suffix makes the name new, so the first create succeeds; creating the same
        // name again must fail with -8.
        String folder = "/New " + System.nanoTime();
        ServerBDCreateAPI create = new ServerBDCreateAPI(info.getAccessToken(), info.getDeviceId());
        create.setOnListener(listen(ServerBDCreateAPI.OnCreateListener.class));
        create.create(folder);
        ok();
        create.create(folder);
        assertEquals(-8, failure());

        List<BaiduFileInfo> root = list(info, "/");
        assertEquals(1, root.get(0).getIsDir());
        // The listing gives names without the leading slash, hence substring(1).
        assertTrue(names(root).contains(folder.substring(1)) && names(root).contains("Documents"));
        // An access token the cloud never issued must make the listing fail with -6.
        ServerBDFileListAPI stale = new ServerBDFileListAPI("stale", info.getDeviceId());
        stale.setOnListener(listen(ServerBDFileListAPI.OnFileListListener.class));
        stale.list("/", 0, 100, 0);
        assertEquals(-6, failure());
    }

    @Test
    public void nasCopiesFilesBothWays() throws Exception {
        BaiduInfo info = bind();
        // 300,000 seeded bytes are written straight into user 10001's NAS home, so the upload
        // starts from the NAS and not from the phone.
        byte[] data = new byte[300_000];
        new Random(10).nextBytes(data);
        String name = "baidu-" + System.nanoTime() + ".bin";
        File home = new File(settings.get("device.NAS1.folder"), "home/10001");
        Files.write(new File(home, name).toPath(), data);

        OneOSBDAddTaskAPI add = new OneOSBDAddTaskAPI(session);
        add.setOnListener(listen(OneOSBDAddTaskAPI.OnGetTaskListener.class));
        // ok only confirms the task was accepted; the copy itself is awaited through
        // nasTasksDone(1).
        add.addUpload(new ArrayList<>(Collections.singletonList("/" + name)), "/apps/yunpan");
        ok();
        awaitDone(() -> nasTasksDone(1));
        File inPan = new File(settings.get("baidu.account.BD1.folder"), "apps/yunpan/" + name);
        assertArrayEquals(data, Files.readAllBytes(inPan.toPath()));

        BaiduFileInfo uploaded = null;
        // The file id, path and size of the uploaded entry feed the download task below.
        for (BaiduFileInfo f : list(info, "/apps/yunpan")) if (f.getFilename().equals(name)) uploaded = f;
        add.addDownload(new ArrayList<>(Collections.singletonList(
                new AddTaskBean(String.valueOf(uploaded.getFileId()), uploaded.getPath(), uploaded.getSize(), 0))), "/");
        ok();
        // Type 2 is polled after addDownload, as type 1 was after addUpload.
        awaitDone(() -> nasTasksDone(2));
        // The name already exists in the home folder, so the copy lands with "(1)" before the
        // extension; for example baidu-5.bin becomes baidu-5(1).bin.
        assertArrayEquals(data, Files.readAllBytes(new File(home, name.replace(".bin", "(1).bin")).toPath()));

        // A third copy, requested through the cloud rather than the NAS API, lands as the "(2)"
        // name.
        ServerBDDownloadAPI viaCloud = new ServerBDDownloadAPI(info.getAccessToken(), info.getDeviceId());
        viaCloud.setOnListener(listen(ServerBDDownloadAPI.OnDownloadListener.class));
        viaCloud.download(new ArrayList<>(Collections.singletonList(uploaded.getFileId())), "/", 2);
        ok();
        awaitDone(() -> {
            ServerBDGetTaskAPI tasks = new ServerBDGetTaskAPI(info.getAccessToken(), info.getDeviceId());
            tasks.setOnListener(listen(ServerBDGetTaskAPI.OnGetTaskListener.class));
            tasks.getTask(2, 2);
            // ok()[1] holds the task list; the wait ends when exactly one entry is listed.
            return ((List<?>) ok()[1]).size() == 1;
        });
        assertArrayEquals(data, Files.readAllBytes(new File(home, name.replace(".bin", "(2).bin")).toPath()));
    }

    /** OAuth page, token, NAS registration, cloud binding; then the cloud's binding info. */
    private BaiduInfo bind() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://openapi.baidu.com/oauth/2.0/authorize?response_type=code"
                + "&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=miandroid://baidu_netdisk&scope=netdisk&display=mobile").openConnection();
        // Redirects are not followed, so the Location header of the authorize answer can be read
        // directly.
        c.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(c.getHeaderField("Location"));
        // The redirect must target the app's own scheme and host; its code query parameter feeds
        // the token request.
        assertEquals("miandroid baidu_netdisk", redirect.getScheme() + " " + redirect.getHost());

        ServerBDGetTokenAPI token = new ServerBDGetTokenAPI(redirect.getQueryParameter("code"));
        token.setOnListener(listen(ServerBDGetTokenAPI.OnGetTokenListener.class));
        token.getToken();
        String accessToken = (String) ok()[1];

        OneOSBaiduRegisterAPI register = new OneOSBaiduRegisterAPI(session);
        register.setListener(listen(OneOSBaiduRegisterAPI.OnRegisterListener.class));
        register.register(true, accessToken);
        // The device id comes from the NAS registration and is passed with the token to the cloud
        // binding.
        String deviceId = (String) ok()[1];

        ServerBaiduBindAPI bind = new ServerBaiduBindAPI(session.getSession(), sn, "Home NAS", "5.1.6");
        bind.setOnBindListener(listen(ServerBaiduBindAPI.OnBindListener.class));
        bind.bind(deviceId, accessToken);
        ok();

        ServerBaiduInfoAPI infoAPI = new ServerBaiduInfoAPI();
        infoAPI.setOnGetInfoListener(listen(ServerBaiduInfoAPI.OnGetInfoListener.class));
        infoAPI.getInfo(session.getSession(), sn);
        BaiduInfo info = (BaiduInfo) ok()[1];
        // The cloud's binding info must echo both the token and the device id that were bound.
        assertEquals(accessToken + " " + deviceId, info.getAccessToken() + " " + info.getDeviceId());
        return info;
    }

    @SuppressWarnings("unchecked")
    private List<BaiduFileInfo> list(BaiduInfo info, String dir) {
        ServerBDFileListAPI api = new ServerBDFileListAPI(info.getAccessToken(), info.getDeviceId());
        api.setOnListener(listen(ServerBDFileListAPI.OnFileListListener.class));
        api.list(dir, 0, 100, 0);
        // ok()[2] holds the file list; the cast from Object is unchecked, which is the reason for
        // the suppression above.
        return (List<BaiduFileInfo>) ok()[2];
    }

    private static List<String> names(List<BaiduFileInfo> files) {
        List<String> out = new ArrayList<>();
        for (BaiduFileInfo f : files) out.add(f.getFilename());
        return out;
    }

    /** One finished NAS task of the type. */
    private boolean nasTasksDone(int type) {
        OneOSBDGetTaskAPI api = new OneOSBDGetTaskAPI(session);
        api.setOnListener(listen(OneOSBDGetTaskAPI.OnGetTaskListener.class));
        // This asks for tasks of the given type with the same second argument as the cloud poll,
        // and is true when exactly one is listed.
        api.getTask(type, 2);
        return ((List<?>) ok()[1]).size() == 1;
    }

    private static void awaitDone(Supplier<Boolean> done) throws InterruptedException {
        // Polls every 50 ms and fails after 10 s; the condition is checked before the time limit,
        // so a task that finishes at the last moment still passes.
        for (long end = System.currentTimeMillis() + 10_000; !done.get(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("task not done");
        }
    }

    /** A listener of the request classes' kind (onStart, onSuccess(..), onFailure(url, errorNo, msg)) filling answer. */
    private <T> T listen(Class<T> type) {
        // The proxy returns null for every method, so onStart and other callbacks are ignored; it
        // only suits listener methods that return void or an object type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getName().equals("onSuccess")) answer = args;
            // Storing the bare error number, not an array, is what lets ok and failure tell
            // failure from success.
            if (m.getName().equals("onFailure")) answer = args[1];
            return null;
        }));
    }

    /** Runs the main looper until an answer comes; takes it out. */
    private Object await() {
        // idle runs the main-looper tasks where listeners are called; Thread.yield gives request
        // threads a turn, and 10 s is the limit.
        for (long end = System.currentTimeMillis() + 10_000; answer == null; Thread.yield()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no answer");
        }
        Object a = answer;
        // Clearing the field keeps a later request from reading this answer.
        answer = null;
        return a;
    }

    private Object[] ok() {
        Object a = await();
        // A failure answer ends the test with its error number in the message.
        if (!(a instanceof Object[])) fail("failed: " + a);
        return (Object[]) a;
    }

    private int failure() {
        Object a = await();
        if (!(a instanceof Integer)) fail("succeeded");
        return (Integer) a;
    }

    private static JSONObject http(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Setting doOutput makes HttpURLConnection send a POST; with a null body the request stays
        // a GET.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream is = c.getInputStream(); Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }
}
