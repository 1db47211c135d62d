/*
 * Implements a mediation custom-event interstitial by wrapping a standard InterstitialAd.
 * requestInterstitialAd creates the ad with the server parameter as its ad unit id, attaches a
 * listener that passes every event on to the mediation listener, and starts a load.
 * showInterstitial later shows the ad only if that load has finished; otherwise it only logs.
 * onDestroy drops the reference. Calls must therefore come as request, then show. A show before
 * any request, or after destroy, finds no ad and returns.
 */
package com.wellevex.ad.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.wellevex.ad.utils.LogUtils;

public class CustomEventInterstitialAd implements CustomEventInterstitial {

    /**
     * Replaced on every request. It is null before the first request and after onDestroy, and
     * showInterstitial treats null as nothing to show.
     */
    private InterstitialAd mInterstitialAd;
    private CustomEventInterstitialListener mCustomEventInterstitialListener;

    public CustomEventInterstitialAd() {
        LogUtils.e("构建一个自定义广告对象");
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        LogUtils.e("请求加载自定义插屏广告：Bundle = "
                + (bundle == null ? null : bundle.toString())
                + ", serverParameter = " + serverParameter);

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(serverParameter);
        // The listener is attached before loadAd, so no load result can arrive before anyone is
        // listening.
        mInterstitialAd.setAdListener(new CustomAdListener(customEventInterstitialListener));
        // Load a new Interstitial Ad.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mCustomEventInterstitialListener = customEventInterstitialListener;
    }

    @Override
    public void showInterstitial() {
        // Mediation calls this after onAdLoaded has been relayed. The null check covers a call
        // before any request or after onDestroy.
        if (mInterstitialAd == null) {
            LogUtils.e("mInterstitialAd is null");
            return;
        }
        // An ad that has not finished loading is not shown. This case is only logged, and nothing
        // is reported back to the mediation listener.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            LogUtils.d("show InterstitialAd");
        } else {
            LogUtils.e("InterstitialAd not load");
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the reference makes any later showInterstitial return early.
        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    class CustomAdListener extends AdListener {

        CustomEventInterstitialListener mAdListener;

        CustomAdListener(CustomEventInterstitialListener listener) {
            mAdListener = listener;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (mAdListener != null) {
                mAdListener.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // The failure is passed on first, then logged. The switch adds text for the four
            // standard codes and ignores any other code.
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
                // Tells mediation the interstitial is ready, after which it may call
                // showInterstitial.
                mAdListener.onAdLoaded();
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
