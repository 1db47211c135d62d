// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. Loads are answered as for AdView; show opens a loaded ad once, and the
 * player's close (PlaceholderAds.closeAd) closes it. It may be loaded again after that.
 */
public final class InterstitialAd {

    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;
    private boolean mServed;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final boolean valid = PlaceholderAds.request(mAdUnitId, adRequest);
        PlaceholderAds.post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    if (mAdListener != null) mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                mLoaded = true;
                mServed = true;
                if (mAdListener != null) mAdListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        PlaceholderAds.opened(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) mAdListener.onAdClosed();
            }
        });
        if (mAdListener != null) {
            mAdListener.onAdOpened();
            mAdListener.onAdImpression();
        }
    }

    public String getMediationAdapterClassName() {
        return mServed ? PlaceholderAds.ADAPTER_CLASS_NAME : null;
    }
}
