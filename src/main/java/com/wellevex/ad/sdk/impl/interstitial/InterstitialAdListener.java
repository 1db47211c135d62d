/*
 * Forwards each interstitial lifecycle callback from the ad SDK to a WellevexAdListener, wrapping
 * the ad unit id and the current mediation adapter class name in a new AdData for each event. On
 * close it also starts loading the next ad on the same InterstitialAd, so one instance serves
 * repeated shows. Failure events carry the raw error code plus its text from
 * WellevexAdLoadCodeUtils. The three fields are set once in the constructor and only read
 * afterwards.
 */
package com.wellevex.ad.sdk.impl.interstitial;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.listener.WellevexAdListener;
import com.wellevex.ad.sdk.AdRequestCreator;
import com.wellevex.ad.utils.LogUtils;
import com.wellevex.ad.utils.WellevexAdLoadCodeUtils;

/**
 * Passes the ad SDK's interstitial callbacks on to a WellevexAdListener, adding the ad unit id and
 * the mediation adapter class name to each event. Events are dropped when no listener is set.
 */
public class InterstitialAdListener extends AdListener {

    /**
     * The ad unit this listener reports on; copied into every AdData it builds.
     */
    private String adUnitId;
    /**
     * The ad whose adapter class name is read at each event and which is reloaded after it closes.
     */
    private InterstitialAd interstitialAd;
    private WellevexAdListener wellevexAdListener;

    public InterstitialAdListener(String adUnitId, InterstitialAd interstitialAd, WellevexAdListener wellevexAdListener) {
        this.adUnitId = adUnitId;
        this.interstitialAd = interstitialAd;
        this.wellevexAdListener = wellevexAdListener;
    }

    /**
     * The listener hears of the close first; then a fresh request is loaded on the same ad object,
     * so the next show needs no reload from the caller.
     */
    @Override
    public void onAdClosed() {
        if (wellevexAdListener != null) {
            wellevexAdListener.onAdClosed(new AdData(adUnitId, interstitialAd.getMediationAdapterClassName()));
        }

        if (interstitialAd != null) {
            LogUtils.i("The interstitialAd has closed,now to load next interstitialAd.");
            interstitialAd.loadAd(AdRequestCreator.create().build());
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Logged even when no listener is set, because LogUtils.e ignores the debug switch.
        LogUtils.e("InterstitialAd#onAdFailedToLoad code = " + errorCode + ", msg = "
                + WellevexAdLoadCodeUtils.codeToString(errorCode));

        if (wellevexAdListener != null) {
            wellevexAdListener.onAdFailedToLoad(new AdData(adUnitId, interstitialAd.getMediationAdapterClassName()),
                    errorCode, WellevexAdLoadCodeUtils.codeToString(errorCode));
        }
    }

    @Override
    public void onAdLeftApplication() {
        if (wellevexAdListener != null) {
            wellevexAdListener.onAdLeftApplication(new AdData(adUnitId, interstitialAd.getMediationAdapterClassName()));
        }
    }

    @Override
    public void onAdOpened() {
        if (wellevexAdListener != null) {
            wellevexAdListener.onAdOpened(new AdData(adUnitId, interstitialAd.getMediationAdapterClassName()));
        }

    }

    @Override
    public void onAdLoaded() {
        if (wellevexAdListener != null) {
            wellevexAdListener.onAdLoaded(new AdData(adUnitId, interstitialAd.getMediationAdapterClassName()));
        }

    }

    @Override
    public void onAdClicked() {
        if (wellevexAdListener != null) {
            wellevexAdListener.onAdClicked(new AdData(adUnitId, interstitialAd.getMediationAdapterClassName()));
        }
    }

    @Override
    public void onAdImpression() {
        if (wellevexAdListener != null) {
            wellevexAdListener.onAdImpression(new AdData(adUnitId, interstitialAd.getMediationAdapterClassName()));
        }

    }

}
