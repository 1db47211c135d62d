package com.wellevex.ad.sdk.manager;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;
import com.wellevex.ad.listener.WellevexAdListener;

/**
 * Banner ad operations. One showBannerAd overload takes x and y offsets, the other an AdPosition
 * code.
 */
public interface IBannerAdManager {

    /**
     * 设置广告事件监听器
     */
    void setBannerAdListener(WellevexAdListener wellevexAdListener);

    void showBannerAd(Activity activity, String adUnitId, AdSize adSize, int x, int y);

    void showBannerAd(Activity activity, String adUnitId, AdSize adSize, int adPosition);

}
