/*
 * Drives a game's use of the game SDK, the ad tracker, the ad SDK and the account login, one
 * method per user action, and feeds every callback into print. print appends each result line to
 * results and echoes it to stdout. ExampleGameRun calls these methods one phase at a time and
 * polls results for a line's leading words, so those words are the keys the run waits on. onCreate
 * calls onAppCreate before any other SDK call. The run calls startSdk before login, startTracker
 * before the tracker calls, and startAds before loadAds and the show methods.
 */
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

import android.net.Uri;
import android.os.Bundle;

import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.nosdk.bean.ProductInfo;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.OnOpenWebListener;
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback;
import com.wellevex.nosdk.callback.SdkInitCallback;
import com.wellevex.nosdk.callback.SdkLoginCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The main activity of an example game: it calls the SDK the way a game does and prints each
 * result. ExampleGameRun starts it under Robolectric and plays the player's part.
 */
public class ExampleGameActivity extends Activity {

    /**
     * These ids and unit names go to the SDKs unchanged; ExampleGameRun never reads them and waits
     * only on printed results.
     */
    static final String TRACKER_APP_ID = "example-tracker-app";
    static final String REWARD_PLACEMENT = "example_reward";
    static final String BANNER_UNIT = "example/banner";
    static final String INTERSTITIAL_UNIT = "example/interstitial";
    static final String REWARDED_UNIT = "example/rewarded";

    static final String GAME_KEY = "example-game-key";
    /**
     * openWeb loads this asset page; the run prints the WebView's last loaded URL to show what was
     * opened.
     */
    static final String WEB_PAGE = "file:///android_asset/web/ESRP/agreement_esrp.html";

    /** Every result the SDK gave, in order. */
    final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The line is added before it is printed, so whatever shows on stdout is already in results;
     * results is a synchronized list because callbacks may run off the main thread.
     */
    void print(String result) {
        results.add(result);
        System.out.println("[example game] " + result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, which Android requires for it to apply to this
        // activity.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        // a game calls this from its Application's onCreate
        OmniSdkApiManager.getInstance().onAppCreate(getApplication());
        print("OmniSdkApiManager.onAppCreate: done, SDK " + OmniSdkApiManager.getInstance().getSdkVersion());
    }

    // --- game-facing SDK ---

    void startSdk() {
        // The run waits on the "OmniSdkApiManager.init" prefix, which the failure line matches as
        // well, so a failed init does not stop the run at this point.
        OmniSdkApiManager.getInstance().init(this, GAME_KEY, new SdkInitCallback() {
            @Override
            public void onSuccess() {
                print("OmniSdkApiManager.init: success");
            }

            @Override
            public void onFailure(int code, String msg) {
                print("OmniSdkApiManager.init: failed " + code + " " + msg);
            }
        });
    }

    void login() {
        // login opens dialogs that the run clicks through before this callback fires; as with
        // init, the failure line also matches the awaited prefix.
        OmniSdkApiManager.getInstance().login(new SdkLoginCallback() {
            @Override
            public void onSuccess(User user) {
                print("OmniSdkApiManager.login: success, account " + user.getAccountId() + " channel "
                        + user.getLoginChannel() + " name " + user.getUserName());
            }

            @Override
            public void onFailure(int code, String msg) {
                print("OmniSdkApiManager.login: failed " + code + " " + msg);
            }
        });
    }

    void queryProducts() {
        // Asks for goods ids 101, 102 and 103.
        OmniSdkApiManager.getInstance().queryProductInfo(new int[]{101, 102, 103}, new OnQueryProductInfoCallback() {
            @Override
            public void onSuccess(List<ProductInfo> list) {
                StringBuilder products = new StringBuilder();
                for (ProductInfo p : list) {
                    // Each product is printed as goodsId=productId, then the store price divided
                    // by one million, then the currency; for example a store price of 1990000
                    // prints as 1.99.
                    products.append(' ').append(p.getGoodsID()).append('=').append(p.getProductID()).append(' ')
                            .append(p.getStorePrice() / 1e6).append(' ').append(p.getCurrencyCode()).append(';');
                }
                // An empty list still prints the bare prefix, which is enough to end the run's
                // wait.
                print("OmniSdkApiManager.queryProductInfo:" + products);
            }

            @Override
            public void onFailure(int code, String message) {
                print("OmniSdkApiManager.queryProductInfo: failed " + code + " " + message);
            }
        });
    }

    void showPersonalCenter() {
        // There is no callback here, so the run waits for the personal center dialog's views
        // instead of a printed line.
        OmniSdkApiManager.getInstance().showPersonalCenter();
    }

    void openWeb() {
        // The run acts as the page by loading bridge URLs in the WebView; it waits only on the
        // "closed" line.
        OmniSdkApiManager.getInstance().openWeb(this, WEB_PAGE, false, new OnOpenWebListener() {
            @Override
            public void onJsBridgeCall(Uri uri, Map<String, String> params) {
                print("OmniSdkApiManager.openWeb: the page called " + params);
            }

            @Override
            public void onWebClose() {
                print("OmniSdkApiManager.openWeb: closed");
            }
        });
    }

    // --- ad tracker ---

    void startTracker() {
        // The run waits on the "AdTracker.init" prefix, which a failure also satisfies.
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
        // login takes no callback, so this line is printed as soon as the call returns, not when
        // anything has been sent.
        AdTracker.login(server, account, userId);
        print("AdTracker.login: reported for " + account);
    }

    void uploadEvents() {
        // There is no callback; the run calls this repeatedly until the server has recorded
        // tracker events.
        AdTracker.upload();
    }

    void preloadAd() {
        // Every preload code, including a failure, prints the same prefix, so the run's wait
        // cannot tell a failed preload from a cached one.
        AdTracker.preload(this, REWARD_PLACEMENT, false, code -> print("AdTracker.preload: callback " + code));
    }

    void showAd() {
        // The ad screen is started as a new activity that the run builds itself; it then waits for
        // "completed" and then "closed".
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
        // One dynamic proxy implements all three listener interfaces, so every banner,
        // interstitial and rewarded callback prints its method name and arguments, for example
        // "WellevexAdSdk: onRewardedAdLoaded[...]". The run waits on those method names.
        Object listener = Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{WellevexAdListener.class,
                WellevexRewardedAdLoadListener.class, WellevexRewardedAdShowListener.class}, (proxy, method, args) -> {
            // equals, hashCode and toString go to the activity instead of printing. Returning null
            // from hashCode or equals would throw when the result is unboxed.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            print("WellevexAdSdk: " + method.getName() + (args == null ? "" : Arrays.toString(args)));
            // Every other listener method returns null, which works only for methods returning
            // void or an object type.
            return null;
        });
        ads.setBannerAdListener((WellevexAdListener) listener);
        ads.setInterstitialAdListener((WellevexAdListener) listener);
        ads.setRewardedAdLoadListener((WellevexRewardedAdLoadListener) listener);
        ads.setRewardedAdShowListener((WellevexRewardedAdShowListener) listener);
        // The completion line printed here is what the run waits for before it calls loadAds.
        ads.init(this, () -> print("WellevexAdSdk.init: completed"));
    }

    void loadAds() {
        WellevexAdSdk ads = WellevexAdSdk.getInstance();
        // The banner is shown at once, while the interstitial and rewarded ads are only loaded
        // here; the run waits for onRewardedAdLoaded before calling the show methods.
        ads.showBannerAd(this, BANNER_UNIT, AdSize.BANNER, AdPosition.Bottom);
        ads.loadInterstitialAd(this, Collections.singletonList(INTERSTITIAL_UNIT));
        ads.loadRewardedAd(this, Collections.singletonList(REWARDED_UNIT));
    }

    void showInterstitial() {
        // The loaded list is printed before the show call, so the output records whether the unit
        // had loaded; the show call does not wait for it.
        print("WellevexAdSdk loaded interstitials: " + WellevexAdSdk.getInstance().getLoadedInterstitialAdList());
        WellevexAdSdk.getInstance().showInterstitialAd(this, INTERSTITIAL_UNIT);
    }

    void showRewarded() {
        print("WellevexAdSdk loaded rewarded ads: " + WellevexAdSdk.getInstance().getLoadedRewardedAdList());
        WellevexAdSdk.getInstance().showRewardedAd(this, REWARDED_UNIT);
    }

    // --- account platform ---

    void studioLogin() {
        // init runs on every call, just before login; login starts WellevexLoginActivity, which
        // the run builds and fills in.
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
