/*
 * Adapts a mediation custom-event banner slot to an ordinary Google Mobile Ads AdView.
 * requestBannerAd builds the view, using the server parameter as its ad unit id and the requested
 * size, starts the load and keeps the view. The inner listener passes every AdView event on to the
 * mediation listener. On success it hands over the loaded view itself. onDestroy destroys the kept
 * view. Failed loads are also logged with a readable description of the standard error code.
 */
package com.wellevex.ad.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.wellevex.ad.utils.LogUtils;

/**
 * Custom event that loads a banner through a new AdView, using serverParameter as the ad unit id.
 * The AdView is destroyed with this event; it is never paused or resumed here.
 */
public class CustomEventBannerAd implements CustomEventBanner {

    /**
     * Holds the view from the most recent requestBannerAd, which is the one onDestroy releases.
     */
    private AdView mAdView;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        LogUtils.e("CustomEventBannerAd - requestBannerAd: serverParam = " + serverParameter);

        final AdView adView = new AdView(context);
        // serverParameter is the value configured for this custom event in mediation and is used
        // as-is as the ad unit id. An empty or wrong value comes back through onAdFailedToLoad.
        adView.setAdUnitId(serverParameter);
        adView.setAdSize(adSize);

        // create an ad request
        AdRequest adRequest = new AdRequest.Builder().build();
        // start loading ads here
        adView.loadAd(adRequest);

        //需要回调监听结果
        adView.setAdListener(new CustomAdListener(customEventBannerListener, adView));
        mAdView = adView;
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    class CustomAdListener extends AdListener {

        /**
         * The listener keeps its own AdView reference, so onAdLoaded passes the view that actually
         * loaded, whatever later happens to the outer field.
         */
        AdView mAdView;
        CustomEventBannerListener mAdListener;

        CustomAdListener(CustomEventBannerListener listener, AdView adView) {
            mAdListener = listener;
            mAdView = adView;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Each callback checks the mediation listener for null, so without a listener the
            // events are simply dropped.
            if (mAdListener != null) {
                mAdListener.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // The failure is passed on before any logging. The switch only adds a description for
            // the four standard codes. Other codes log just the number.
            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(errorCode);
            }
            LogUtils.e("onAdFailedToLoad status = " + errorCode);
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    LogUtils.e("ERROR_CODE_INTERNAL_ERROR - 内部出现问题；例如，收到广告服务器的无效响应。");
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    LogUtils.e("ERROR_CODE_INVALID_REQUEST - 广告请求无效；例如，广告单元 ID 不正确。");
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    LogUtils.e("ERROR_CODE_NETWORK_ERROR - 由于网络连接问题，广告请求失败。");
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    LogUtils.e("ERROR_CODE_NO_FILL - 广告请求成功，但由于缺少广告资源，未返回广告。");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();

            if (mAdListener != null) {
                mAdListener.onAdLeftApplication();
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (mAdListener != null) {
                // The banner callback carries the AdView, so the mediation layer receives the view
                // it is meant to display.
                mAdListener.onAdLoaded(mAdView);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }
        }
    }
}
