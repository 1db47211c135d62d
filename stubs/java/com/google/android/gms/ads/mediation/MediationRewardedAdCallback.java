// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.rewarded.RewardItem;

/** How a mediated rewarded ad reports its show to Google Mobile Ads. */
public interface MediationRewardedAdCallback {
    void onUserEarnedReward(RewardItem rewardItem);

    void onVideoComplete();

    void onAdOpened();

    void onVideoStart();

    void reportAdImpression();

    void onAdClosed();

    void onAdFailedToShow(String error);
}
