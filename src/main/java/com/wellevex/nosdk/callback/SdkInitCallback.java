/*
 * Receives either success or a failure code with message after initialization.
 */
package com.wellevex.nosdk.callback;

/**
 * 初始化回调
 */
public interface SdkInitCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
