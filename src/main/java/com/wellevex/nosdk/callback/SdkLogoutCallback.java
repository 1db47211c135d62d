/*
 * The single logout notification, which carries no data.
 */
package com.wellevex.nosdk.callback;

/**
 * 登出回调
 */
public interface SdkLogoutCallback {
    void onLogout();
}
