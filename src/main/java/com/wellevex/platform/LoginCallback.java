package com.wellevex.platform;

import com.wellevex.platform.bean.WellevexUser;

/**
 * Result of WellevexLoginManager.login: the logged-in or newly registered user, or a message when
 * the player leaves the login screen.
 */
public interface LoginCallback {
    void onSuccess(WellevexUser user);

    void onFailure(String msg);
}
