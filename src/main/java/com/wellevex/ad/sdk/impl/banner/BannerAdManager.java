/*
 * Keeps one BannerAd per ad unit id. The first show call for an id creates the banner at the given
 * position and starts its load; later calls only show the existing banner. Both overloads return
 * early until setBannerAdListener has been called.
 */
package com.wellevex.ad.sdk.impl.banner;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;
import com.wellevex.ad.listener.WellevexAdListener;
import com.wellevex.ad.sdk.AdRequestCreator;
import com.wellevex.ad.sdk.manager.IBannerAdManager;
import com.wellevex.ad.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class BannerAdManager implements IBannerAdManager {

    /**
     * 广告视频的缓存对象
     */
    private Map<String, BannerAd> mAdMap = new HashMap<>();

    /**
     * 广告的请求回调
     */
    private WellevexAdListener mWellevexAdListener;

    /**
     * 测试设备Id
     */
    private String mTestDeviceId;

    public void setTestDeviceId(String testDeviceId) {
        mTestDeviceId = testDeviceId;
    }

    @Override
    public void setBannerAdListener(WellevexAdListener adListener) {
        mWellevexAdListener = adListener;
    }

    @Override
    public void showBannerAd(Activity activity, String adUnitId, AdSize adSize, int positionCode) {
        if (mWellevexAdListener == null) {
            LogUtils.e("请先设置广告事件监听接口");
            return;
        }
        // An existing banner is reused as is, so the activity, size and position passed on later
        // calls are ignored. Nothing here removes entries, even after a failed load, so a later
        // call shows the banner created first.
        BannerAd bannerAd = mAdMap.get(adUnitId);
        if (bannerAd == null) {
            BannerAd ad = new BannerAd(activity, mWellevexAdListener);
            ad.create(adUnitId, adSize, positionCode);
            ad.loadAd(AdRequestCreator.create().build());
            mAdMap.put(adUnitId, ad);
        } else {
            bannerAd.show();
        }
    }

    @Override
    public void showBannerAd(Activity activity, String adUnitId, AdSize adSize, int positionX, int positionY) {
        if (mWellevexAdListener == null) {
            LogUtils.e("请先设置广告事件监听接口");
            return;
        }
        BannerAd bannerAd = mAdMap.get(adUnitId);
        if (bannerAd == null) {
            BannerAd ad = new BannerAd(activity, mWellevexAdListener);
            // positionX and positionY become the offsets that BannerAd uses as left and top
            // margins.
            ad.create(adUnitId, adSize, positionX, positionY);
            ad.loadAd(AdRequestCreator.create().build());
            mAdMap.put(adUnitId, ad);
        } else {
            bannerAd.show();
        }
    }

}
