package com.wellevex.ad.listener;

import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.bean.WellevexRewardItem;

/**
 * Show-time events for rewarded ads. The ERROR_CODE constants below are sent by the manager
 * itself; SDK show failures pass the SDK's own code instead.
 */
public interface WellevexRewardedAdShowListener {

    /**
     * 内部错误
     */
    int ERROR_CODE_INTERNAL_ERROR = 0;

    /**
     * 旧的广告对象已经被使用
     */
    int ERROR_CODE_AD_REUSED = 1;

    /**
     * 广告未准备
     */
    int ERROR_CODE_NOT_READY = 2;

    /**
     * 应用不在前台
     */
    int ERROR_CODE_APP_NOT_FOREGROUND = 3;

    /**
     * 激励视频发送了奖励给用户
     * @param adData 视频广告请求的代理商对应的信息数据
     * @param rewardItem 奖励属性
     */
    void onUserEarnedReward(AdData adData, WellevexRewardItem rewardItem);

    /**
     * 激励视频开始展示
     * @param adData 视频广告请求的代理商对应的信息数据
     */
    void onRewardedAdOpened(AdData adData);

    /**
     * 激励视频已经被关闭
     * @param adData 视频广告请求的代理商对应的信息数据
     */
    void onRewardedAdClosed(AdData adData);

    /**
     * 激励视频显示失败
     * @param adData 视频广告请求的代理商对应的信息数据
     * @param errorCode 错误码
     * @param errorMsg 错误原因
     */
    void onRewardedAdFailedToShow(AdData adData, int errorCode, String errorMsg);
}
