package com.wellevex.example;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;
import com.netease.leihuo.tracker.AdTracker;
import com.netease.leihuo.tracker.InitializeListener;
import com.netease.leihuo.tracker.TrackerCallback;
import com.wellevex.ad.WellevexAdSdk;
import com.wellevex.ad.listener.WellevexAdListener;
import com.wellevex.ad.listener.WellevexRewardedAdLoadListener;
import com.wellevex.ad.listener.WellevexRewardedAdShowListener;
import com.wellevex.ad.sdk.AdPosition;
import com.wellevex.platform.LoginCallback;
import com.wellevex.platform.WellevexLoginManager;
import com.wellevex.platform.bean.WellevexUser;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main activity of an example game: it calls the SDK the way a game does and prints each
 * result. ExampleGameRun starts it under Robolectric and plays the player's part.
 */
public class ExampleGameActivity extends Activity {

    static final String TRACKER_APP_ID = "example-tracker-app";
    static final String REWARD_PLACEMENT = "example_reward";
    static final String BANNER_UNIT = "example/banner";
    static final String INTERSTITIAL_UNIT = "example/interstitial";
    static final String REWARDED_UNIT = "example/rewarded";

    /** Every result the SDK gave, in order. */
    final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    void print(String result) {
        results.add(result);
        System.out.println("[example game] " + result);
    }

    // --- ad tracker ---

    void startTracker() {
        AdTracker.init(this, TRACKER_APP_ID, "google_play", new InitializeListener() {
            @Override
            public void onSuccess() {
                print("AdTracker.init: success");
            }

            @Override
            public void onFailed(int code, String msg) {
                print("AdTracker.init: failed " + code + " " + msg);
            }
        });
    }

    void trackPlayerLogin(String server, String account, String userId) {
        AdTracker.login(server, account, userId);
        print("AdTracker.login: reported for " + account);
    }

    void uploadEvents() {
        AdTracker.upload();
    }

    void preloadAd() {
        AdTracker.preload(this, REWARD_PLACEMENT, false, code -> print("AdTracker.preload: callback " + code));
    }

    void showAd() {
        AdTracker.showFullAdView(this, REWARD_PLACEMENT, new TrackerCallback() {
            @Override public void loadFailed(String msg) { print("AdTracker ad: load failed " + msg); }
            @Override public void onRequestSuccess() { print("AdTracker ad: request success"); }
            @Override public void onShowSuccess() { print("AdTracker ad: shown"); }
            @Override public void onAdClicked() { print("AdTracker ad: clicked"); }
            @Override public void onCompleted() { print("AdTracker ad: completed"); }
            @Override public void onClosed() { print("AdTracker ad: closed"); }
        });
    }

    // --- ads ---

    void startAds() {
        WellevexAdSdk ads = WellevexAdSdk.getInstance();
        Object listener = Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{WellevexAdListener.class,
                WellevexRewardedAdLoadListener.class, WellevexRewardedAdShowListener.class}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            print("WellevexAdSdk: " + method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        });
        ads.setBannerAdListener((WellevexAdListener) listener);
        ads.setInterstitialAdListener((WellevexAdListener) listener);
        ads.setRewardedAdLoadListener((WellevexRewardedAdLoadListener) listener);
        ads.setRewardedAdShowListener((WellevexRewardedAdShowListener) listener);
        ads.init(this, () -> print("WellevexAdSdk.init: completed"));
    }

    void loadAds() {
        WellevexAdSdk ads = WellevexAdSdk.getInstance();
        ads.showBannerAd(this, BANNER_UNIT, AdSize.BANNER, AdPosition.Bottom);
        ads.loadInterstitialAd(this, Collections.singletonList(INTERSTITIAL_UNIT));
        ads.loadRewardedAd(this, Collections.singletonList(REWARDED_UNIT));
    }

    void showInterstitial() {
        print("WellevexAdSdk loaded interstitials: " + WellevexAdSdk.getInstance().getLoadedInterstitialAdList());
        WellevexAdSdk.getInstance().showInterstitialAd(this, INTERSTITIAL_UNIT);
    }

    void showRewarded() {
        print("WellevexAdSdk loaded rewarded ads: " + WellevexAdSdk.getInstance().getLoadedRewardedAdList());
        WellevexAdSdk.getInstance().showRewardedAd(this, REWARDED_UNIT);
    }

    // --- account platform ---

    void studioLogin() {
        WellevexLoginManager.getInstance().init(this);
        WellevexLoginManager.getInstance().login(new LoginCallback() {
            @Override
            public void onSuccess(WellevexUser user) {
                print("WellevexLoginManager.login: success, user " + user.getJvUserId() + " " + user.getJvUserName());
            }

            @Override
            public void onFailure(String msg) {
                print("WellevexLoginManager.login: failed " + msg);
            }
        });
    }
}
