/*
 * Declares the interstitial ad workflow: a listener is set, ads are loaded in batches by ad unit
 * id, then shown one id at a time, while the inherited IAdLoadedStatus and the loaded-id list tell
 * callers which ids are ready.
 */
package com.wellevex.ad.sdk.manager;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.wellevex.ad.listener.WellevexAdListener;
import com.wellevex.ad.sdk.IAdLoadedStatus;

import java.util.List;

public interface IInterstitialAdManager extends IAdLoadedStatus {

  /**
   * 设置广告事件监听器
   *
   * @param wellevexAdListener 广告事件监听器
   */
  void setInterstitialAdListener(@NonNull WellevexAdListener wellevexAdListener);

  /**
   * 加载多个广告
   *
   * @param adUnitIds AdUnitId集合
   */
  void loadInterstitialAd(@NonNull Context context, List<String> adUnitIds);

  /**
   * 显示插屏广告
   *
   * @param adUnitId 广告的标识符
   */
  void showInterstitialAd(@NonNull Activity activity, String adUnitId);

  /**
   * 获取已加载的插屏广告集合
   *
   * @return 已加载的插屏广告集合
   */
  List<String> getLoadedInterstitialAdList();

}
