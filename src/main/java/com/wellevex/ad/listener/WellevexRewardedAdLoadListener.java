package com.wellevex.ad.listener;

import com.wellevex.ad.bean.AdData;

/**
 * Load results for rewarded ads, one callback per requested ad unit id.
 */
public interface WellevexRewardedAdLoadListener {

    /**
     * 激励视频已经成功加载了
     * @param adData 视频广告请求的代理商对应的信息数据
     */
    void onRewardedAdLoaded(AdData adData);

    /**
     * 视频加载失败
     * @param adData 视频广告请求的代理商对应的信息数据
     * @param errorCode 错误码
     * @param errorMsg 错误原因
     */
    void onRewardedAdFailedToLoaded(AdData adData, int errorCode, String errorMsg);
}
