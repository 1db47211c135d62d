/*
 * Gives each tracker test its own local HTTP server and a random 16-character AES key and IV,
 * passed in through system properties, and adds helpers that initialise the tracker, wait for
 * stored or uploaded events, read the events the server received and drive Robolectric's main
 * looper. Setup runs before each test. The server's base URL feeds the tracker and collector URLs,
 * and the ad2 tracker singleton is disabled with its three workers stopped and replaced. Every
 * wait polls a condition for up to 20 seconds and idles the main looper between 20 ms sleeps, so
 * posted callbacks run while a test waits.
 */
package com.netease.leihuo.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.netease.leihuo.tracker.database.EventDao;
import com.netease.leihuo.tracker.worker.InstantUploadWorker;
import com.netease.leihuo.tracker.worker.PersistentWorker;
import com.netease.leihuo.tracker.worker.UploadWorker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared setup: a stand-in server per test, a random AES key and IV, a tracker that is off until init. */
public abstract class TrackerTestBase {
    protected static final String APP = "example-tracker-app";
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() {
        // The server is started with 0 and always reached through baseUrl(), so no test writes a
        // port into a URL; each test gets its own server, which stopServer stops.
        server = StubServer.start(0);
        System.setProperty("tracker.api.url", server.baseUrl() + "/tracker");
        System.setProperty("tracker.collector.url", server.baseUrl() + "/collector");
        // Key and IV are fresh for each test and are set here, before any test can call
        // initTracker.
        System.setProperty("tracker.aes.key", randomText());
        System.setProperty("tracker.aes.iv", randomText());
        app = RuntimeEnvironment.getApplication();
        // the tracker is a process-wide singleton: turn it off and give it fresh workers, so that
        // events still queued by an earlier test do not land in this test's database
        com.netease.leihuo.tracker.ad2.AdTracker t = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();
        t.enabled = false;
        t.reporter.stopThread();
        t.uploader.stopThread();
        t.instantUploader.stopThread();
        // reporter and eventReporter get the same PersistentWorker instance, so both fields refer
        // to one worker.
        t.reporter = t.eventReporter = new PersistentWorker();
        t.uploader = new UploadWorker();
        t.instantUploader = new InstantUploadWorker();
        // The media info provider is static, and tests such as the interstitial one change it, so
        // each test starts again at 3000 ms.
        mediaDuration(3000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds 16 characters, each drawn by SecureRandom from the 62 letters and digits in abc.
     */
    private static String randomText() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            b.append(abc.charAt(r.nextInt(abc.length())));
        }
        return b.toString();
    }

    /** The device's decoder: every video lasts ms and prepares at once. */
    protected static void mediaDuration(final int ms) {
        // The provider ignores the data source, so a cached file and a URL both report ms as their
        // duration; the second MediaInfo argument is the preparation delay, here 0.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /**
     * Polls done until it returns true and fails the test with what in the message once 20000 ms
     * of wall-clock time pass. Each round idles the main looper so posted work and callbacks run,
     * then sleeps 20 ms so background threads can progress. An interrupt is rethrown unchecked.
     */
    protected static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void initTracker() {
        // A one-element array lets the anonymous listener set a flag that the await lambda below
        // can read.
        final boolean[] ok = {false};
        AdTracker.init(app, APP, "google_play", new InitializeListener() {
            @Override
            public void onSuccess() {
                ok[0] = true;
            }

            @Override
            public void onFailed(int code, String msg) {
                fail("init failed " + code + " " + msg);
            }
        });
        await("init", () -> ok[0]);
    }

    /** Waits until n normal events are stored, forces an upload and waits until the table is empty. */
    protected void uploadNormal(int n) {
        // Type 0 holds the normal events; the >= check also passes when more than n are stored.
        await(n + " stored events", () -> EventDao.queryByType(0).size() >= n);
        AdTracker.upload();
        // An empty type-0 table after the forced upload is what marks the upload as finished.
        await("upload", () -> EventDao.queryByType(0).isEmpty());
    }

    /** Events received by the server with this event id. */
    protected List<Map<String, Object>> events(String eventId) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Keeps every matching event in the order trackerEvents returns them, including
        // duplicates, so get(0) is the first one received.
        for (Map<String, Object> e : server.trackerEvents()) {
            if (eventId.equals(e.get("eventId"))) {
                out.add(e);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> data(Map<String, Object> event) {
        // Returns null when eventData is absent and throws ClassCastException when it is not a
        // map.
        return (Map<String, Object>) event.get("eventData");
    }

    protected void awaitEvent(String eventId) {
        await("event " + eventId, () -> !events(eventId).isEmpty());
    }

    /** The intent the activity started, checked against the expected class or action. */
    protected static Intent started(Activity activity, String what) {
        final Intent[] i = {null};
        // The lambda stores each polled intent in i[0]. getNextStartedActivity removes the intent
        // it returns, so the loop stops on the first one started and returns it; what only names
        // the wait in a timeout message.
        await(what, () -> (i[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return i[0];
    }

    protected static Activity hostActivity() {
        // setup() moves the activity through create, start and resume, so it can start other
        // activities and its shadow records them.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Records the callbacks of a shown ad in order. */
    public static class Calls implements TrackerCallback, PreloadCallback {
        public final List<String> seen = new ArrayList<>();

        /**
         * add and has share the instance lock, so a has poll from await sees each recorded
         * callback.
         */
        private synchronized void add(String s) {
            seen.add(s);
        }

        public synchronized boolean has(String s) {
            return seen.contains(s);
        }

        /**
         * Each callback records a fixed tag; loadFailed and callback also append their argument,
         * so callback(0) records "preload:0".
         */
        @Override public void loadFailed(String msg) { add("loadFailed:" + msg); }
        @Override public void onClosed() { add("closed"); }
        @Override public void onAdClicked() { add("clicked"); }
        @Override public void onCompleted() { add("completed"); }
        @Override public void onRequestSuccess() { add("request"); }
        @Override public void onShowSuccess() { add("shown"); }
        @Override public void callback(int code) { add("preload:" + code); }
    }

    protected static void assertNumber(long expected, Object actual) {
        // Going through Number lets an Integer, Long or Double parsed from JSON compare against a
        // long, for example 3000.0 becomes 3000; a null value throws NullPointerException.
        assertEquals(expected, ((Number) actual).longValue());
    }
}
