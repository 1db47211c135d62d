/*
 * Runs the example game end to end in one Robolectric JUnit test. It starts a StubServer, points
 * the SDKs at it through system properties, builds the activity, then plays four phases in order:
 * game SDK, tracker, ad SDK and studio login. Each phase calls an activity method, then acts as
 * the user or the device. It clicks views in shown dialogs, builds the activities the game
 * started, or drives PlaceholderAds. Between steps it calls await, which idles the main looper and
 * polls a condition for up to 20 s, mostly through awaitResult on the game's printed results.
 */
package com.wellevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.PlaceholderAds;
import com.wellevex.nosdk.R;
import com.netease.leihuo.tracker.view.AdActivity;
import com.wellevex.platform.view.activity.WellevexLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the example game under Robolectric (the Android host here) against the stand-in server,
 * and plays the player's and the device's part: it types, taps and closes what the game opens.
 * Run it with: mvn -B -q test -Dtest=ExampleGameRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    /**
     * Set once in run; the play methods and awaitResult read it, which is why they are instance
     * methods.
     */
    private ExampleGameActivity game;

    @Test
    public void run() {
        // The stop call sits in finally, so it runs even when an await throws AssertionError.
        StubServer server = StubServer.start(0);
        try {
            // Done first, so every SDK call, including onAppCreate in the activity's onCreate,
            // happens after the URLs and key are set.
            pointAt(server);
            // what Facebook's init provider does in an app (Robolectric registers providers but doesn't run them)
            com.facebook.FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
            // the player has granted the storage permission the game asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // setup takes the activity through create, start and resume, so onAppCreate has
            // already run when get returns.
            game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            playSdk();
            playTracker(server);
            playAds();
            playStudioLogin(server);
        } finally {
            server.stop();
        }
    }

    /** The settings that point the SDK at the stand-in server, and the tracker's key for this run. */
    private static void pointAt(StubServer server) {
        // Each property is the server's base URL plus one path, for example base + "/account" for
        // the platform; the sdk and bi paths end with a slash.
        String base = server.baseUrl();
        System.setProperty("tracker.api.url", base + "/tracker");
        System.setProperty("tracker.collector.url", base + "/collector");
        System.setProperty("wellevex.platform.url", base + "/account");
        System.setProperty("wellevex.platform.age.url", base + "/platform");
        System.setProperty("wellevex.captcha.url", base + "/captcha");
        System.setProperty("wellevex.sdk.url", base + "/sdk/");
        System.setProperty("wellevex.bi.url", base + "/bi/");
        // The key and IV are each 16 random characters from randomText, new on every run.
        System.setProperty("tracker.aes.key", randomText());
        System.setProperty("tracker.aes.iv", randomText());
        // Every media source reports a 3000 ms duration and no preparation delay; playTracker
        // later advances the looper 3500 ms, past that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private void playSdk() {
        game.startSdk();
        // awaitResult matches only a prefix, so it returns on success or failure alike.
        awaitResult("OmniSdkApiManager.init");
        game.login();
        // the player: picks the adult age bracket, logs in as a guest and agrees to the terms
        dialog(R.id.line_selector_container).<ViewGroup>findViewById(R.id.line_selector_container).getChildAt(2).performClick();
        click(R.id.btn_confirm);
        click(R.id.login_guest_btn);
        click(R.id.btn_agree);
        awaitResult("OmniSdkApiManager.login");
        game.queryProducts();
        awaitResult("OmniSdkApiManager.queryProductInfo");
        game.showPersonalCenter();
        // The dialog is found by its account text; the next wait covers the Google Play link
        // button, which can still be missing when the dialog first shows.
        Dialog center = dialog(R.id.tv_account_content);
        await(() -> center.findViewById(R.id.link_google_play_btn) != null);
        System.out.println("[player sees] personal center: " + text(center, R.id.tv_logged_in_as) + " "
                + text(center, R.id.tv_account_content));
        center.dismiss();
        game.openWeb();
        // the page: its script calls the game, then asks to close
        WebView web = dialog(R.id.webview).findViewById(R.id.webview);
        System.out.println("[player sees] web page: " + shadowOf(web).getLastLoadedUrl());
        // Calling the client's shouldOverrideUrlLoading directly plays the page navigating to each
        // bridge URL; the close URL is expected to lead to the "closed" line awaited next.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "omnisdk-jsbridge://call?reward=gems");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "omnisdk-jsbridge://call?close=1");
        awaitResult("OmniSdkApiManager.openWeb: closed");
    }

    /** The newest showing dialog that holds this view, once it shows. */
    private static Dialog dialog(int id) {
        // The array holds the match because the lambda can only capture effectively final
        // variables.
        Dialog[] found = {null};
        await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // The search goes from the newest shown dialog backwards and stops at the first one
            // still showing that contains the id, so older or dismissed dialogs with the same id
            // are skipped.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                    found[0] = shown.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(int id) {
        dialog(id).findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, such as showing the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        // The id must name a TextView inside this dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void playTracker(StubServer server) {
        game.startTracker();
        awaitResult("AdTracker.init");
        game.trackPlayerLogin("s1", "player@example.com", "10001");
        // the game uploads now and then, until the stored event has gone out
        await(() -> {
            game.uploadEvents();
            // The 300 ms sleep gives the upload time to reach the server before the check; await
            // adds its own 20 ms sleep and looper idle on each round.
            sleep(300);
            return !server.trackerEvents().isEmpty();
        });
        System.out.println("[stand-in server] tracker events received: " + server.trackerEvents());
        game.preloadAd();
        awaitResult("AdTracker.preload");
        game.showAd();
        // the device: the ad screen opens and its video surface is created
        Intent intent = awaitStarted(game);
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        SurfaceView surface = ad.findViewById(com.netease.leihuo.tracker.R.id.sv);
        // Each callback registered on the fake holder is told the surface exists and is 1280 by
        // 720.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
            cb.surfaceChanged(surface.getHolder(), 0, 1280, 720);
        }
        // Moving main-looper time forward 3500 ms passes the 3000 ms media duration set in
        // pointAt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        awaitResult("AdTracker ad: completed");
        ad.findViewById(com.netease.leihuo.tracker.R.id.iv_close).performClick();
        awaitResult("AdTracker ad: closed");
    }

    private void playAds() {
        PlaceholderAds.setReward("coins", 10);
        game.startAds();
        awaitResult("WellevexAdSdk.init");
        game.loadAds();
        // Only the rewarded load is awaited; showInterstitial prints the loaded interstitial list,
        // which shows whether that ad had loaded too.
        awaitResult("WellevexAdSdk: onRewardedAdLoaded");
        game.showInterstitial();
        awaitResult("WellevexAdSdk: onAdOpened");
        PlaceholderAds.closeAd();
        awaitResult("WellevexAdSdk: onAdClosed");
        game.showRewarded();
        awaitResult("WellevexAdSdk: onRewardedAdOpened");
        // the player watches the video to its end and closes it
        PlaceholderAds.closeAd();
        // Results accumulate, so these two waits pass whichever of the two callbacks arrived
        // first.
        awaitResult("WellevexAdSdk: onUserEarnedReward");
        awaitResult("WellevexAdSdk: onRewardedAdClosed");
    }

    private void playStudioLogin(StubServer server) {
        // The account is added on the server before the login form is submitted.
        server.addPlatformUser("player@example.com", "secret1");
        game.studioLogin();
        // The login screen is built from the intent studioLogin started, then filled in and
        // submitted.
        Activity login = Robolectric.buildActivity(WellevexLoginActivity.class, awaitStarted(game)).setup().get();
        ((EditText) login.findViewById(com.wellevex.platform.R.id.et_account)).setText("player@example.com");
        ((EditText) login.findViewById(com.wellevex.platform.R.id.et_password)).setText("secret1");
        login.findViewById(com.wellevex.platform.R.id.btn_login).performClick();
        awaitResult("WellevexLoginManager.login");
    }

    private Intent awaitStarted(Activity from) {
        Intent[] next = {null};
        // getNextStartedActivity consumes the intent, so each launch is returned once; the
        // assignment inside the condition keeps the value last read.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private void awaitResult(String prefix) {
        await(() -> {
            // Iterating a synchronized list needs its lock while callbacks may add lines from
            // other threads. results is never cleared, so a prefix that an earlier line already
            // matches returns at once.
            synchronized (game.results) {
                return game.results.stream().anyMatch(r -> r.startsWith(prefix));
            }
        });
    }

    /** Runs the main looper while the SDK's requests come back from their threads. */
    private static void await(BooleanSupplier done) {
        // Each wait gets 20 s from its own start; the AssertionError ends the run, and run's
        // finally still stops the server.
        long end = System.currentTimeMillis() + 20000;
        // Idling first lets a condition already met by queued main-thread work pass without
        // sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the example game waited too long");
            }
            // Sleeping lets the SDKs' background threads progress; idling then runs what they
            // posted back to the main looper.
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption becomes a run failure instead of being ignored.
            throw new AssertionError(e);
        }
    }

    private static String randomText() {
        // 62 symbols and 16 draws from SecureRandom give about 95 bits per string.
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            text.append(abc.charAt(random.nextInt(abc.length())));
        }
        return text.toString();
    }
}
