/*
 * A single shared entry point that puts three ad managers (banner, interstitial and rewarded)
 * behind one object and connects them to Google Mobile Ads and several mediation libraries. The
 * lazily created singleton builds all three managers in its constructor. Every load and show call
 * is posted to a Handler on the main looper, so calls from any thread reach the managers on the UI
 * thread, in the order they were posted. Listener setters and loaded-state getters skip the
 * handler and act on the caller's thread at once. init starts Mobile Ads, stores the game
 * activity's component, and registers lifecycle callbacks that pass only that activity's resume
 * and pause to IronSource.
 */
package com.wellevex.ad;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.ironsource.mediationsdk.IronSource;
import com.wellevex.ad.listener.WellevexAdListener;
import com.wellevex.ad.listener.WellevexRewardedAdLoadListener;
import com.wellevex.ad.listener.WellevexRewardedAdShowListener;
import com.wellevex.ad.listener.OnInitializationCompleteListener;
import com.wellevex.ad.sdk.AdRequestCreator;
import com.wellevex.ad.sdk.impl.RewardedAdManager;
import com.wellevex.ad.sdk.impl.banner.BannerAdManager;
import com.wellevex.ad.sdk.impl.interstitial.InterstitialAdManager;
import com.wellevex.ad.sdk.manager.IBannerAdManager;
import com.wellevex.ad.sdk.manager.IInterstitialAdManager;
import com.wellevex.ad.sdk.manager.IRewardedAdManager;
import com.wellevex.ad.utils.LogUtils;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.util.Arrays;
import java.util.List;

public class WellevexAdSdk implements IBannerAdManager, IInterstitialAdManager, IRewardedAdManager {

    /**
     * volatile makes sure the fully built instance is visible to other threads that read it
     * without the lock in getInstance.
     */
    private static volatile WellevexAdSdk sInstance;

    private BannerAdManager mBannerAdManager;

    private InterstitialAdManager mInterstitialAdManager;

    private RewardedAdManager mRewardedAdManager;

    /**
     * Set by init and compared against in the lifecycle callbacks. Before init runs, no callbacks
     * exist, so the null value is never compared.
     */
    private ComponentName mGameActivityComponentName;

    /**
     * Bound to the main looper. A call that is already on the UI thread is still queued, not run
     * inline, so it executes after the caller returns.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private WellevexAdSdk() {
        this.mBannerAdManager = new BannerAdManager();
        this.mInterstitialAdManager = new InterstitialAdManager();
        this.mRewardedAdManager = new RewardedAdManager();
    }

    /**
     * Double-checked locking. The first check skips the lock once the instance exists. The second
     * check stops two threads that both saw null from each creating an instance.
     */
    public static WellevexAdSdk getInstance() {
        if (sInstance == null) {
            synchronized (WellevexAdSdk.class) {
                if (sInstance == null) {
                    sInstance = new WellevexAdSdk();
                }
            }
        }
        return sInstance;
    }

    /**
     * 测试环境设置
     *
     * @param testDeviceId
     */
    public void setTestDeviceId(String testDeviceId) {
        // A null or empty id does nothing, so any test configuration set earlier stays in place.
        if (!TextUtils.isEmpty(testDeviceId)) {
            LogUtils.e("添加测试设备id = " + testDeviceId);
            // A fresh builder means the new global RequestConfiguration holds only this one id and
            // replaces the one set before.
            List<String> testDeviceList = Arrays.asList(testDeviceId);
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceList)
                            .build();
            MobileAds.setRequestConfiguration(configuration);
            AdRequestCreator.setTestDeviceId(testDeviceId);
        }
    }

    /**
     * listener.onCompleted runs from the Mobile Ads initialization callback, not during this call,
     * and a null listener would throw there. Each call registers one more set of lifecycle
     * callbacks and overwrites the stored component.
     */
    public void init(final Activity activity, final OnInitializationCompleteListener listener) {
        MobileAds.initialize(
                activity,
                new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        LogUtils.d("init complete = " + initializationStatus.getAdapterStatusMap().toString());
                        listener.onCompleted();
                    }
                });

        mGameActivityComponentName = activity.getComponentName();

        // 注册生命周期回调事件以控制 SDK 行为
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // 当 Activity 恢复时，需要显式调用 onResume API
                if (activity.getComponentName().equals(mGameActivityComponentName)) {
                    // IronSource needs explicit resume and pause calls. Matching on ComponentName
                    // (package plus class) rather than the instance still works after the activity
                    // is recreated, for example on rotation.
                    IronSource.onResume(activity);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // 当 Activity 暂停时，需要显式调用 onPause API
                if (activity.getComponentName().equals(mGameActivityComponentName)) {
                    IronSource.onPause(activity);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * 隐私政策设置
     *
     * @param context
     * @param hasUserConsent
     */
    public void setPrivacyConsent(Context context, boolean hasUserConsent) {
        // 隐私政策；
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
        // gdpr 1.0 联盟设置；
        Vungle.Consent consent = hasUserConsent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT;
        // true maps to OPTED_IN and false to OPTED_OUT. The second argument is passed as the fixed
        // string "1.0". Each call updates all four settings from the same flag.
        VungleConsent.updateConsentStatus(consent, "1.0");
        // IronSource 用户同意设置
        IronSource.setConsent(hasUserConsent);
        // 平台自己的 gdpr 设置
        AdRequestCreator.setConsentGdpr(hasUserConsent);
    }

    /**
     * 年龄设置
     *
     * @param context
     * @param isAgeRestrictedUser
     */
    public void setIsAgeRestrictedUser(Context context, boolean isAgeRestrictedUser) {
        // 用户年龄受限
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestrictedUser, context);
    }

    /**
     * 添加Banner 广告展示监听
     *
     * @param listener
     */
    @Override
    public void setBannerAdListener(WellevexAdListener listener) {
        // Listeners go straight to the managers without the handler, so they take effect at once,
        // even before any load or show that is still queued.
        mBannerAdManager.setBannerAdListener(listener);
    }

    /**
     * @param listener 添加Interstitial 广告展示监听
     */
    @Override
    public void setInterstitialAdListener(@NonNull WellevexAdListener listener) {
        mInterstitialAdManager.setInterstitialAdListener(listener);
    }

    /**
     * 添加RewardedAd 广告加载结果监听
     *
     * @param listener
     */
    @Override
    public void setRewardedAdLoadListener(@NonNull WellevexRewardedAdLoadListener listener) {
        mRewardedAdManager.setRewardedAdLoadListener(listener);
    }

    /**
     * 添加RewardedAd 广告展示监听
     *
     * @param listener
     */
    @Override
    public void setRewardedAdShowListener(@NonNull WellevexRewardedAdShowListener listener) {
        mRewardedAdManager.setRewardedAdShowListener(listener);
    }

    /**
     * 加载多个 Interstitial 广告（优先级从前到后）
     *
     * @param context
     * @param adUnits
     */
    @Override
    public void loadInterstitialAd(@NonNull final Context context, final List<String> adUnits) {
        // 只能运行在主线程
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The task runs after every task posted before it, so a load queued before a show
                // reaches the manager first. The context is used when the task runs, not when it
                // is posted.
                mInterstitialAdManager.loadInterstitialAd(context, adUnits);
            }
        });
    }

    /**
     * 展示 Interstitial 广告, 如果广告还未加载则会显示失败
     *
     * @param activity
     * @param adUnitId
     */
    @Override
    public void showInterstitialAd(@NonNull final Activity activity, final String adUnitId) {
        // 只能运行在主线程
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Whether the ad shows depends on the manager's state when this task runs, so a
                // load that completes between posting and running still counts.
                mInterstitialAdManager.showInterstitialAd(activity, adUnitId);
            }
        });
    }

    /**
     * 获取到所有加载成功的 Interstitial 广告id 列表
     *
     * @return
     */
    @Override
    public List<String> getLoadedInterstitialAdList() {
        // Read on the caller's thread, without the handler. A load that is still queued or in
        // flight does not appear yet.
        return mInterstitialAdManager.getLoadedInterstitialAdList();
    }

    /**
     * 加载多个 RewardedAd 广告（优先级从前到后）
     *
     * @param context
     * @param adUnitIds
     */
    @Override
    public void loadRewardedAd(@NonNull final Context context, final List<String> adUnitIds) {
        // 只能运行在主线程
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRewardedAdManager.loadRewardedAd(context, adUnitIds);
            }
        });
    }

    /**
     * 展示 RewardedAd 广告, 如果广告还未加载则会显示失败
     *
     * @param activity
     * @param adUnitId
     */
    @Override
    public void showRewardedAd(@NonNull final Activity activity, final String adUnitId) {
        // 只能运行在主线程
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRewardedAdManager.showRewardedAd(activity, adUnitId);
            }
        });
    }

    /**
     * 获取到所有加载成功的 RewardedAd 广告id 列表
     *
     * @return
     */
    @Override
    public List<String> getLoadedRewardedAdList() {
        // Same as the interstitial list: a direct read that reflects only loads the rewarded
        // manager has already recorded.
        return mRewardedAdManager.getLoadedRewardedAdList();
    }

    /**
     * 展示指定 Banner 广告在某一个位置上
     *
     * @param activity
     * @param adUnitId
     * @param adSize
     * @param adPosition
     */
    @Override
    public void showBannerAd(final Activity activity, final String adUnitId, final AdSize adSize, final int adPosition) {
        // 只能运行在主线程
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The position value is passed through unchanged. Its meaning belongs to
                // BannerAdManager.
                mBannerAdManager.showBannerAd(activity, adUnitId, adSize, adPosition);
            }
        });
    }

    /**
     * 展示指定 Banner 广告在某一个坐标位置上
     *
     * @param activity
     * @param adUnitId
     * @param adSize
     * @param x
     * @param y
     */
    @Override
    public void showBannerAd(final Activity activity, final String adUnitId, final AdSize adSize, final int x, final int y) {
        // 只能运行在主线程
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Goes to the manager's coordinate overload. x and y are passed through as given.
                mBannerAdManager.showBannerAd(activity, adUnitId, adSize, x, y);
            }
        });
    }


    /**
     * 获取广告加载状态，需要通过 {@link #getLoadedInterstitialAdList} 和 {@link #getLoadedRewardedAdList} 配合使用
     *
     * @param adUnitId
     * @return 不属于插屏或激励广告的 id 返回 2
     */
    @Override
    public int getAdLoadedStatus(String adUnitId) {
        // Interstitial ids are checked first, so an id known to both managers reports the
        // interstitial status. An id known to neither falls back to AD_LOADED_FAILURE.
        if (mInterstitialAdManager.isInterstitialAdUnitId(adUnitId)) {
            return mInterstitialAdManager.getAdLoadedStatus(adUnitId);
        } else if (mRewardedAdManager.isRewardedAdUnitId(adUnitId)) {
            return mRewardedAdManager.getAdLoadedStatus(adUnitId);
        }
        return AD_LOADED_FAILURE;
    }
}
