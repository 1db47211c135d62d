/*
 * Keeps one InterstitialAd per ad unit id, creates and loads them on demand, shows a loaded one,
 * and reports load state from a list of ids that have loaded. loadInterstitialAd needs
 * setInterstitialAdListener to have been called first, because each new ad binds the listener held
 * at that moment. The anonymous listener subclass adds an id to mLoadAdUnitIdList when its ad
 * loads and removes it on close, and getAdLoadedStatus and getLoadedInterstitialAdList read that
 * list. No entry is removed from mAdMap once created.
 */
package com.wellevex.ad.sdk.impl.interstitial;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.wellevex.ad.listener.WellevexAdListener;
import com.wellevex.ad.sdk.AdRequestCreator;
import com.wellevex.ad.sdk.IAdLoadedStatus;
import com.wellevex.ad.sdk.manager.IInterstitialAdManager;
import com.wellevex.ad.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterstitialAdManager implements IInterstitialAdManager {

    private String mTestDeviceId;
    /**
     * Ids whose ads reported onAdLoaded and have not closed since; only the listener callbacks
     * change it.
     */
    private List<String> mLoadAdUnitIdList = new ArrayList<>();
    private WellevexAdListener mWellevexAdListener;
    /**
     * Key  -> String: AdUnitId
     * Value -> InterstitialAd
     */
    private Map<String, InterstitialAd> mAdMap = new HashMap<>();


    public void setTestDeviceId(String testDeviceId) {
        this.mTestDeviceId = testDeviceId;
    }

    @Override
    public void setInterstitialAdListener(@NonNull WellevexAdListener wellevexAdListener) {
        mWellevexAdListener = wellevexAdListener;
    }

    @Override
    public void loadInterstitialAd(@NonNull Context context, List<String> adUnitIds) {
        if (null == adUnitIds || adUnitIds.isEmpty()) {
            LogUtils.e("adUnitIds is null or empty.");
            return;
        }

        // Each new ad captures the listener held now, so a later setInterstitialAdListener call
        // does not reach ads already created; loading is refused until one is set.
        if (mWellevexAdListener == null) {
            LogUtils.e("加载广告前，请先设置广告事件监听。");
            return;
        }

        // One request is built and shared by every ad loaded in this call.
        AdRequest adRequest = AdRequestCreator.create().build();
        for (String adUnitId : adUnitIds) {
            // A known id reuses its ad: a loaded ad is left alone, any other is asked to load
            // again; for example, ["a", "a"] creates "a" once and, if it is still loading,
            // requests it a second time.
            InterstitialAd interstitialAd = mAdMap.get(adUnitId);
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    LogUtils.d("InterstitialAd had loaded, adUnitId = " + adUnitId);
                } else {
                    interstitialAd.loadAd(adRequest);
                }
            } else {
                InterstitialAd newInterstitialAd = new InterstitialAd(context);
                newInterstitialAd.setAdUnitId(adUnitId);
                newInterstitialAd.setAdListener(new InterstitialAdListener(adUnitId, newInterstitialAd, mWellevexAdListener) {
                    @Override
                    public void onAdLoaded() {
                        // super runs first, so the outer listener hears of the load before the id
                        // is listed as loaded.
                        super.onAdLoaded();
                        mLoadAdUnitIdList.add(adUnitId);
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // super.onAdClosed has already started the next load, so the id returns to
                        // the list when that load completes.
                        mLoadAdUnitIdList.remove(adUnitId);
                    }
                });
                newInterstitialAd.loadAd(adRequest);
                mAdMap.put(adUnitId, newInterstitialAd);
            }
        }

    }

    @Override
    public void showInterstitialAd(@NonNull Activity activity, String adUnitId) {
        if (mAdMap.get(adUnitId) != null && mAdMap.get(adUnitId).isLoaded()) {
            mAdMap.get(adUnitId).show();
        } else {
            LogUtils.e("The rewarded ad wasn't loaded yet.");
        }
    }

    /**
     * @return 2 if the ad unit id is unknown, 1 if its ad is loaded, 3 otherwise
     */
    @Override
    public int getAdLoadedStatus(String adUnitId) {
        int adStatus;

        // An id never passed to loadInterstitialAd counts as a failure before the list is checked;
        // a known id not in the list, whether still loading or failed, counts as loading.
        if (!isInterstitialAdUnitId(adUnitId)) {
            adStatus = IAdLoadedStatus.AD_LOADED_FAILURE;
        } else if (mLoadAdUnitIdList.contains(adUnitId)) {
            adStatus = IAdLoadedStatus.AD_LOADED_SUCCESS;
        } else {
            adStatus = IAdLoadedStatus.AD_LOADING;
        }

        return adStatus;
    }

    @Override
    public List<String> getLoadedInterstitialAdList() {
        // The field itself is returned, so callers see later load and close updates.
        return mLoadAdUnitIdList;
    }

    public boolean isInterstitialAdUnitId(String adUnitId) {
        return mAdMap.containsKey(adUnitId);
    }

}
