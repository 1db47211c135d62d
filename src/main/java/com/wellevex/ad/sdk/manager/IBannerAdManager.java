package com.wellevex.ad.sdk.manager;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;
import com.wellevex.ad.listener.WellevexAdListener;

/**
 * Banner ad operations. The two showBannerAd overloads differ only in whether a y position is
 * passed.
 */
public interface IBannerAdManager {

    /**
     * 设置广告事件监听器
     */
    void setBannerAdListener(WellevexAdListener wellevexAdListener);

    void showBannerAd(Activity activity, String adUnitId, AdSize adSize, int x, int y);

    void showBannerAd(Activity activity, String adUnitId, AdSize adSize, int x);

}
