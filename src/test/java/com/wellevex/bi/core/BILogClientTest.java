/*
 * Runs a log client against a real HTTP collector on the loopback address, started fresh for each
 * test. The collector queues each request body, prefixed with the status it answered. It answers
 * 500 to paths ending in "fail" and holds paths ending in "slow" until a latch opens. Each test
 * calls init with a log directory, the tag-to-URL map and an interval, then writes entries. It
 * then reads the next queued body as a JSON array and polls the tag's folder until the expected
 * files are gone, idling the Robolectric main looper between polls.
 */
package com.wellevex.bi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.wellevex.common.utils.FileUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BILogClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Bodies the collector received, with the status it answered. */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Started per test in setUp and stopped in tearDown, so every test has its own port and queue.
     */
    private HttpServer server;
    private String base;
    private File dir;
    /**
     * Passed to init; one test changes it after init and expects the new URL to be used.
     */
    private final Map<String, String> urls = new HashMap<>();
    private final BILogClient client = new BILogClient();
    /** The collector's "slow" path answers once this is counted down. */
    private final CountDownLatch slowReply = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bi/", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            // Status is chosen by path suffix: ".../bi/fail" gets 500 and every other path gets
            // 200.
            int status = exchange.getRequestURI().getPath().endsWith("fail") ? 500 : 200;
            if (exchange.getRequestURI().getPath().endsWith("slow")) {
                try {
                    // Bounded to 5 seconds, so a test that never opens the latch cannot hold the
                    // server thread indefinitely.
                    slowReply.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Queued before the response is sent, so a test can see the body before the client has
            // its answer.
            received.add(status + " " + body);
            byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/bi/";
        dir = tmp.newFolder("OmniBILog");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void scheduledUploadJoinsAllLogFilesIntoOneArrayAndDeletesThem() throws Exception {
        // A batch left from an earlier failed upload sits beside the file being written.
        FileUtils.writeFile("{\"n\":0},", new File(dir, "sdk/1000.log").getPath());
        urls.put("sdk", base + "sdk.demo");
        client.init(dir.getPath(), urls, 1, TimeUnit.SECONDS);
        client.watchAppLifecycleState(RuntimeEnvironment.getApplication());
        client.writeLog("sdk", "{\"n\":1}");
        client.writeLog("sdk", "{\"n\":2}");
        // With no write limit set, both entries stay in the file being written beside the older
        // batch; the name's number follows the entry count (1 after one write, 2 after two).
        assertEquals(Arrays.asList("1000.log", "bi_write_log_2.w"), names());

        client.startScheduled();
        // Starting an activity after the application is being watched is what the test expects to
        // lead to an upload on the 1-second schedule.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();

        // The old batch (0) and both new entries arrive in one array; numbers are sorted, so file
        // order does not matter.
        assertEquals(Arrays.asList(0, 1, 2), numbers(next("200")));
        waitFor(() -> names().isEmpty());

        game.pause().stop();
    }

    @Test
    public void uploadsWhenTheCountReachesTheLimitOrTheWriteIsForced() throws Exception {
        urls.put("game", base + "game.action");
        // A one-hour interval keeps scheduled uploads out of this test, so only the count limit
        // and forced writes send data.
        client.init(dir.getPath(), urls, 1, TimeUnit.HOURS);
        // With a limit of 2, the first write stays on disk and the second write sends both
        // entries.
        client.setLogWriteLimit(2);

        client.writeLog("game", "{\"n\":1}");
        assertEquals(Collections.singletonList("bi_write_log_1.w"), names("game"));
        client.writeLog("game", "{\"n\":2}");
        assertEquals(Arrays.asList(1, 2), numbers(next("200")));
        waitFor(() -> names("game").isEmpty());

        // The third argument forces an upload of the one pending entry, even though the limit is
        // not reached.
        client.writeLog("game", "{\"n\":3}", true);
        assertEquals(Collections.singletonList(3), numbers(next("200")));
        waitFor(() -> names("game").isEmpty());
    }

    @Test
    public void failedUploadKeepsTheFilesForTheNextUpload() throws Exception {
        urls.put("sdk", base + "fail");
        client.init(dir.getPath(), urls, 1, TimeUnit.HOURS);

        client.writeLog("sdk", "{\"n\":1}", true);
        assertEquals(Collections.singletonList(1), numbers(next("500")));
        // Gives the failed attempt time to finish; the written file is then left as a single
        // ".log" file rather than deleted.
        idleFor(300);
        assertEquals(1, names().size());
        assertTrue(names().get(0).endsWith(".log"));

        // The client reads the caller's map, so a corrected URL applies to the next upload.
        urls.put("sdk", base + "sdk.demo");
        client.writeLog("sdk", "{\"n\":2}", true);
        // The kept batch (1) goes out together with the new entry (2) once the URL answers 200.
        assertEquals(Arrays.asList(1, 2), numbers(next("200")));
        waitFor(() -> names().isEmpty());
    }

    @Test
    public void aLogFileThatDoesNotParseIsDroppedAndTheOthersStillUpload() throws Exception {
        // A cut-off write left an entry that is not JSON.
        FileUtils.writeFile("{\"n\":0},{\"n\":", new File(dir, "sdk/1000.log").getPath());
        FileUtils.writeFile("{\"n\":1},", new File(dir, "sdk/1001.log").getPath());
        urls.put("sdk", base + "sdk.demo");
        client.init(dir.getPath(), urls, 1, TimeUnit.HOURS);

        client.writeLog("sdk", "{\"n\":2}", true);
        // Entry 0 is missing, although it was whole: the broken file is dropped entirely, not
        // entry by entry, and the folder still ends up empty.
        assertEquals(Arrays.asList(1, 2), numbers(next("200")));
        waitFor(() -> names().isEmpty());
    }

    @Test
    public void filesStillUploadingAreNotSentAgainByTheNextTrigger() throws Exception {
        urls.put("sdk", base + "slow");
        client.init(dir.getPath(), urls, 1, TimeUnit.HOURS);

        client.writeLog("sdk", "{\"n\":1}", true);
        // Gives the first upload time to reach the held collector before the second forced write
        // reads the folder.
        idleFor(300);
        // The first upload has not answered yet, so its file is still on disk when this reads it.
        client.writeLog("sdk", "{\"n\":2}", true);
        slowReply.countDown();
        // After release, the first body carries only entry 1; one file, holding entry 2, stays
        // until the next forced write sends it with entry 3.
        assertEquals(Collections.singletonList(1), numbers(next("200")));
        waitFor(() -> names().size() == 1);

        client.writeLog("sdk", "{\"n\":3}", true);
        assertEquals(Arrays.asList(2, 3), numbers(next("200")));
        waitFor(() -> names().isEmpty());
    }

    private List<String> names() {
        return names("sdk");
    }

    private List<String> names(String tag) {
        String[] list = new File(dir, tag).list();
        // File.list returns null when the tag folder does not exist, so "empty" covers both a
        // missing folder and a folder with no files.
        List<String> names = list == null ? new ArrayList<>() : Arrays.asList(list);
        Collections.sort(names);
        return names;
    }

    /** The next body the collector got, checked against the status it answered. */
    private JSONArray next(String status) throws Exception {
        String got = null;
        // Up to 250 polls of 20 ms (about 5 s), idling the main looper each round so any work
        // posted there can run.
        for (int i = 0; i < 250 && got == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            got = received.poll(20, TimeUnit.MILLISECONDS);
        }
        assertTrue("no upload arrived", got != null);
        assertTrue(got, got.startsWith(status + " "));
        // Strips the status and its following space, e.g. "200 [..]" keeps "[..]".
        return new JSONArray(got.substring(status.length() + 1));
    }

    private static List<Integer> numbers(JSONArray array) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            numbers.add(array.getJSONObject(i).getInt("n"));
        }
        Collections.sort(numbers);
        return numbers;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of at least 20 ms; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idleFor(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idleFor(long ms) throws InterruptedException {
        // Sleeps first so background threads make progress, then runs whatever they posted to the
        // main looper.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
