/*
 * Keeps at most one event-subscription thread for the signed-in session. tryRestartThread reads
 * the session from LoginManage and, unless a live thread already serves the same URL and session,
 * quits the old thread and starts a new EventThread. That thread loops while its session is still
 * the signed-in one. Each pass posts a sub request carrying the last seq and a wait time, then
 * hands each returned event to whatever listener is set at that moment. Refusals other than
 * -40001, and unreadable answers, make it sleep RETRY_MS before the next poll.
 */
package com.telvelia.yunpan.model.oneos;

import android.util.Log;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.HttpRequest;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's event channel: one thread long-polls /oneapi/event/sub (method sub) with the current
 * session and hands each event (file copy progress, firmware upgrade, ...) to the listener, on that
 * thread. It ends when the session is gone, replaced or refused (-40001).
 */
public class EventMsgManager {
    private static final String TAG = "EventMsgManager";
    private static final int WAIT_SECONDS = 20;
    /**
     * Pause after a refusal or an unreadable answer, before polling again.
     */
    private static final long RETRY_MS = 3000;
    private static final EventMsgManager INSTANCE = new EventMsgManager();

    /**
     * Volatile because the event thread reads it while other threads may replace it; when it is
     * null, events are dropped.
     */
    private volatile OnEventMsgListener listener;
    /**
     * Read and written only inside the synchronized tryRestartThread.
     */
    private EventThread thread;

    private EventMsgManager() {
    }

    public static EventMsgManager getInstance() {
        return INSTANCE;
    }

    public void setOnEventMsgListener(OnEventMsgListener listener) {
        this.listener = listener;
    }

    /** Starts the subscription for the signed-in session unless it already runs for it. */
    public synchronized void tryRestartThread() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null || loginSession.getSession() == null) {
            return;
        }
        String url = loginSession.getUrl() + OneOSAPIs.BD_SUB;
        // A live thread for this URL and session that has not been told to quit is kept, so
        // repeated calls never start a second poller.
        if (thread != null && thread.isAlive() && thread.isFor(url, loginSession.getSession())) {
            return;
        }
        // The old thread is only flagged and interrupted; it leaves its loop at its next current()
        // check.
        if (thread != null) {
            thread.quit();
        }
        thread = new EventThread(url, loginSession.getSession());
        thread.start();
    }

    public interface OnEventMsgListener {
        /** {"channel", "user", "action", "content": {..}} or another channel's own fields */
        void onEventMsg(JSONObject msg);
    }

    private class EventThread extends Thread {
        private final String url;
        private final String session;
        private volatile boolean quit = false;

        EventThread(String url, String session) {
            super(TAG);
            // Daemon, so the poller alone does not keep the JVM running.
            setDaemon(true);
            this.url = url;
            this.session = session;
        }

        boolean isFor(String url, String session) {
            return !quit && this.url.equals(url) && this.session.equals(session);
        }

        void quit() {
            quit = true;
            interrupt();
        }

        /**
         * False once quit, once signed out, or once the signed-in session differs from the one
         * this thread started with, e.g. after a new login.
         */
        private boolean current() {
            LoginSession s = LoginManage.getInstance().getLoginSession();
            return !quit && s != null && session.equals(s.getSession());
        }

        @Override
        public void run() {
            HttpRequest<String> request = new HttpRequest<>();
            // Starts at 0 and is replaced by the seq of each accepted answer, so every poll sends
            // the seq the device returned last.
            long seq = 0;
            while (current()) {
                Map<String, Object> params = new HashMap<>();
                params.put("seq", seq);
                params.put("wait", WAIT_SECONDS);
                String answer = String.valueOf(request.postSync(url, new RequestBody("sub", session, params)));
                try {
                    JSONObject root = new JSONObject(answer);
                    // On a refused request, -40001 ends the thread for good; any other code waits
                    // RETRY_MS and polls again with the same seq.
                    if (!root.getBoolean("result")) {
                        int code = root.getJSONObject("error").getInt("code");
                        Log.e(TAG, "Event channel refused: " + code);
                        if (code == -40001) {
                            return;
                        }
                        pause();
                        continue;
                    }
                    JSONObject data = root.getJSONObject("data");
                    seq = data.getLong("seq");
                    JSONArray events = data.getJSONArray("events");
                    // Re-checking current() stops delivery mid-batch once the session changes; the
                    // listener is read once per event because it may be swapped meanwhile.
                    for (int i = 0; i < events.length() && current(); i++) {
                        OnEventMsgListener l = listener;
                        if (l != null) {
                            l.onEventMsg(events.getJSONObject(i));
                        }
                    }
                } catch (JSONException e) {
                    // An answer that is not JSON of the expected shape also waits RETRY_MS, so a
                    // bad reply does not cause back-to-back polls.
                    pause();
                }
            }
        }

        private void pause() {
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                // An interrupt during the wait, as quit() sends, ends the loop at the next
                // current() check.
                quit = true;
            }
        }
    }
}
