package com.wellevex.ad.sdk;

/**
 * 广告单元Id的请求状态
 */
public interface IAdLoadedStatus {

    /**
     * 广告加载成功
     */
    int AD_LOADED_SUCCESS = 1;

    /**
     * 广告未加载，请先加载
     */
    int AD_LOADED_FAILURE = 2;

    /**
     * 广告加载中
     */
    int AD_LOADING = 3;

    /**
     * 广告单元Id的请求状态
     */
    int getAdLoadedStatus(String adUnitId);

}
