// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.PlaceholderAds;

/**
 * A one-shot rewarded ad. Loads are answered on the main looper (no ad unit id: invalid request);
 * show opens it, and when the player closes it (PlaceholderAds.closeAd) the reward the run set,
 * if any, is granted before the close. A shown ad can't be shown again.
 */
public final class RewardedAd {

    private final String mAdUnitId;
    private boolean mLoaded;
    private boolean mShown;

    public RewardedAd(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest, final RewardedAdLoadCallback callback) {
        final boolean valid = PlaceholderAds.request(mAdUnitId, adRequest);
        PlaceholderAds.post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                mLoaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded && !mShown;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (mShown) {
            callback.onRewardedAdFailedToShow(RewardedAdCallback.ERROR_CODE_AD_REUSED);
            return;
        }
        if (!mLoaded) {
            callback.onRewardedAdFailedToShow(RewardedAdCallback.ERROR_CODE_NOT_READY);
            return;
        }
        mShown = true;
        PlaceholderAds.opened(new Runnable() {
            @Override
            public void run() {
                RewardItem reward = PlaceholderAds.reward();
                if (reward != null) {
                    callback.onUserEarnedReward(reward);
                }
                callback.onRewardedAdClosed();
            }
        });
        callback.onRewardedAdOpened();
    }

    public String getMediationAdapterClassName() {
        return mLoaded ? PlaceholderAds.ADAPTER_CLASS_NAME : null;
    }
}
