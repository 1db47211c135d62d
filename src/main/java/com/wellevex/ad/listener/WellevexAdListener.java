package com.wellevex.ad.listener;

import com.wellevex.ad.bean.AdData;

/**
 * SDK广告的事件监听接口
 */
public interface WellevexAdListener {

    void onAdLoaded(AdData adData);

    /**
     * errorMsg is the readable text that WellevexAdLoadCodeUtils gives for errorCode.
     */
    void onAdFailedToLoad(AdData adData, int errorCode, String errorMsg);

    void onAdOpened(AdData adData);

    void onAdClicked(AdData adData);

    void onAdLeftApplication(AdData adData);

    void onAdClosed(AdData adData);

    void onAdImpression(AdData adData);
}
