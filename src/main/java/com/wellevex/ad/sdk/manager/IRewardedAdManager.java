/*
 * Declares the rewarded ad workflow, which splits events between a load listener and a show
 * listener set separately; ads are loaded in batches by ad unit id and shown one id at a time,
 * while the inherited IAdLoadedStatus and the loaded-id list report which ids are ready to show.
 */
package com.wellevex.ad.sdk.manager;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.wellevex.ad.listener.WellevexRewardedAdLoadListener;
import com.wellevex.ad.listener.WellevexRewardedAdShowListener;
import com.wellevex.ad.sdk.IAdLoadedStatus;

import java.util.List;

public interface IRewardedAdManager extends IAdLoadedStatus {

  /**
   * 设置激励视频广告的加载监听 listener
   */
  void setRewardedAdLoadListener(@NonNull WellevexRewardedAdLoadListener wellevexRewardedAdLoadListener);

  /**
   * 设置激励视频广告的展示监听 listener
   */
  void setRewardedAdShowListener(@NonNull WellevexRewardedAdShowListener wellevexRewardedAdShowListener);

  /**
   * 加载多个激励广告
   *
   * @param adUnitIds 广告的标识符集合
   */
  void loadRewardedAd(@NonNull Context context, List<String> adUnitIds);

  /**
   * 显示激励视频广告
   *
   * @param adUnitId 广告的标识符
   */
  void showRewardedAd(@NonNull Activity activity, String adUnitId);

  /**
   * 获取已加载的激励广告集合
   */
  List<String> getLoadedRewardedAdList();

}
