/*
 * Loads and shows AdMob rewarded ads keyed by ad unit id, turning SDK callbacks into calls on the
 * Wellevex load and show listeners. A RewardedAd enters mRewardedAdMap as soon as its load starts,
 * and its id joins mLoadedAdUnitIdList only when the load succeeds, so together they give the
 * not-requested, loading or loaded status. Both listeners must be set before loadRewardedAd and
 * showRewardedAd do anything. Closing a shown ad swaps in a fresh RewardedAd for the same id, so
 * each unit starts reloading after use.
 */
package com.wellevex.ad.sdk.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.bean.WellevexRewardItem;
import com.wellevex.ad.listener.WellevexRewardedAdLoadListener;
import com.wellevex.ad.listener.WellevexRewardedAdShowListener;
import com.wellevex.ad.sdk.AdRequestCreator;
import com.wellevex.ad.sdk.IAdLoadedStatus;
import com.wellevex.ad.sdk.manager.IRewardedAdManager;
import com.wellevex.ad.utils.LogUtils;
import com.wellevex.ad.utils.WellevexAdLoadCodeUtils;
import com.wellevex.ad.utils.WellevexAdShowCodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardedAdManager implements IRewardedAdManager {

    /**
     * 测试设备Id
     */
    private String mTestDeviceId;

    /**
     * 已经加载成功的AdUnitid的信息
     */
    private List<String> mLoadedAdUnitIdList = new ArrayList<>();

    /**
     * 激励视频缓存对象
     */
    private Map<String, RewardedAd> mRewardedAdMap = new HashMap<>();

    /**
     * 请求监听器
     */
    private WellevexRewardedAdLoadListener mWellevexRewardedAdLoadListener;

    /**
     * 显示监听器
     */
    private WellevexRewardedAdShowListener mWellevexRewardedAdShowListener;

    public void setTestDeviceId(String testDeviceId) {
        mTestDeviceId = testDeviceId;
    }

    @Override
    public void setRewardedAdLoadListener(@NonNull WellevexRewardedAdLoadListener rewardedAdLoadListener) {
        // The caller's listener is wrapped so this class can update its own state. Success adds
        // the id to the loaded list after forwarding, so inside the caller's onRewardedAdLoaded,
        // getAdLoadedStatus still reports AD_LOADING. Failure drops the map entry before
        // forwarding, so the id reads AD_LOADED_FAILURE and a later loadRewardedAd can request it
        // again.
        this.mWellevexRewardedAdLoadListener = new WellevexRewardedAdLoadListener() {
            @Override
            public void onRewardedAdLoaded(AdData adData) {
                rewardedAdLoadListener.onRewardedAdLoaded(adData);
                mLoadedAdUnitIdList.add(adData.getAdUnitId());
            }

            @Override
            public void onRewardedAdFailedToLoaded(AdData adData, int errorCode, String msg) {
                LogUtils.e("rewardedAd load fail, adData = " + adData.toString() + ", code = " + errorCode + " msg = " + msg);
                mRewardedAdMap.remove(adData.getAdUnitId());
                rewardedAdLoadListener.onRewardedAdFailedToLoaded(adData, errorCode, msg);
            }
        };
    }

    @Override
    public void setRewardedAdShowListener(@NonNull WellevexRewardedAdShowListener rewardedAdShowListener) {
        this.mWellevexRewardedAdShowListener = rewardedAdShowListener;
    }

    @Override
    public void loadRewardedAd(@NonNull Context context, List<String> adUnitIds) {
        if (mWellevexRewardedAdLoadListener == null) {
            LogUtils.e("加载广告前，请先设置设置激励视频广告监听接口");
            return;
        }
        if (adUnitIds == null || adUnitIds.isEmpty()) {
            LogUtils.e("loadRewardedAd fail, adUnitIds is empty.");
            return;
        }
        // Ids already in the map are skipped whether loading or loaded, so calling this twice with
        // the same list starts each load once; null and empty ids are skipped too.
        for (String adUnitId : adUnitIds) {
            if (mRewardedAdMap.containsKey(adUnitId)) {
                LogUtils.e("loadRewardedAd ignore adUnit = " + adUnitId + ", because this adUnitId is loading or had loaded..");
                continue;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                continue;
            }
            RewardedAd rewardedAd = createRewardedAd(context, adUnitId);
            // The entry is stored right after the load starts, which is what makes
            // getAdLoadedStatus return AD_LOADING until a callback arrives.
            mRewardedAdMap.put(adUnitId, rewardedAd);
        }

    }

    /**
     * Starts an asynchronous load with a request from AdRequestCreator. The callbacks read
     * mWellevexRewardedAdLoadListener when they fire, so they go through the wrapper installed at
     * that moment rather than the one present at load time.
     */
    private RewardedAd createRewardedAd(Context context, String adUnitId) {
        final RewardedAd rewardedAd = new RewardedAd(context, adUnitId);
        AdRequest adRequest = AdRequestCreator.create().build();
        rewardedAd.loadAd(adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                super.onRewardedAdLoaded();
                mWellevexRewardedAdLoadListener.onRewardedAdLoaded(
                        new AdData(adUnitId, rewardedAd.getMediationAdapterClassName())
                );
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                super.onRewardedAdFailedToLoad(errorCode);
                mWellevexRewardedAdLoadListener.onRewardedAdFailedToLoaded(
                        new AdData(adUnitId, rewardedAd.getMediationAdapterClassName()),
                        errorCode,
                        WellevexAdLoadCodeUtils.codeToString(errorCode)
                );
            }
        });
        return rewardedAd;
    }

    @Override
    public void showRewardedAd(@NonNull Activity activity, String adUnitId) {
        if (mWellevexRewardedAdShowListener == null) {
            LogUtils.e("显示广告前，前先设置广告显示事件监听");
            return;
        }
        RewardedAd rewardedAd = mRewardedAdMap.get(adUnitId);
        // A missing entry means the id was never loaded here or its load failed and was removed;
        // the adapter class name is null because there is no ad object.
        if (rewardedAd == null) {
            mWellevexRewardedAdShowListener.onRewardedAdFailedToShow(
                    new AdData(adUnitId, null),
                    WellevexRewardedAdShowListener.ERROR_CODE_NOT_READY,
                    "The rewarded ad wasn't loaded fail, please call load again."
            );
            return;
        }
        // An entry whose load has not finished yet gets the same NOT_READY code with a different
        // message.
        if (!rewardedAd.isLoaded()) {
            mWellevexRewardedAdShowListener.onRewardedAdFailedToShow(
                    new AdData(adUnitId, rewardedAd.getMediationAdapterClassName()),
                    WellevexRewardedAdShowListener.ERROR_CODE_NOT_READY,
                    "The rewarded ad wasn't loaded yet."
            );
            return;
        }
        rewardedAd.show(activity, new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                mWellevexRewardedAdShowListener.onUserEarnedReward(
                        new AdData(adUnitId, rewardedAd.getMediationAdapterClassName()),
                        new WellevexRewardItem(rewardItem.getType(), rewardItem.getAmount())
                );
            }

            @Override
            public void onRewardedAdOpened() {
                super.onRewardedAdOpened();
                mWellevexRewardedAdShowListener.onRewardedAdOpened(new AdData(
                        adUnitId, rewardedAd.getMediationAdapterClassName()));
            }

            @Override
            public void onRewardedAdClosed() {
                super.onRewardedAdClosed();
                mWellevexRewardedAdShowListener.onRewardedAdClosed(new AdData(
                        adUnitId, rewardedAd.getMediationAdapterClassName()));
                // After the close is reported, the id leaves the loaded list and a new RewardedAd,
                // using the showing activity as context, replaces the used one. The status then
                // reads AD_LOADING until that reload calls back.
                mLoadedAdUnitIdList.remove(adUnitId);
                mRewardedAdMap.put(adUnitId, createRewardedAd(activity, adUnitId));
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                super.onRewardedAdFailedToShow(errorCode);
                mWellevexRewardedAdShowListener.onRewardedAdFailedToShow(new AdData(
                        adUnitId, rewardedAd.getMediationAdapterClassName()),
                        errorCode,
                        WellevexAdShowCodeUtils.codeToString(errorCode)
                );
            }
        });
    }

    @Override
    public int getAdLoadedStatus(String adUnitId) {
        // Example: an id never passed to loadRewardedAd, or one whose load failed, is absent from
        // the map and gives AD_LOADED_FAILURE; an id whose ad was just closed is in the map but
        // not in the list and gives AD_LOADING.
        if (!isRewardedAdUnitId(adUnitId)) {
            return IAdLoadedStatus.AD_LOADED_FAILURE;
        }
        return mLoadedAdUnitIdList.contains(adUnitId) ? IAdLoadedStatus.AD_LOADED_SUCCESS : IAdLoadedStatus.AD_LOADING;
    }

    @Override
    public List<String> getLoadedRewardedAdList() {
        // Returns the field itself, not a copy, so the caller sees later adds and removes, and any
        // change it makes alters this manager's state.
        return mLoadedAdUnitIdList;
    }

    public boolean isRewardedAdUnitId(String adUnitId) {
        return mRewardedAdMap.containsKey(adUnitId);
    }

}
