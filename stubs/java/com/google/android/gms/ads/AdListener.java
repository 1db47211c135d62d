// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads;

/** Ad events of a banner or interstitial; every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
