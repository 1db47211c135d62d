package com.wellevex.platform.view;

import com.wellevex.platform.bean.WellevexUser;

/**
 * Sign-in screen contract; results come back through onAccountSuccess or onAccountFailure.
 */
public interface LoginView extends BaseView {
    /**
     * get account from user.
     */
    String getAccount();

    /**
     * get password from user.
     */
    String getPassword();

    /**
     * invoke when login success.
     */
    void onAccountSuccess(WellevexUser account);

    /**
     * invoke when login fail.
     */
    void onAccountFailure(String message);

    boolean getAcceptPrivacyState();
}
