/*
 * Drives a password reset by email in three requests: sendCode asks for a code, checkCode verifies
 * it, and resetPassword sends the email, code and new password. Each method reads its inputs from
 * the view and validates them locally. Only after validation passes does it log analytics step 1,
 * 2 or 3 under "wellevex_forget" and call the model; step 4 is logged only when the reset
 * succeeds. The presenter keeps no state between steps, so the view must still hold the email and
 * code when resetPassword runs.
 */
package com.wellevex.platform.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellevex.common.utils.TextCheckUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;
import com.wellevex.platform.model.ResetPasswordModel;
import com.wellevex.platform.model.ResultCallback;
import com.wellevex.platform.util.PasswordValidator;
import com.wellevex.platform.util.StringResolver;
import com.wellevex.platform.view.ForgetPasswordView;

public class ForgetPasswordPresenter {
    private ForgetPasswordView view;
    private ResetPasswordModel repository;
    private StringResolver strings;

    public ForgetPasswordPresenter(Context context) {
        repository = new ResetPasswordModel(context);
        strings = StringResolver.getInstance();
    }

    public void setView(ForgetPasswordView view) {
        this.view = view;
    }

    /**
     * Needs a view set beforehand. An empty or malformed email fails locally, with no request and
     * no analytics event.
     */
    public void sendCode() {
        // 校验input
        String email = view.getAccount();
        if (TextUtils.isEmpty(email)) {
            view.sendCodeFailure(strings.getString(R.string.wellevex_input_error_account_empty));
            return;
        }
        if (!TextCheckUtils.isEmail(email)) {
            view.sendCodeFailure(strings.getString(R.string.wellevex_input_error_email_illegal));
            return;
        }

        // Logged before the request starts, so step 1 counts attempts rather than successes.
        BiLogger.getInstance().logEvent("wellevex_forget", BiParams.stepParams(1));

        view.showLoading("");
        repository.requestResetCode(email, new ResultCallback() {
            @Override
            public void onSuccess(Bundle data) {
                if (view == null) {
                    return;
                }
                view.hideLoading();
                view.sendCodeSuccess();
            }

            @Override
            public void onFailure(String msg) {
                if (view == null) {
                    return;
                }
                view.hideLoading();
                view.sendCodeFailure(msg);
            }
        });
    }

    public void checkCode() {
        // 校验input
        String email = view.getAccount();
        if (TextUtils.isEmpty(email)) {
            view.checkCodeFailure(strings.getString(R.string.wellevex_input_error_account_empty));
            return;
        }
        if (!TextCheckUtils.isEmail(email)) {
            view.checkCodeFailure(strings.getString(R.string.wellevex_input_error_email_illegal));
            return;
        }

        // Only emptiness is checked here; the server judges whether the code is right.
        String code = view.getCode();
        if (TextUtils.isEmpty(code)) {
            view.checkCodeFailure(strings.getString(R.string.wellevex_verify_code_fail));
            return;
        }

        BiLogger.getInstance().logEvent("wellevex_forget", BiParams.stepParams(2));

        view.showLoading("");
        repository.verifyResetCode(email, code, new ResultCallback() {
            @Override
            public void onSuccess(Bundle data) {
                if (view == null) {
                    return;
                }
                view.hideLoading();
                view.checkCodeSuccess();
            }

            @Override
            public void onFailure(String msg) {
                if (view == null) {
                    return;
                }
                view.hideLoading();
                view.checkCodeFailure(msg);
            }
        });
    }

    /**
     * The email and code are not checked again here; they are sent exactly as the view holds them,
     * relying on the earlier steps.
     */
    public void resetPassword() {
        // 校验input
        String email = view.getAccount();
        String code = view.getCode();
        // All spaces are removed before validation and submission, so "ab c123" is checked and
        // sent as "abc123".
        String password = view.getPassword().replaceAll(" ", "");

        if (TextUtils.isEmpty(password)) {
            view.resetPasswordFailure(strings.getString(R.string.wellevex_input_error_password_empty));
            return;
        }
        if (!PasswordValidator.isValidPassword(password)) {
            view.resetPasswordFailure(strings.getString(R.string.wellevex_input_error_password_illegal));
            return;
        }

        // The confirmation is stripped the same way before the comparison, so a difference in
        // spaces alone never causes a mismatch.
        String rePassword = view.getRePassword().replaceAll(" ", "");
        if (!TextUtils.equals(rePassword, password)) {
            view.resetPasswordFailure(strings.getString(R.string.wellevex_reset_re_password_fail));
            return;
        }

        BiLogger.getInstance().logEvent("wellevex_forget", BiParams.stepParams(3));

        // 调用接口
        view.showLoading("");
        repository.resetPassword(email, code, password, new ResultCallback() {
            @Override
            public void onSuccess(Bundle data) {
                if (view == null) {
                    return;
                }
                view.hideLoading();
                view.resetPasswordSuccess();
                // Logged after the view is updated, so step 4 counts completed resets only.
                BiLogger.getInstance().logEvent("wellevex_forget", BiParams.stepParams(4));
            }

            @Override
            public void onFailure(String msg) {
                if (view == null) {
                    return;
                }
                view.hideLoading();
                view.resetPasswordFailure(msg);
            }
        });
    }

    /**
     * Callbacks still run after this, but they return early.
     */
    public void detachView() {
        this.view = null;
    }
}
