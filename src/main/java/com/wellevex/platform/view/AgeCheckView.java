package com.wellevex.platform.view;

/**
 * Outcome of the age check before sign-up.
 */
public interface AgeCheckView extends BaseView {
    void goRegister();

    void goRegisterFailure(String msg);
}
