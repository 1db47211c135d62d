/*
 * Robolectric tests for the full-screen ad activity and the embeddable ad view. They cover
 * preloaded and live video and image ads, the play, volume, close and download controls, the
 * callbacks, the events reported to the server, and cases of failure, recreation, reuse and audio
 * focus. Tests that go through AdTracker call initTracker, wait for the host to start AdActivity,
 * build it from that intent and give its SurfaceView a surface before checking the player. Other
 * tests hand an Ad directly to the ad2 tracker's showAd or to an embedded AdTrackerView. The
 * player is read from the view's private mediaPlayer field through its shadow, and time advances
 * by idling the main looper.
 */
package com.netease.leihuo.tracker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.netease.leihuo.tracker.AdTracker;
import com.netease.leihuo.tracker.R;
import com.netease.leihuo.tracker.TrackerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest extends TrackerTestBase {

    /** Starts the AdActivity that showFullAdView asked for and gives its SurfaceView a surface. */
    private AdActivity open(Activity host) {
        Intent intent = started(host, "AdActivity");
        // started() does not check what it waits for, so the component class is checked here.
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create through resume first; surface() then fires the holder callbacks, so
        // playback is set up only after the view exists.
        ActivityController<AdActivity> c = Robolectric.buildActivity(AdActivity.class, intent).setup();
        AdActivity activity = c.get();
        surface(activity);
        return activity;
    }

    /** Gives the ad view's SurfaceView a surface, as the window does once the view is shown. */
    private static void surface(Activity activity) {
        SurfaceView sv = activity.findViewById(R.id.sv);
        SurfaceHolder holder = sv.getHolder();
        // Calls surfaceCreated and then surfaceChanged at 1280x720 on every callback registered
        // with the fake holder, then idles the looper so that work they post, such as starting the
        // player, runs.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 1280, 720);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An AdTrackerView that a game put in its own screen, with its surface. */
    private static AdTrackerView embedded(Activity host) {
        AdTrackerView view = new AdTrackerView(host, Robolectric.buildAttributeSet().build());
        // Called directly because the view is built in code and not inflated; the id R.id.view_ad
        // is the one player() looks up.
        view.onFinishInflate();
        view.setId(R.id.view_ad);
        host.setContentView(view);
        surface(host);
        return view;
    }

    /**
     * In the showAd calls, the tests pass type 1 with example_reward and type 2 with
     * example_interstitial.
     */
    private static Ad videoAd(int type, String url) {
        Ad ad = new Ad();
        ad.setAdType(type);
        ad.setMaterialUrl(url);
        return ad;
    }

    private static ShadowMediaPlayer player(Activity activity) throws Exception {
        // Reads the private mediaPlayer field of the activity's view_ad view through reflection.
        // Calling it again after a new showAd returns whatever player the view holds at that
        // moment.
        Field f = AdTrackerView.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return shadowOf((MediaPlayer) f.get(activity.findViewById(R.id.view_ad)));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCachedRewardVideoPlaysPausesMutesCompletesAndOpensTheLandingPage() throws Exception {
        initTracker();
        Calls calls = new Calls();
        AdTracker.preload(app, "example_reward", false, calls);
        // The test treats preload:0 as a finished preload before it shows the ad.
        await("preload", () -> calls.has("preload:0"));
        Activity host = hostActivity();
        AdTracker.showFullAdView(host, "example_reward", calls);
        AdActivity ad = open(host);
        assertTrue(calls.has("request") && calls.has("shown"));
        ShadowMediaPlayer mp = player(ad);
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
        // The first file under files/tracker is taken as the cached video, and the next assert
        // checks that the player opened that file.
        File video = new File(app.getFilesDir(), "tracker").listFiles(File::isFile)[0];
        assertEquals("the cached file plays", DataSource.toDataSource(video.getPath()), mp.getDataSource());
        // cb_play toggles the player between paused and started.
        click(ad, R.id.cb_play);
        assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
        click(ad, R.id.cb_play);
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
        // cb_volume toggles the left volume between 0 and 1.
        click(ad, R.id.cb_volume);
        assertEquals(0f, mp.getLeftVolume(), 0f);
        click(ad, R.id.cb_volume);
        assertEquals(1f, mp.getLeftVolume(), 0f);
        // While a reward video plays, its close button is hidden and back press is ignored.
        assertEquals(View.GONE, ad.findViewById(R.id.iv_close).getVisibility());
        ad.onBackPressed();
        assertFalse("a reward video cannot be left before its end", ad.isFinishing());

        // Idling 3500 ms runs past the 3000 ms duration set in setup, so the shadow player
        // completes and the completed callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(calls.has("completed"));
        click(ad, R.id.btn_download);
        assertTrue(calls.has("clicked"));
        assertEquals(Intent.ACTION_VIEW, started(ad, "landing page").getAction());
        click(ad, R.id.iv_close);
        assertTrue(calls.has("closed") && ad.isFinishing());
        // Events 8, 9 and 10 must all reach the server. 10 carries the placement and the 3000 ms
        // duration in its data, and 9 has a top-level type of 1.
        awaitEvent("8");
        awaitEvent("9");
        awaitEvent("10");
        Map<String, Object> end = data(events("10").get(0));
        assertEquals("example_reward", end.get("placement_id"));
        assertNumber(3000, end.get("ad_video_duration"));
        assertNumber(1, events("9").get(0).get("type"));
    }

    @Test
    public void aLiveInterstitialCountsDownBeforeItCanBeClosedAndReportsTheInterrupt() throws Exception {
        initTracker();
        // At 10000 ms the video outlasts the 5500 ms idled below, so the close button appears
        // before the end and closing cuts playback short.
        mediaDuration(10000);
        Calls calls = new Calls();
        Activity host = hostActivity();
        // This four-argument form is used with nothing preloaded, unlike the three-argument form,
        // which fails without a cache.
        AdTracker.showFullAdView(host, "example_interstitial", false, calls);
        AdActivity ad = open(host);
        assertTrue(calls.has("shown"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player(ad).getState());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.btn_download).getVisibility());
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        // After 5500 ms the countdown has run out while the video is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(View.VISIBLE, ad.findViewById(R.id.iv_close).getVisibility());
        click(ad, R.id.iv_close);
        assertTrue(calls.has("closed") && ad.isFinishing());
        assertFalse(calls.has("completed"));
        awaitEvent("11");
        Map<String, Object> stop = data(events("11").get(0));
        // ad_video_usetime must stay below the full 10000 ms, which shows that the stop event
        // records the time played and not the length.
        assertTrue(((Number) stop.get("ad_video_usetime")).longValue() < 10000);
    }

    @Test
    public void aLiveImageAdOpensItsLandingPageWhenTapped() {
        initTracker();
        Calls calls = new Calls();
        Activity host = hostActivity();
        AdTracker.showFullAdView(host, "example_image", false, calls);
        AdActivity ad = open(host);
        await("image shown", () -> calls.has("shown"));
        // Tapping the image reports a click and starts an intent whose data is the ad's landing
        // URL; back press then closes this ad at once.
        click(ad, R.id.iv);
        assertTrue(calls.has("clicked"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle",
                started(ad, "landing page").getDataString());
        ad.onBackPressed();
        assertTrue(calls.has("closed"));
        awaitEvent("9");
        assertEquals("example_image", data(events("9").get(0)).get("placement_id"));
    }

    @Test
    public void withNothingCachedAPreloadedShowFailsAtOnce() {
        Calls calls = new Calls();
        Activity host = hostActivity();
        AdTracker.showFullAdView(host, "example_reward", calls);
        // The failure is reported synchronously and without initTracker: seen holds exactly this
        // one entry with no await, and no activity was started.
        assertEquals("[loadFailed:no cached ad data]", calls.seen.toString());
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void startedWithoutAnAdTheActivityJustFinishes() {
        // Only create() runs, with no ad in the intent; the activity finishes during onCreate, and
        // destroy releases it.
        ActivityController<AdActivity> c = Robolectric.buildActivity(AdActivity.class).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void aViewDeclaredWithPlacementIdRequestsShowsAndReportsItsAd() {
        initTracker();
        Activity activity = hostActivity();
        // With placement_id given as an attribute, the view requests its own ad once it has been
        // inflated, without a showAd call.
        AdTrackerView view = new AdTrackerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.placement_id, "example_image").build());
        view.onFinishInflate();
        activity.setContentView(view);
        Calls calls = new Calls();
        view.setCallback(calls);
        await("image shown", () -> calls.has("request") && calls.has("shown"));
        assertTrue(((ImageView) activity.findViewById(R.id.iv)).getDrawable() != null);
        // The first detail request body received by the server names the placement, which shows
        // that the view made the request itself.
        assertEquals("example_image", server.trackerBodies("detail").get(0).get("placement_id"));
        click(activity, R.id.iv);
        assertTrue(calls.has("clicked"));
        awaitEvent("9");
        assertEquals("example_image", data(events("9").get(0)).get("placement_id"));
    }

    @Test
    public void aCompletedVideoKeepsItsEndScreenWhenTheActivityIsRecreated() {
        Calls calls = new Calls();
        Activity host = hostActivity();
        // Hands an Ad straight to the ad2 tracker without init or a request, so only playback is
        // tested.
        com.netease.leihuo.tracker.ad2.AdTracker.showAd(host, "example_interstitial",
                videoAd(2, "https://cdn.example/ad.mp4"), calls);
        ActivityController<AdActivity> c = Robolectric.buildActivity(AdActivity.class, started(host, "AdActivity"))
                .setup();
        surface(c.get());
        // 3500 ms completes the 3000 ms video and shows the end screen with its close button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.iv_close).getVisibility());
        // recreate builds a new activity with a new view, so the surface has to be given again
        // before the end screen is checked.
        c.recreate();
        surface(c.get());
        assertEquals("the new view shows the end screen again", View.VISIBLE,
                c.get().findViewById(R.id.iv_close).getVisibility());
        assertFalse(calls.seen.toString(), calls.has("loadFailed:play video ad failed"));
    }

    @Test
    public void aVideoThatCannotBeOpenedReportsLoadFailed() {
        String url = "https://cdn.example/missing.mp4";
        // Registers an IOException for this data source, so the shadow player throws it when the
        // view sets that URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("cannot open"));
        Calls calls = new Calls();
        Activity host = hostActivity();
        com.netease.leihuo.tracker.ad2.AdTracker.showAd(host, "example_reward", videoAd(1, url), calls);
        AdActivity ad = open(host);
        assertTrue(calls.seen.toString(), calls.has("loadFailed:play video ad failed"));
        // After the failure, back press finishes even a reward ad.
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void aNewVideoShownAfterAnotherCompletedStartsAtItsBeginning() throws Exception {
        Activity host = hostActivity();
        AdTrackerView view = embedded(host);
        view.showAd(videoAd(2, "https://cdn.example/first.mp4"));
        // The first video completes after 3500 ms and leaves the player at its end position of
        // 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player(host).getState());
        // The same view is reused. player(host) is read again below because the view may hold a
        // different player by then.
        view.showAd(videoAd(2, "https://cdn.example/second.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer mp = player(host);
        assertEquals(DataSource.toDataSource("https://cdn.example/second.mp4"), mp.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
        // A raw position under 1000 ms shows that the second video did not resume from the first
        // video's end at 3000 ms.
        assertTrue("starts near 0 ms", mp.getCurrentPositionRaw() < 1000);
    }

    @Test
    public void aVideoPausedByABriefLossOfAudioFocusPlaysAgainOnPlay() throws Exception {
        Activity host = hostActivity();
        AdTrackerView view = embedded(host);
        view.showAd(videoAd(1, "https://cdn.example/ad.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer mp = player(host);
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
        AudioManager am = (AudioManager) host.getSystemService(Activity.AUDIO_SERVICE);
        // Takes the focus listener from the last audio focus request the view made and reports a
        // transient loss to it, as the system would.
        shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
        // Play after a transient loss has to start the player again and not leave it paused.
        click(host, R.id.cb_play);
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
    }
}
