/*
 * Drives the camera request classes against a NasServer logged in as user 10001, and checks what
 * each request returns through one shared listener. Every request goes through call(), which
 * clears the shared result, sends the request and pumps the main looper until a listener callback
 * fills got. Before that, api() attaches an L by reflection. The tests read day and hour lists,
 * clear recordings, set timers and add a camera. The last test fetches one recording from the
 * indirect folder and converts its audio in place. start() runs before each test and builds the
 * session every request needs, and stop() shuts the server down afterwards.
 */
package com.telvelia.yunpan.model.oneos.api.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.camera.OneOSCameraVideo;
import com.telvelia.yunpan.model.camera.VideoDateBean;
import com.telvelia.yunpan.model.camera.VideoInfo;
import com.telvelia.yunpan.model.oneos.api.OneOSListCameraDateAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSListCameraVideoAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.TimeUtils;
import com.veldevan.mp4.Mp4Converter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import standin.Settings;
import standin.ShadowImiVideoSynthesis;
import standin.cloud.CloudState;
import standin.nas.NasServer;

/**
 * The camera requests against the NAS stand-in (camera CAM3 bound at start, its recordings and an
 * indirect camera folder of its own): recordings by day and hour, clearing, the timer rules,
 * adding with the PIN, and an indirect recording converted for the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowImiVideoSynthesis.class, instrumentedPackages = "com.veldevan.mp4")
public class CameraApiTest {
    /**
     * Device id of the camera that most requests address; the adding test expects it to be listed
     * before the camera it adds.
     */
    private static final String DID = "20000003";
    /**
     * Outcome of the last request: call() sets it to null and whichever listener callback fires
     * fills it, so only one request may be outstanding at a time.
     */
    private final AtomicReference<Object> got = new AtomicReference<>();
    private NasServer nas;
    private LoginSession session;

    @Before
    public void start() throws Exception {
        Settings settings = Settings.load();
        // The overridden uidForAccessToken maps any token to uid 10001, so the access call below
        // with token "t" logs in as the same user the UserInfo is built for.
        nas = new NasServer(settings, "NAS1", new CloudState(settings) {
            @Override
            public synchronized Long uidForAccessToken(String token) {
                return 10001L;
            }
        });
        // The value returned by nas.start(0) becomes the port of every URL the session produces.
        String ip = settings.get("device.NAS1.vip"), port = String.valueOf(nas.start(0));
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/oneapi/user").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            // An access request with an empty session exchanges the token for a session string,
            // which the server answers under data.session.
            os.write("{\"method\":\"access\",\"session\":\"\",\"params\":{\"token\":\"t\"}}".getBytes(StandardCharsets.UTF_8));
        }
        // The \\A delimiter makes Scanner.next() return the whole response body as one token.
        try (InputStream is = c.getInputStream(); Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
            // Only the session string comes from the server; the user and device values are fixed,
            // with the serial read from the same settings the server was built from.
            session = new LoginSession(new UserInfo("10001", "m", "", 1, 10001, 100, 0, 1L, false, true),
                    new DeviceInfo("m", settings.get("device.NAS1.sn"), "NAS", ip, port, "d", 1L), new UserSettings("1"),
                    new JSONObject(s.next()).getJSONObject("data").getString("session"), true, 1L);
        }
    }

    @After
    public void stop() {
        nas.stop();
    }

    @Test
    public void recordingsGroupByDayAndHourAndClearByHourOrId() throws Exception {
        JSONArray days = call(() -> api(new OneOSListVideoDateAPI(session)).list(DID));
        // The second-to-last day is the one examined, so the camera needs recordings on at least
        // two days; the following check requires the first date to sort before the last.
        String day = days.getString(days.length() - 2);
        assertTrue(days.getString(0).compareTo(days.getString(days.length() - 1)) < 0);
        // The hours come back as a JSON array of two-character strings, the same form that hour()
        // cuts from each recording's start time.
        JSONArray hours = call(() -> api(new OneOSLisHourAPI(session)).list(DID, day));
        List<VideoInfo> videos = call(() -> api(new OneOSLisVideoAPI(session)).list(DID, day, ""));
        List<String> hoursOfVideos = new ArrayList<>();
        // Collects the distinct hours of the day's recordings in listing order, and checks that
        // each recording falls on the chosen day.
        for (VideoInfo v : videos) {
            assertEquals(day, TimeUtils.getPostData(v.getStartTime()));
            if (!hoursOfVideos.contains(hour(v))) hoursOfVideos.add(hour(v));
        }
        // JSONArray.toString gives ["08","09"] and List.toString gives [08, 09]; dropping the
        // quotes and spacing the commas makes them comparable, so both order and content must
        // match.
        assertEquals(hoursOfVideos.toString(), hours.toString().replace("\"", "").replace(",", ", "));

        // Clears one whole hour by date and hour list first, then one recording by id; each clear
        // passes null for the form it does not use.
        VideoDateBean cleared = new VideoDateBean();
        cleared.setDate(day);
        cleared.setHours(new ArrayList<>(Collections.singletonList(hours.getString(0))));
        VideoInfo last = videos.get(videos.size() - 1);
        assertEquals("ok", call(() -> api(new OneOSClearVideoAPI(session)).clear(DID, Collections.singletonList(cleared), null)));
        assertEquals("ok", call(() -> api(new OneOSClearVideoAPI(session)).clear(DID, null, Collections.singletonList(last.getId()))));
        // The recordings expected to survive are those neither deleted by id nor started in the
        // cleared hour, kept in listing order.
        List<String> expected = new ArrayList<>(), left = new ArrayList<>();
        for (VideoInfo v : videos) {
            if (v.getId() != last.getId() && !hour(v).equals(hours.getString(0))) expected.add(v.getPath());
        }
        // The explicit type witness lets the generic result of call() be iterated directly.
        for (VideoInfo v : this.<List<VideoInfo>>call(() -> api(new OneOSLisVideoAPI(session)).list(DID, day, ""))) left.add(v.getPath());
        assertEquals(expected, left);
        // Requires the hour clear to remove at least one recording besides the one deleted by id,
        // so a clear that removed nothing fails here.
        assertTrue(left.size() < videos.size() - 1);
    }

    /**
     * The first two characters of the formatted start time give the hour, in the form the hours
     * list uses.
     */
    private static String hour(VideoInfo v) {
        return TimeUtils.getHourTime(v.getStartTime()).substring(0, 2);
    }

    @Test
    public void timerNeedsAnOrderedRangeAndADayAndPausesRecordingOutsideIt() throws Exception {
        // Both calls must be refused with the same code: the first passes its range values in
        // descending order (600 then 540) with the seven-bit mask 127, and the second passes an
        // ascending range with a mask of 0.
        assertEquals("error -40002", call(() -> api(new OneOSUpdateTimingAPI(session)).update(DID, 0, 127, 600, 540, 1)));
        assertEquals("error -40002", call(() -> api(new OneOSUpdateTimingAPI(session)).update(DID, 4, 0, 540, 600, 1)));
        // % binds tighter than <<, so the shift is (DAY_OF_WEEK + 6) % 7: on a Monday (DAY_OF_WEEK
        // 2) that is 1 and the mask is 2, and on a Sunday it is 0 and the mask is 1. Exactly one
        // of seven bits is set, and the test treats that bit as the day after today.
        int tomorrow = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7;
        // A timer over 0 to 1440 on that single day only; the camera info must then report status
        // 2 and echo the mask as its type parameter.
        assertEquals("ok", call(() -> api(new OneOSUpdateTimingAPI(session)).update(DID, 4, tomorrow, 0, 1440, 1)));
        CameraInfo info = this.<List<CameraInfo>>call(() -> api(new OneOSListCameraAPI(session)).info(DID)).get(0);
        assertEquals(2, info.getStatus());
        assertEquals(tomorrow, info.getTypeParam());
        // The second update, with first and last arguments 0 and range -1 to 0, must bring the
        // status to 0, and the switch request with 0 must then bring it to 1.
        assertEquals("ok", call(() -> api(new OneOSUpdateTimingAPI(session)).update(DID, 0, tomorrow, -1, 0, 0)));
        assertEquals(0, this.<List<CameraInfo>>call(() -> api(new OneOSListCameraAPI(session)).info(DID)).get(0).getStatus());
        assertEquals("ok", call(() -> api(new OneOSCameraSwitchAPI(session)).operation(DID, 0)));
        assertEquals(1, this.<List<CameraInfo>>call(() -> api(new OneOSListCameraAPI(session)).info(DID)).get(0).getStatus());
    }

    @Test
    public void addingACameraNeedsItsPin() throws Exception {
        // The PIN 0000 is refused and 1234 accepted; the same add repeated after it succeeds must
        // be refused with a different code.
        assertEquals("error -46001", call(() -> api(new OneOSAddCameraAPI(session)).add("20000001", "0000", "Door", "", "veldevan.camera.v2", 1)));
        assertEquals("ok", call(() -> api(new OneOSAddCameraAPI(session)).add("20000001", "1234", "Door", "", "veldevan.camera.v2", 1)));
        // The bound camera must be listed first and the added one second.
        List<CameraInfo> all = call(() -> api(new OneOSListCameraAPI(session)).list());
        assertEquals("20000003 20000001", all.get(0).getDid() + " " + all.get(1).getDid());
        assertEquals("error -40005", call(() -> api(new OneOSAddCameraAPI(session)).add("20000001", "1234", "Door", "", "veldevan.camera.v2", 1)));
    }

    @Test
    public void indirectRecordingsListByDayAndConvertForThePlayer() throws Exception {
        JSONArray cameras = call(() -> {
            // The fully qualified name picks the parent package's OneOSListCameraAPI over this
            // package's class of the same name; its JSON array answer supplies the indirect folder
            // path.
            com.telvelia.yunpan.model.oneos.api.OneOSListCameraAPI api = new com.telvelia.yunpan.model.oneos.api.OneOSListCameraAPI(session);
            api.setListener(new L());
            api.list();
        });
        String path = cameras.getJSONObject(0).getString("path");
        JSONArray days = call(() -> {
            OneOSListCameraDateAPI api = new OneOSListCameraDateAPI(session);
            api.setListener(new L());
            api.list(path);
        });
        // Today's date in the format of the day list, which must end with it.
        String today = TimeUtils.getPostData(System.currentTimeMillis());
        assertEquals(today, days.getString(days.length() - 1));
        List<OneOSCameraVideo> videos = call(() -> {
            OneOSListCameraVideoAPI api = new OneOSListCameraVideoAPI(session, path);
            // L has no callback for lists of OneOSCameraVideo, so this anonymous listener writes
            // the same shared result.
            api.setListener(new OneOSListCameraVideoAPI.OnVideoListListener() {
                public void onStart(String url) {
                }

                public void onSuccess(String url, String date, ArrayList<OneOSCameraVideo> list) {
                    got.set(list);
                }

                public void onFailure(String url, int errorNo, String msg) {
                    got.set("error " + errorNo);
                }
            });
            api.list(today);
        });
        OneOSCameraVideo first = videos.get(0);
        // The first recording's time string must convert back to today's date.
        assertEquals(today, TimeUtils.getPostData(TimeUtils.getTime(first.getTime())));

        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        // The /sata/ prefix is dropped from the video path before the open URL is built for the
        // session.
        URL url = new URL(OneOSAPIs.genOpenUrl(session, first.getVideoPath().replace("/sata/", "")));
        try (InputStream in = url.openStream()) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // ISO-8859-1 maps each byte to one char, so binary content can be searched for codec
        // names; the clip must carry alaw before the conversion.
        assertTrue(new String(Files.readAllBytes(clip.toPath()), StandardCharsets.ISO_8859_1).contains("alaw"));
        // The conversion rewrites the file at the same path, which is why the file is read again:
        // it must then hold avc1 and mp4a and no alaw.
        assertTrue(Mp4Converter.g711toAccInMP4(clip.getPath()));
        String converted = new String(Files.readAllBytes(clip.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(converted.contains("avc1") && converted.contains("mp4a"));
        assertFalse(converted.contains("alaw"));
    }

    /**
     * Lets a test hand call() a send step that throws checked exceptions.
     */
    private interface Request {
        void send() throws Exception;
    }

    /** What the listener got: the data, "ok", or "error <code>". */
    @SuppressWarnings("unchecked")
    private <T> T call(Request request) throws Exception {
        // Clearing first means a result left over from an earlier request cannot end the wait.
        got.set(null);
        request.send();
        // Waits up to 3000 rounds of 10 ms, about 30 seconds, running main-looper tasks each round
        // so callbacks posted there fire; on timeout the result is null.
        for (int i = 0; i < 3000 && got.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cast is unchecked, so a result of another type, such as an error string where a list
        // was expected, fails only where the caller uses it.
        return (T) got.get();
    }

    private <A> A api(A api) throws Exception {
        // Request classes name their setter either setListener or setOnListener, so both names are
        // tried; every public method with either name gets a fresh L, which implements each
        // listener interface used here.
        for (String setter : new String[]{"setListener", "setOnListener"}) {
            for (java.lang.reflect.Method m : api.getClass().getMethods()) {
                if (m.getName().equals(setter)) m.invoke(api, new L());
            }
        }
        return api;
    }

    /** One listener for the camera requests. */
    private class L implements OneOSListCameraAPI.OnListCameraListener, OneOSListVideoDateAPI.OnListVideoDateListener,
            OneOSLisHourAPI.OnListHourListener, OneOSLisVideoAPI.OnListVideoListener, OneOSClearVideoAPI.OnClearVideoListener,
            OneOSUpdateTimingAPI.OnUpdateTimingListener, OneOSAddCameraAPI.OnAddCameraListener, OneOSCameraSwitchAPI.OnSwitchListener,
            com.telvelia.yunpan.model.oneos.api.OneOSListCameraAPI.OnListCameraListener, OneOSListCameraDateAPI.OnListCameraDateListener {
        /**
         * Start callbacks are ignored; only completion or failure sets the result.
         */
        public void onStart(String url) {
        }

        /**
         * The data-less success that the clear, timer, add and switch requests are checked
         * against.
         */
        public void onSuccess(String url) {
            got.set("ok");
        }

        public void onSuccess(String url, ArrayList<CameraInfo> data) {
            got.set(data);
        }

        /**
         * Array answers without a date, such as the day lists and the parent package's camera
         * list.
         */
        public void onSuccess(String url, JSONArray array) {
            got.set(array);
        }

        /**
         * Array answers that also carry a date.
         */
        public void onSuccess(String url, String date, JSONArray array) {
            got.set(array);
        }

        /**
         * Recording lists; the path argument is not kept.
         */
        public void onSuccess(String url, String path, ArrayList<VideoInfo> data) {
            got.set(data);
        }

        /**
         * Every failure becomes "error <code>", the form the refusal assertions compare.
         */
        public void onFailure(String url, int errorNo, String msg) {
            got.set("error " + errorNo);
        }
    }
}
