/*
 * Robolectric tests for the ad SDK singleton and its AdMob custom events. They cover init and
 * IronSource lifecycle tracking, test device ids, privacy consent across AppLovin, Vungle,
 * IronSource and AdMob, banner placement, interstitial and rewarded load, show and reload, load
 * status, and the custom banner, interstitial and rewarded events. Before each test the singleton
 * is cleared through reflection, the shared request settings and the PlaceholderAds reward are
 * reset, and one dynamic proxy that implements every listener interface records each call as a
 * string in events. Tests drive the SDK, idle the main looper so that posted results run, and
 * compare the recorded strings; PlaceholderAds supplies the last request and closes the shown ad.
 */
package com.wellevex.ad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.PlaceholderAds;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.ironsource.mediationsdk.IronSource;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;
import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.bean.WellevexRewardItem;
import com.wellevex.ad.customevent.CustomEventBannerAd;
import com.wellevex.ad.customevent.CustomEventInterstitialAd;
import com.wellevex.ad.customevent.CustomRewardedAd;
import com.wellevex.ad.listener.OnInitializationCompleteListener;
import com.wellevex.ad.listener.WellevexAdListener;
import com.wellevex.ad.listener.WellevexRewardedAdLoadListener;
import com.wellevex.ad.listener.WellevexRewardedAdShowListener;
import com.wellevex.ad.sdk.AdPosition;
import com.wellevex.ad.sdk.AdRequestCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WellevexAdSdkTest {

    /**
     * A second activity type, so the init test can check that lifecycle changes of an activity
     * other than the game's leave IronSource alone.
     */
    public static class OtherActivity extends Activity {
    }

    /**
     * Each listener call in order, as the method name followed by its ':'-joined formatted
     * arguments. JUnit makes a new test instance per method, so each test starts with an empty
     * list, and some tests clear it between phases.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Activity activity;
    private WellevexAdSdk sdk;
    /** One listener of every kind the ads layer reports to; each call is recorded as "method:args". */
    private Object listener;

    @Before
    public void setUp() throws Exception {
        // Sets the private static sInstance to null so getInstance builds a fresh SDK. Without
        // this, listeners and loaded ads from an earlier test would carry over.
        Field instance = WellevexAdSdk.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These settings and the PlaceholderAds reward are static and outlive a test, so they are
        // put back to the same values each time.
        AdRequestCreator.setConsentGdpr(true);
        AdRequestCreator.setTestDeviceId(null);
        PlaceholderAds.setReward(null, 0);
        sdk = WellevexAdSdk.getInstance();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // One object implements all nine interfaces, so the same listener can be cast to whichever
        // one a call needs.
        listener = recorder(WellevexAdListener.class, WellevexRewardedAdLoadListener.class,
                WellevexRewardedAdShowListener.class, OnInitializationCompleteListener.class,
                CustomEventBannerListener.class, CustomEventInterstitialListener.class,
                InitializationCompleteCallback.class, MediationAdLoadCallback.class, MediationRewardedAdCallback.class);
    }

    private Object recorder(Class<?>... types) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) -> {
            // Object methods do not reach the recorder: equals compares the proxy with args[0] by
            // identity, and hashCode returns the identity hash.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
            }
            StringBuilder event = new StringBuilder(method.getName());
            // A method without arguments gets null args, so it is recorded by its name alone, as
            // in "onCompleted".
            for (Object arg : args == null ? new Object[0] : args) {
                event.append(':');
                // AdData becomes its ad unit id, a reward becomes typexamount (coins and 5 give
                // "coinsx5"), a View becomes its simple class name such as "AdView", and any other
                // value keeps only the text before its first " - ".
                if (arg instanceof AdData) {
                    event.append(((AdData) arg).getAdUnitId());
                } else if (arg instanceof WellevexRewardItem) {
                    event.append(((WellevexRewardItem) arg).getType()).append('x').append(((WellevexRewardItem) arg).getAmount());
                } else if (arg instanceof RewardItem) {
                    event.append(((RewardItem) arg).getType()).append('x').append(((RewardItem) arg).getAmount());
                } else if (arg instanceof View) {
                    event.append(arg.getClass().getSimpleName());
                } else {
                    event.append(String.valueOf(arg).split(" - ")[0]);
                }
            }
            events.add(event.toString());
            // Google Mobile Ads answers a mediated load's success with the ad's show callback.
            return method.getName().equals("onSuccess") ? proxy : null;
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String event) {
        // Counts exact matches only, so "onAdLoaded:inter/b" does not count events for other
        // units.
        return Collections.frequency(events, event);
    }

    @Test
    public void initCompletesAndIronSourceFollowsOnlyTheGameActivity() {
        sdk.init(activity, (OnInitializationCompleteListener) listener);
        // Init reports completion through a posted task, so the single onCompleted appears only
        // after idling.
        idle();
        assertEquals(asList("onCompleted"), events);

        // Pausing and resuming the game activity pauses and resumes IronSource, which keeps that
        // activity.
        controller.pause();
        assertSame(activity, IronSource.getActivity());
        assertFalse(IronSource.isResumed());
        controller.resume();
        assertTrue(IronSource.isResumed());

        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
        // Pausing another activity leaves IronSource resumed and still holding the game activity.
        other.pause();
        assertSame(activity, IronSource.getActivity());
        assertTrue(IronSource.isResumed());
    }

    @Test
    public void testDeviceIdReachesMobileAdsAndEveryRequest() {
        sdk.setTestDeviceId("TEST-DEVICE-1");
        // After both calls, the assertion expects only the first id in the MobileAds
        // configuration.
        sdk.setTestDeviceId("");
        assertEquals(asList("TEST-DEVICE-1"), MobileAds.getRequestConfiguration().getTestDeviceIds());

        sdk.setInterstitialAdListener((WellevexAdListener) listener);
        sdk.loadInterstitialAd(activity, asList("test/inter"));
        idle();
        // The same id also reaches the test devices of the next ad request.
        assertEquals(Collections.singleton("TEST-DEVICE-1"), PlaceholderAds.getLastRequest().getTestDevices());
    }

    @Test
    public void privacyConsentReachesEveryNetworkAndRefusalAsksForNonPersonalizedAds() {
        sdk.setInterstitialAdListener((WellevexAdListener) listener);
        // Refusal turns off AppLovin consent, sets Vungle to opted out with message version "1.0"
        // and sets IronSource consent to false.
        sdk.setPrivacyConsent(activity, false);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(Vungle.Consent.OPTED_OUT, VungleConsent.getCurrentVungleConsent());
        assertEquals("1.0", VungleConsent.getCurrentVungleConsentMessageVersion());
        assertFalse(IronSource.getConsent());
        sdk.loadInterstitialAd(activity, asList("npa/refused"));
        idle();
        Bundle extras = PlaceholderAds.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        // With refusal, the AdMob extras carry npa set to "1"; with consent given, the request has
        // no AdMob extras bundle at all.
        assertEquals("1", extras.getString("npa"));

        sdk.setPrivacyConsent(activity, true);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(Vungle.Consent.OPTED_IN, VungleConsent.getCurrentVungleConsent());
        assertTrue(IronSource.getConsent());
        sdk.loadInterstitialAd(activity, asList("npa/given"));
        idle();
        assertNull(PlaceholderAds.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class));

        // The age restriction reaches AppLovin in both directions.
        sdk.setIsAgeRestrictedUser(activity, true);
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
        sdk.setIsAgeRestrictedUser(activity, false);
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannersAreAddedAtEachPositionAndAtDpOffsetsThenLoadAndShow() {
        sdk.setBannerAdListener((WellevexAdListener) listener);
        // Goes from AdPosition.Top to AdPosition.Center, which the gravities below expect to be
        // seven consecutive positions.
        for (int position = AdPosition.Top; position <= AdPosition.Center; position++) {
            sdk.showBannerAd(activity, "banner/" + position, AdSize.BANNER, position);
        }
        // Under xhdpi the density is 2, so the dp offsets 10 and 25 become the 20 and 50 pixel
        // margins checked below.
        sdk.showBannerAd(activity, "banner/xy", AdSize.BANNER, 10, 25);
        idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The expected gravity of each child in the order added: the seven positions, then the
        // offset banner at top-left, placed by margins.
        int[] gravities = {Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT,
                Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER, Gravity.TOP | Gravity.LEFT};
        assertEquals(gravities.length, content.getChildCount());
        for (int i = 0; i < gravities.length; i++) {
            AdView banner = (AdView) content.getChildAt(i);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals(gravities[i], ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        }
        FrameLayout.LayoutParams offsets = (FrameLayout.LayoutParams) content.getChildAt(7).getLayoutParams();
        assertEquals(20, offsets.leftMargin);
        assertEquals(50, offsets.topMargin);
        // One onAdLoaded for each of the eight banners, seven positioned and one offset.
        assertEquals(8, events.size());
        assertTrue(events.contains("onAdLoaded:banner/" + AdPosition.BottomRight));
        assertTrue(events.contains("onAdLoaded:banner/xy"));

        // A second call for a unit shows the banner it has; it neither adds nor loads another.
        sdk.showBannerAd(activity, "banner/xy", AdSize.BANNER, AdPosition.Top);
        idle();
        assertEquals(gravities.length, content.getChildCount());
        assertEquals(8, events.size());
    }

    @Test
    public void interstitialsLoadShowAndReloadAfterCloseAndAMissingIdFails() {
        sdk.setInterstitialAdListener((WellevexAdListener) listener);
        // The empty id fails as an invalid request and is left out of the loaded list; the other
        // two load and are listed in order.
        sdk.loadInterstitialAd(activity, asList("inter/a", "inter/b", ""));
        idle();
        assertEquals(asList("inter/a", "inter/b"), sdk.getLoadedInterstitialAdList());
        assertTrue(events.contains("onAdFailedToLoad::1:ERROR_CODE_INVALID_REQUEST"));

        sdk.showInterstitialAd(activity, "inter/b");
        idle();
        assertTrue(events.containsAll(asList("onAdOpened:inter/b", "onAdImpression:inter/b")));
        // closeAd returns true while an ad is showing and delivers onAdClosed without idling.
        // Closing removes inter/b from the loaded list at once, and a reload then brings it back
        // after a.
        assertTrue(PlaceholderAds.closeAd());
        assertTrue(events.contains("onAdClosed:inter/b"));
        assertEquals(asList("inter/a"), sdk.getLoadedInterstitialAdList());
        idle();
        assertEquals(2, count("onAdLoaded:inter/b"));
        assertEquals(asList("inter/a", "inter/b"), sdk.getLoadedInterstitialAdList());
    }

    @Test
    public void rewardedAdIsEarnedOpenedClosedAndReloadedAndOnlyALoadedAdShows() {
        sdk.setRewardedAdLoadListener((WellevexRewardedAdLoadListener) listener);
        sdk.setRewardedAdShowListener((WellevexRewardedAdShowListener) listener);
        PlaceholderAds.setReward("coins", 5);
        sdk.loadRewardedAd(activity, asList("rewarded/a"));
        // Both shows run before idle. The load of rewarded/a has not finished, so it fails with
        // "not loaded yet", and the id that was never loaded fails with the other message. Both
        // failures come before the posted load result.
        sdk.showRewardedAd(activity, "rewarded/a");
        sdk.showRewardedAd(activity, "rewarded/never-loaded");
        idle();
        assertEquals(asList(
                "onRewardedAdFailedToShow:rewarded/a:2:The rewarded ad wasn't loaded yet.",
                "onRewardedAdFailedToShow:rewarded/never-loaded:2:The rewarded ad wasn't loaded fail, please call load again.",
                "onRewardedAdLoaded:rewarded/a"), events);
        assertEquals(asList("rewarded/a"), sdk.getLoadedRewardedAdList());

        events.clear();
        sdk.showRewardedAd(activity, "rewarded/a");
        idle();
        // Closing empties the loaded list at once, and the reload that follows needs idle to run,
        // so onRewardedAdLoaded is the last event.
        assertTrue(PlaceholderAds.closeAd());
        assertTrue(sdk.getLoadedRewardedAdList().isEmpty());
        idle();
        assertEquals(asList("onRewardedAdOpened:rewarded/a", "onUserEarnedReward:rewarded/a:coinsx5",
                "onRewardedAdClosed:rewarded/a", "onRewardedAdLoaded:rewarded/a"), events);
        assertEquals(asList("rewarded/a"), sdk.getLoadedRewardedAdList());
    }

    @Test
    public void adLoadedStatusIsLoadingThenLoadedAndUnknownForOtherIds() {
        sdk.setInterstitialAdListener((WellevexAdListener) listener);
        sdk.setRewardedAdLoadListener((WellevexRewardedAdLoadListener) listener);
        // Runs the tasks already queued first, so the two runOneTask calls below run only tasks
        // posted by these loads.
        idle();
        sdk.loadInterstitialAd(activity, asList("status/inter"));
        sdk.loadRewardedAd(activity, asList("status/rewarded"));
        // Two single tasks give status 3 for both units, the full idle gives 1, and an id that was
        // never loaded gives 2.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(3, sdk.getAdLoadedStatus("status/inter"));
        assertEquals(3, sdk.getAdLoadedStatus("status/rewarded"));
        idle();
        assertEquals(1, sdk.getAdLoadedStatus("status/inter"));
        assertEquals(1, sdk.getAdLoadedStatus("status/rewarded"));
        assertEquals(2, sdk.getAdLoadedStatus("status/unknown"));
    }

    @Test
    public void customEventsLoadThroughTheirInnerAdMobRequestAndReport() {
        // The banner's onAdLoaded passes the AdView and is recorded as "onAdLoaded:AdView"; the
        // interstitial's onAdLoaded takes no arguments.
        new CustomEventBannerAd().requestBannerAd(activity, (CustomEventBannerListener) listener,
                "custom/banner", AdSize.BANNER, null, new Bundle());
        CustomEventInterstitialAd interstitial = new CustomEventInterstitialAd();
        interstitial.requestInterstitialAd(activity, (CustomEventInterstitialListener) listener,
                "custom/inter", null, null);
        idle();
        // showInterstitial and closeAd report opened and closed without idling.
        interstitial.showInterstitial();
        PlaceholderAds.closeAd();
        assertEquals(asList("onAdLoaded:AdView", "onAdLoaded", "onAdOpened", "onAdClosed"), events);

        events.clear();
        CustomRewardedAd rewarded = new CustomRewardedAd();
        rewarded.initialize(activity, (InitializationCompleteCallback) listener, Collections.emptyList());
        Bundle serverParameters = new Bundle();
        serverParameters.putString("parameter", "custom/rewarded");
        // The rewarded custom event reads its ad unit id from the "parameter" server parameter.
        rewarded.loadRewardedAd(new MediationRewardedAdConfiguration(activity, serverParameters),
                (MediationAdLoadCallback) listener);
        idle();
        PlaceholderAds.setReward("gems", 2);
        rewarded.showAd(activity);
        PlaceholderAds.closeAd();
        // onSuccess is recorded with the rewarded ad's own toString cut at " - ". The recorder
        // returns the proxy as the show callback, so the show events are recorded too; the reward
        // set after load is the one reported at show time.
        assertEquals(asList("onInitializationSucceeded", "onSuccess:" + rewarded.toString(), "onAdOpened",
                "onVideoStart", "reportAdImpression", "onUserEarnedReward:gemsx2", "onVideoComplete", "onAdClosed"), events);
    }

    @Test
    public void customEventsWithoutAnAdUnitIdFailAsInvalidRequests() {
        // A null id, an empty id and a missing "parameter" all fail as invalid requests. Banner
        // and interstitial report code 1, the rewarded one reports onFailure, and showAd after its
        // failed load records nothing.
        new CustomEventBannerAd().requestBannerAd(activity, (CustomEventBannerListener) listener,
                null, AdSize.BANNER, null, null);
        new CustomEventInterstitialAd().requestInterstitialAd(activity, (CustomEventInterstitialListener) listener,
                "", null, null);
        CustomRewardedAd rewarded = new CustomRewardedAd();
        rewarded.loadRewardedAd(new MediationRewardedAdConfiguration(activity, new Bundle()),
                (MediationAdLoadCallback) listener);
        idle();
        rewarded.showAd(activity);
        assertEquals(asList("onAdFailedToLoad:1", "onAdFailedToLoad:1", "onFailure:ERROR_CODE_INVALID_REQUEST"), events);
    }
}
