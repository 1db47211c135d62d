/*
 * Robolectric tests drive the tracker's static entry points against the test server from
 * TrackerTestBase, then check what was stored locally and what bodies the server received. Most
 * tests call initTracker, queue events, and call uploadNormal with the expected event count before
 * reading server.trackerBodies or events(id). Asynchronous work is observed through await with a
 * condition, so each assertion runs only once the workers have produced that state. The last tests
 * exercise the image loader, JsonUtil and AdService.parseAd directly.
 */
package com.netease.leihuo.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.netease.leihuo.tracker.ad.AdPreloader;
import com.netease.leihuo.tracker.ad.AdService;
import com.netease.leihuo.tracker.ad.AdToolbarController;
import com.netease.leihuo.tracker.constants.CurrencyUnit;
import com.netease.leihuo.tracker.constants.PayType;
import com.netease.leihuo.tracker.database.DatabaseManager;
import com.netease.leihuo.tracker.database.EventDao;
import com.netease.leihuo.tracker.database.TrackerSettings;
import com.netease.leihuo.tracker.image.ImageLoadTask;
import com.netease.leihuo.tracker.image.PreloadTask;
import com.netease.leihuo.tracker.json.JsonUtil;
import com.netease.leihuo.tracker.net.HttpResponse;
import com.netease.leihuo.tracker.util.Md5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AdTrackerTest extends TrackerTestBase {

    @Test
    public void initChecksTheAppIdAndOnlyAValidOneTurnsReportsOn() {
        // A one-element array lets the anonymous listener pass a result to the test thread; 0
        // means no failure has arrived yet.
        final int[] failed = {0};
        AdTracker.init(app, "not-registered", "google_play", new InitializeListener() {
            @Override public void onSuccess() { fail("an unknown app id passed"); }
            @Override public void onFailed(int code, String msg) { failed[0] = code; }
        });
        await("refusal", () -> failed[0] != 0);
        // An unknown app id is refused with code 400, and the register call that follows must be
        // dropped rather than queued, as the later events("2") check confirms.
        assertEquals(400, failed[0]);
        AdTracker.register("s1", "alice", "u1");
        // After the refused init and the dropped register, getLastInterval still reads 0.
        assertEquals(0, AdTracker.getLastInterval());

        final boolean[] ok = {false};
        // The valid init takes the server name first; login is recorded only after its onSuccess.
        AdTracker.init("s1", app, APP, "google_play", new InitializeListener() {
            @Override public void onSuccess() { ok[0] = true; }
            @Override public void onFailed(int code, String msg) { fail(msg); }
        });
        await("init", () -> ok[0]);
        AdTracker.login("s1", "alice", "u1");
        uploadNormal(1);
        assertTrue("the report made while off was dropped", events("2").isEmpty());
        assertEquals(1, events("3").size());
        // The newest normal body must carry the app id and channel passed to init.
        Map<String, Object> body = server.trackerBodies("normal").get(server.trackerBodies("normal").size() - 1);
        assertEquals(APP, body.get("app_id"));
        assertEquals("google_play", body.get("channel_id"));
    }

    @Test
    public void accountEventsAreStoredThenUploadedInOneBatch() throws Exception {
        initTracker();
        AdTracker.register("s1", "alice", "u1");
        AdTracker.login("s1", "alice", "u1");
        AdTracker.createRole("s1", "alice", "u1", "Knight");
        AdTracker.update();
        // The short pause gives logout a nonzero online_time, which the final assertion needs.
        Thread.sleep(5);
        AdTracker.logout("s1", "alice", "u1", 12);
        uploadNormal(5);
        List<Map<String, Object>> all = server.trackerEvents();
        assertEquals(5, all.size());
        // Upload order follows call order, and each event name has a fixed id: Register 2, Login
        // 3, CreateRole 5, Update 6, Logout 7.
        String[] ids = {"2", "3", "5", "6", "7"};
        String[] names = {"Register", "Login", "CreateRole", "Update", "Logout"};
        for (int i = 0; i < 5; i++) {
            assertEquals(ids[i], all.get(i).get("eventId"));
            assertEquals(names[i], all.get(i).get("eventName"));
        }
        Map<String, Object> role = data(all.get(2));
        assertEquals("s1", role.get("server"));
        // Account, user id and role name are sent hashed with Md5Util.md5, while the server name
        // stays plain.
        assertEquals(Md5Util.md5("alice"), role.get("account"));
        assertEquals(Md5Util.md5("u1"), role.get("user_id"));
        assertEquals(Md5Util.md5("Knight"), role.get("role_name"));
        Map<String, Object> logout = data(all.get(4));
        assertNumber(12, logout.get("lv"));
        assertTrue(((Number) logout.get("online_time")).longValue() > 0);
    }

    @Test
    public void aRefusedBatchStaysStoredUntilTheServerAcceptsIt() {
        initTracker();
        // With the server expecting another app id, the batch is refused, so the event must stay
        // in the type 0 table until the ids match again.
        server.set("tracker.apps", "another-app");
        AdTracker.register("s1", "bob", "u2");
        await("stored", () -> EventDao.queryByType(0).size() == 1);
        AdTracker.upload();
        await("refused upload", () -> !server.trackerBodies("normal").isEmpty());
        assertEquals(1, EventDao.queryByType(0).size());
        server.set("tracker.apps", APP);
        uploadNormal(1);
        assertEquals(1, events("2").size());
    }

    @Test
    public void paymentsOfBothFormsReachTheCollector() {
        initTracker();
        // The enum form sends WeChatPay as pay_type 2 and USD by name; the second call passes
        // currency and pay type as raw values.
        AdTracker.pay("o1", "gem_pack", "u1", "s1", 4.99, CurrencyUnit.USD, PayType.WeChatPay);
        AdTracker.pay("o2", "gold", "u1", "s1", 2, "EUR", 0);
        uploadNormal(2);
        List<Map<String, Object>> pays = events("4");
        assertEquals(2, pays.size());
        Map<String, Object> first = data(pays.get(0));
        assertEquals("o1", first.get("order_id"));
        assertEquals("USD", first.get("currency"));
        assertNumber(2, first.get("pay_type"));
        assertEquals(4.99, ((Number) first.get("amount")).doubleValue(), 0.001);
        assertEquals("EUR", data(pays.get(1)).get("currency"));
        try {
            // The cast selects the enum overload, which must reject a null unit with
            // IllegalArgumentException.
            AdTracker.pay("o3", "gold", "u1", "s1", 1, (CurrencyUnit) null, PayType.Other);
            fail("a null currency unit was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theUploadIntervalHasAFiveSecondFloor() {
        initTracker();
        // Intervals are set in seconds and kept in milliseconds with a 5 second floor: the default
        // is 30000, 1 becomes 5000 rather than 1000, and 12 becomes 12000.
        assertEquals(30000, TrackerSettings.getUploadInterval());
        AdTracker.setUploadInterval(1);
        assertEquals(5000, TrackerSettings.getUploadInterval());
        AdTracker.setUploadInterval(12);
        assertEquals(12000, TrackerSettings.getUploadInterval());
    }

    @Test
    public void theLastIntervalCountsSecondsSinceTheLastUpload() {
        initTracker();
        AdTracker.update();
        uploadNormal(1);
        // Right after an upload, at most 2 seconds is allowed to cover a slow run.
        assertTrue(AdTracker.getLastInterval() <= 2);
    }

    @Test
    public void privacyFlagsChooseWhatDeviceInfoIsSent() {
        initTracker();
        // By default GDPR is on and the player is not an adult, which must send a reduced
        // device_info.
        assertTrue(AdTracker.isGDPR());
        assertFalse(AdTracker.isAdult());
        AdTracker.update();
        uploadNormal(1);
        AdTracker.setGDPR(false);
        AdTracker.setAdult(true);
        assertFalse(AdTracker.isGDPR());
        assertTrue(AdTracker.isAdult());
        AdTracker.update();
        uploadNormal(1);
        List<Map<String, Object>> bodies = server.trackerBodies("normal");
        // The second-to-last body went out under the default flags and the last under the changed
        // ones; the reduced form blanks device_model but still reports sdk_ver.
        Map<?, ?> lite = (Map<?, ?>) bodies.get(bodies.size() - 2).get("device_info");
        Map<?, ?> full = (Map<?, ?>) bodies.get(bodies.size() - 1).get("device_info");
        assertNumber(0, lite.get("is_adult"));
        assertEquals("", lite.get("device_model"));
        assertEquals("1.1.3", lite.get("sdk_ver"));
        assertNumber(1, full.get("is_adult"));
        assertEquals(Build.MODEL, full.get("device_model"));
    }

    @Test
    public void preloadCachesTheVideoAndItsImagesAndSaysWhenAlreadyLoading() {
        initTracker();
        final Calls first = new Calls();
        final Calls second = new Calls();
        // Two preloads of the same ad start back to back; the second must answer 2 while the first
        // is still loading, and the first then ends with 0.
        AdTracker.preload(app, "example_reward", false, first);
        AdTracker.preload(app, "example_reward", false, second);
        long end = System.currentTimeMillis() + 20000;
        while (second.seen.isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertEquals("[preload:2]", second.seen.toString());
        await("preload", () -> !first.seen.isEmpty());
        assertEquals("[preload:0]", first.seen.toString());
        assertTrue(AdTracker.isLoaded("example_reward"));
        assertNotNull(AdPreloader.getOfflineAd("example_reward"));
        // A finished preload leaves one file directly in tracker and two images under
        // tracker/image.
        assertEquals(1, new File(app.getFilesDir(), "tracker").listFiles(File::isFile).length);
        assertEquals(2, new File(app.getFilesDir(), "tracker/image").list().length);
        uploadNormal(5);
        // The upload must hold two events each of ids 12 and 13, and an id 14 event whose timing
        // fields are not negative.
        assertEquals(2, events("12").size());
        assertEquals(2, events("13").size());
        Map<String, Object> cache = data(events("14").get(0));
        assertTrue(((Number) cache.get("material_use_time")).longValue() >= 0);
        assertTrue(((Number) cache.get("icon_use_time")).longValue() >= 0);

        Calls image = new Calls();
        AdTracker.preload(app, "example_image", false, image);
        await("image preload", () -> !image.seen.isEmpty());
        // An image-type ad answers 1 instead of downloading.
        assertEquals("an image ad is not preloaded", "[preload:1]", image.seen.toString());
    }

    @Test
    public void aPreloadWithoutAutoShowSkipsAnAdAlreadyCached() {
        initTracker();
        Calls calls = new Calls();
        AdTracker.preload(app, "example_reward", false, calls);
        await("preload", () -> !calls.seen.isEmpty());
        // A second PreloadTask for the already cached ad, with the last flag false, answers 1
        // without downloading again.
        new PreloadTask(app, "r2", "example_reward", AdPreloader.getOfflineAd("example_reward"), false, calls)
                .executeOnExecutor(Executors.newSingleThreadExecutor());
        await("second preload", () -> calls.seen.size() == 2);
        assertEquals("[preload:0, preload:1]", calls.seen.toString());
    }

    @Test
    public void deleteCacheRemovesOneOrAllCachedAds() {
        initTracker();
        Calls calls = new Calls();
        AdTracker.preload(app, "example_reward", true, calls);
        await("reward", () -> calls.seen.size() == 1);
        AdTracker.preload(app, "example_interstitial", true, calls);
        await("interstitial", () -> calls.seen.size() == 2);
        assertTrue(AdTracker.isLoaded("example_reward") && AdTracker.isLoaded("example_interstitial"));
        assertFalse(AdTracker.isLoaded("example_image"));
        // deleteCache with an id removes only that ad; the no-argument form removes the rest along
        // with their files.
        AdTracker.deleteCache("example_reward");
        await("one deleted", () -> !AdTracker.isLoaded("example_reward"));
        assertTrue(AdTracker.isLoaded("example_interstitial"));
        AdTracker.deleteCache();
        await("all deleted", () -> !AdTracker.isLoaded("example_interstitial"));
        assertEquals(0, new File(app.getFilesDir(), "tracker").listFiles(File::isFile).length);
    }

    @Test
    public void destroyClosesTheDatabaseAndStopsTheWorkers() {
        initTracker();
        AdTracker.destroy();
        // The database is read through the manager's helper field to confirm destroy closed it.
        assertFalse(DatabaseManager.getInstance().helper.database.isOpen());
        // destroy must let the three named worker threads end; the check passes only once none of
        // them is alive.
        await("workers stopped", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && Arrays.asList("persistent-worker", "upload-worker", "instant-upload-worker")
                        .contains(t.getName())) {
                    return false;
                }
            }
            return true;
        });
        // The EXECUTOR of the ad2 AdTracker class must be shut down as well.
        assertTrue(com.netease.leihuo.tracker.ad2.AdTracker.EXECUTOR.isShutdown());
    }

    @Test
    public void anImageIsFetchedOnce() {
        new ImageLoadTask(app.getFilesDir(), server.baseUrl() + "/tracker/files/icon-once.png").loadBitmap();
        // A single loadBitmap call must cause exactly one GET for the icon.
        assertEquals(1, server.requests().stream().filter("GET /tracker/files/icon-once.png"::equals).count());
    }

    @Test
    public void theAdControlsLoaderThreadsEndWhenIdle() {
        FrameLayout root = new FrameLayout(hostActivity());
        LayoutInflater.from(root.getContext()).inflate(R.layout.layout_ad_tracker, root, true);
        AdToolbarController controls = new AdToolbarController(root, null);
        // The controller's executor loads the icon into gameIcon; the test then waits for its pool
        // size to reach 0, so idle loader threads must exit on their own.
        new ImageLoadTask(controls.gameIcon, server.baseUrl() + "/tracker/files/icon-pool.png").executeOnExecutor(controls.executor);
        await("idle loader threads to end", () -> ((ThreadPoolExecutor) controls.executor).getPoolSize() == 0);
    }

    /** A bean with boxed number fields, as JsonUtil.fromJson fills them. */
    public static class Score {
        Integer wins;
        /**
         * 3000000001 exceeds Integer.MAX_VALUE, so points must be a Long to hold it.
         */
        Long points;
        Double rate;
    }

    @Test
    public void fromJsonFillsBoxedNumberFields() {
        Score s = JsonUtil.fromJson("{\"wins\":3,\"points\":3000000001,\"rate\":0.5}", Score.class);
        assertEquals(Integer.valueOf(3), s.wins);
        assertEquals(Long.valueOf(3000000001L), s.points);
        assertEquals(Double.valueOf(0.5), s.rate);
    }

    @Test
    public void toJsonWritesBooleanShortAndByteValues() {
        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("first", Boolean.TRUE);
        data.put("level", (short) 7);
        data.put("flag", (byte) 1);
        // The LinkedHashMap keeps insertion order, so the whole string can be compared; the short
        // and byte become plain numbers and the Boolean a JSON literal.
        assertEquals("{\"first\":true,\"level\":7,\"flag\":1}", JsonUtil.toJson(data));
    }

    @Test
    public void adResponsesKeepLongIdsAndRejectEmptyOrFailedReplies() throws Exception {
        String json = "{\"data\":{\"ad_id\":3000000001,\"material_type\":1,\"material_url\":\"http://x/v.mp4\"}}";
        // The ad id above the int range must come back intact as a long.
        assertEquals(3000000001L, AdService.parseAd(new HttpResponse(200, json)).getAdId());
        // An empty data object, a reply without data, and a failed request must each throw with
        // the message "no ad data".
        for (HttpResponse bad : new HttpResponse[]{new HttpResponse(200, "{\"data\":{}}"),
                new HttpResponse(200, "{\"code\":200}"), new HttpResponse(new IOException("down"))}) {
            try {
                AdService.parseAd(bad);
                fail("accepted " + bad);
            } catch (Exception expected) {
                assertEquals("no ad data", expected.getMessage());
            }
        }
    }
}
