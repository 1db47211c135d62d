/*
 * Result of the asynchronous Google sign-in that comes before snapshot access.
 */
package com.wellevex.nosdk.savedgames;

/**
 * 登录回调接口
 */
public interface SignInCallback {
    void onSuccess();
    void onFailure(String message);
}
