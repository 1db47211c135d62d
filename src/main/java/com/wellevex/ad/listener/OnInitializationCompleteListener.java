/*
 * Single-method callback signalling that SDK initialization has completed.
 */
package com.wellevex.ad.listener;

/**
 * @description sdk初始化的完成事件
 */
public interface OnInitializationCompleteListener {

    void onCompleted();

}
