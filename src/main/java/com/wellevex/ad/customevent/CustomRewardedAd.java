/*
 * Acts as both the mediation adapter and the rewarded ad itself. loadRewardedAd builds a standard
 * RewardedAd from the "parameter" server value and loads it. On success it hands this object to
 * the mediation load callback and keeps the MediationRewardedAdCallback that call returns. showAd
 * then shows the loaded ad with an internal RewardedAdCallback. That callback turns reward, open,
 * close and show-failure events into calls on the kept mediation callback. Each forwarding path
 * checks that callback for null, so events before a successful load are dropped. Numeric load and
 * show error codes are turned into strings for mediation.
 */
package com.wellevex.ad.customevent;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.wellevex.ad.utils.LogUtils;
import com.wellevex.ad.utils.WellevexAdLoadCodeUtils;
import com.wellevex.ad.utils.WellevexAdShowCodeUtils;

import java.util.List;

/**
 * 自定义聚合广告，需要实现 ： MediationRewardedAd  和 Adapter 类
 */
public class CustomRewardedAd extends Adapter implements MediationRewardedAd {

    // 自定义广告
    private RewardedAd mRewardedAd;
    /**
     * Set by initialize, then overwritten by the context from each load configuration. The ad is
     * built with that later context.
     */
    private Context mContext;
    /**
     * Returned by onSuccess when a load completes, and null until then. Show failures and event
     * forwarding depend on it being set.
     */
    private MediationRewardedAdCallback mMediationRewardedAdCallback;

    //自定义分配资源回调
    private RewardedAdCallback mRewardedAdCallback = new RewardedAdCallback() {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem item) {
            LogUtils.d("用户看完了激励视频");
            // The video is marked complete together with the reward, because RewardedAdCallback
            // has no separate completion event.
            if (mMediationRewardedAdCallback != null) {
                mMediationRewardedAdCallback.onUserEarnedReward(item);
                mMediationRewardedAdCallback.onVideoComplete();
            }
        }

        @Override
        public void onRewardedAdOpened() {
            // Opening is the only start signal available, so open, video start and impression are
            // all reported here, in that order.
            if (mMediationRewardedAdCallback != null) {
                mMediationRewardedAdCallback.onAdOpened();
                mMediationRewardedAdCallback.onVideoStart();
                mMediationRewardedAdCallback.reportAdImpression();
            }
        }

        @Override
        public void onRewardedAdClosed() {
            if (mMediationRewardedAdCallback != null) {
                mMediationRewardedAdCallback.onAdClosed();
            }
        }

        @Override
        public void onRewardedAdFailedToShow(int code) {
            if (mMediationRewardedAdCallback != null) {
                // The numeric show error is turned into text by WellevexAdShowCodeUtils, because
                // the mediation failure call here takes a String.
                mMediationRewardedAdCallback.onAdFailedToShow(WellevexAdShowCodeUtils.codeToString(code));
            }
        }
    };

    public CustomRewardedAd() {
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        mContext = context;
        LogUtils.d("CustomRewardedAd initialize");
        // Reports success at once. The context kept here is replaced on each load.
        initializationCompleteCallback.onInitializationSucceeded();//初始化完成
    }

    @Override
    public VersionInfo getVersionInfo() {
        // Both this and getSDKVersionInfo report the fixed version 1.1.1.
        return new VersionInfo(1, 1, 1);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        return new VersionInfo(1, 1, 1);
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, final MediationAdLoadCallback<MediationRewardedAd,
            MediationRewardedAdCallback> mediationAdLoadCallback) {
        LogUtils.d("loadRewardedAd");
        LogUtils.d("mediationRewardedAdConfiguration config = " + mediationRewardedAdConfiguration.getServerParameters().toString());
        mContext = mediationRewardedAdConfiguration.getContext();
        // The value under key "parameter" in the server parameters becomes the ad unit id. If that
        // key is missing, getString returns null, and null is passed as the id.
        mRewardedAd = new RewardedAd(mContext, mediationRewardedAdConfiguration.getServerParameters().getString("parameter"));

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
                super.onRewardedAdLoaded();
                LogUtils.d("onRewardedAdLoaded");
                // onSuccess returns the callback used for every later show event. Storing it is
                // what lets the RewardedAdCallback forward anything.
                mMediationRewardedAdCallback = mediationAdLoadCallback.onSuccess(CustomRewardedAd.this);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                super.onRewardedAdFailedToLoad(errorCode);
                LogUtils.e("onRewardedAdFailedToLoad # " + WellevexAdLoadCodeUtils.codeToString(errorCode));
                // The same converted string is both logged and passed to mediation as the failure
                // reason.
                mediationAdLoadCallback.onFailure(WellevexAdLoadCodeUtils.codeToString(errorCode));
            }
        };

        // Load the ad.
        mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    @Override
    public void showAd(Context context) {
        // A call before a successful load, or while isLoaded is false, takes the else branch.
        if (mRewardedAd != null && mRewardedAd.isLoaded()) {
            // The context is cast to Activity, so showAd must be given an Activity. Any other
            // Context throws ClassCastException here.
            mRewardedAd.show((Activity) context, mRewardedAdCallback);
        } else {
            LogUtils.d("没加载激励视频");
            // If no load has succeeded, this callback is still null, and the failure is only
            // logged.
            if (mMediationRewardedAdCallback != null) {
                mMediationRewardedAdCallback.onAdFailedToShow("RewardAd wasn't loaded yet.");
            }
        }
    }
}
