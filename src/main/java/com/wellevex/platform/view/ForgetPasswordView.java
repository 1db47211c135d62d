package com.wellevex.platform.view;

/**
 * Password reset wizard: supplies the inputs and receives the outcome of each step.
 */
public interface ForgetPasswordView extends BaseView {
    String getAccount();

    String getCode();

    String getPassword();

    String getRePassword();

    void sendCodeSuccess();

    void sendCodeFailure(String msg);

    void checkCodeSuccess();

    void checkCodeFailure(String msg);

    void resetPasswordSuccess();

    void resetPasswordFailure(String msg);
}
