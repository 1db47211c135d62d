// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner view. A load is answered on the main looper: with no ad unit id it fails with
 * ERROR_CODE_INVALID_REQUEST, otherwise the view is filled with a blank placeholder of the ad size.
 */
public class AdView extends FrameLayout {

    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;
    private boolean mLoaded;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final boolean valid = PlaceholderAds.request(mAdUnitId, adRequest);
        PlaceholderAds.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                if (!valid) {
                    if (mAdListener != null) mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                mLoaded = true;
                if (mAdSize != null) {
                    setMinimumWidth(mAdSize.getWidthInPixels(getContext()));
                    setMinimumHeight(mAdSize.getHeightInPixels(getContext()));
                }
                if (mAdListener != null) mAdListener.onAdLoaded();
            }
        });
    }

    /** The adapter that served the ad: AdMob's own for the placeholder, null before a load. */
    public String getMediationAdapterClassName() {
        return mLoaded ? PlaceholderAds.ADAPTER_CLASS_NAME : null;
    }

    /** The placeholder does not refresh, so pausing and resuming change nothing. */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mDestroyed = true;
        mAdListener = null;
    }
}
