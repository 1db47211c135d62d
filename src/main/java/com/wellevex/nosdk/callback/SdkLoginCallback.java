/*
 * Receives the logged-in User, or a failure code with message.
 */
package com.wellevex.nosdk.callback;

import com.wellevex.nosdk.bean.User;

/**
 * 登录回调
 */
public interface SdkLoginCallback {
    void onSuccess(User user);

    void onFailure(int code, String msg);
}
