/*
 * Login screen. It collects account and password for a login presenter and offers routes to
 * registration, password reset and the contact form; registration opens only after an age-check
 * presenter approves. Presenter results come back through the LoginView and AgeCheckView
 * callbacks, and the outcome goes to the login manager's callback. finish() sets isNormalFinish
 * and clears the static sInstance. onDestroy reads the flag to tell a normal exit from one that
 * still needs a failure reported, and the register screen uses sInstance to close this screen.
 * Both presenters are bound in onStart and released in onStop.
 */
package com.wellevex.platform.view.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.ToastUtils;
import com.wellevex.platform.WellevexLoginManager;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;
import com.wellevex.platform.storage.account.AccountStore;
import com.wellevex.platform.presenter.AgeCheckPresenter;
import com.wellevex.platform.presenter.LoginPresenter;
import com.wellevex.platform.selector.CjkInputFilter;
import com.wellevex.platform.view.AgeCheckView;
import com.wellevex.platform.view.LoginView;

/**
 * Login screen; reports one result to the login manager callback: onSuccess on account success,
 * onFailure on close, back, or a destroy that did not go through finish() (other than a
 * configuration change).
 */
public class WellevexLoginActivity extends WellevexBaseActivity implements View.OnClickListener, LoginView, AgeCheckView {
    /**
     * Sent as the "activity" extra to the contact screen, which compares it to choose the wording
     * of its close button.
     */
    public static final String NAME = "WellevexLoginActivity";

    private LoginPresenter mLoginPresenter;
    private AgeCheckPresenter mGoRegisterPresenter;

    private EditText mEtAccount;
    private EditText mEtPassword;
    private ImageView mIvEye;
    /**
     * Request code that onActivityResult matches to recognize a result from the reset-password
     * screen.
     */
    private final int RC_RESET_PASSWORD = 101;

    /**
     * Set in onCreate and cleared in finish(). The register screen reads it to close this screen
     * after a successful sign-up.
     */
    public static WellevexLoginActivity sInstance;
    /**
     * Becomes true once finish() runs, which tells onDestroy that a result has already been
     * handled.
     */
    private boolean isNormalFinish = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wellevex_login);
        initView();
        mLoginPresenter = new LoginPresenter(this);
        mGoRegisterPresenter = new AgeCheckPresenter(this);
        sInstance = this;
    }

    private void initView() {
        TextView tvWelcome = findViewById(R.id.tv_welcome);
        tvWelcome.setText(getLocalString(R.string.wellevex_welcome_back));
        Button btnGoRegister = findViewById(R.id.btn_go_sign_up);
        btnGoRegister.setText(getLocalString(R.string.wellevex_go_sign_up));
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setText(getLocalString(R.string.wellevex_login));
        TextView btnContact = findViewById(R.id.btn_contact);
        btnContact.setText(getLocalString(R.string.wellevex_contact_title));

        TextView tvForgotPassword = findViewById(R.id.tv_forgot_password);
        tvForgotPassword.setText(getLocalString(R.string.wellevex_find_password));
        tvForgotPassword.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        mEtAccount = findViewById(R.id.et_account);
        mEtPassword = findViewById(R.id.et_password);
        mEtAccount.setFilters(new InputFilter[]{new CjkInputFilter()});
        mEtPassword.setFilters(new InputFilter[]{new CjkInputFilter(true)});

        mEtAccount.setHint(getLocalString(R.string.wellevex_enter_email_hint));
        mEtPassword.setHint(getLocalString(R.string.wellevex_enter_password_hint));

        mIvEye = findViewById(R.id.iv_eye);

        // Prefills the saved account when there is one. A null or empty value leaves the field
        // blank.
        String account = AccountStore.getInstance().getSavedAccount();
        if (!TextUtils.isEmpty(account)) {
            mEtAccount.setText(account);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data from the reset request is applied. A cancelled reset leaves
        // both fields as they were.
        if (requestCode == RC_RESET_PASSWORD && resultCode == RESULT_OK && data != null) {
            String account = data.getStringExtra("account");
            // A non-empty returned account replaces the typed one. The password is cleared in any
            // OK result with data, whether or not an account came back.
            if (!TextUtils.isEmpty(account)) {
                mEtAccount.setText(account);
                mEtPassword.setText("");
            }
            mEtPassword.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            mLoginPresenter.login();
        } else if (id == R.id.btn_go_sign_up) {
            mGoRegisterPresenter.checkAge();
        } else if (id == R.id.tv_forgot_password) {
            BiLogger.getInstance().logEvent("wellevex_forget", BiParams.stepParams(0));
            Intent intent = new Intent(this, WellevexResetPasswordActivity.class);
            // Passes the current trimmed account so the reset screen can start from it.
            intent.putExtra("account", getAccount());
            startActivityForResult(intent, RC_RESET_PASSWORD);
        } else if (id == R.id.btn_contact) {
            WellevexContactUsActivity.startView(this, WellevexLoginActivity.NAME);
        } else if (id == R.id.btn_close) {
            // finish() runs first and sets isNormalFinish, so onDestroy will not report a second
            // failure after this one.
            finish();
            WellevexLoginManager.getInstance().callback().onFailure(getLocalString(R.string.wellevex_login_cancel));
        } else if (id == R.id.iv_eye) {
            // A selected eye means the password is visible. Tapping while selected masks it again,
            // otherwise it is shown, and the selection is flipped afterwards.
            mEtPassword.setTransformationMethod(mIvEye.isSelected() ? PasswordTransformationMethod.getInstance() :
                    HideReturnsTransformationMethod.getInstance());
            // The cursor goes to the trimmed length. For "abc " that is 3, which places the cursor
            // just before the trailing space.
            mEtPassword.setSelection(getPassword().length());
            mIvEye.setSelected(!mIvEye.isSelected());
        }
    }

    @Override
    public void onAccountSuccess(WellevexUser wellevexUser) {
        // The callback fires before finish(). finish() then marks a normal exit, so onDestroy
        // reports nothing.
        WellevexLoginManager.getInstance().callback().onSuccess(wellevexUser);
        this.finish();
    }

    @Override
    public void onAccountFailure(String error) {
        ToastUtils.showToast(this, error);
    }

    @Override
    public String getAccount() {
        return mEtAccount.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        // Trimmed, so spaces at either end never reach the presenter as part of the password.
        return mEtPassword.getText().toString().trim();
    }

    @Override
    public boolean getAcceptPrivacyState() {
        // Always true here, so the presenter always sees acceptance on login. The register screen
        // reads a checkbox instead.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back reports a cancellation directly, in addition to whatever default back handling does
        // to the screen.
        WellevexLoginManager.getInstance().callback().onFailure(getLocalString(R.string.wellevex_login_cancel));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mLoginPresenter != null) {
            mLoginPresenter.setView(this);
        }
        if (mGoRegisterPresenter != null) {
            mGoRegisterPresenter.setView(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLoginPresenter != null) {
            mLoginPresenter.detachView();
        }
        if (mGoRegisterPresenter != null) {
            mGoRegisterPresenter.detachView();
        }
    }

    @Override
    public void goRegister() {
        BiLogger.getInstance().logEvent("wellevex_register");
        startActivity(new Intent(this, WellevexRegisterActivity.class));
    }

    @Override
    public void goRegisterFailure(String error) {
        ToastUtils.showToast(this, error);
    }

    @Override
    public void finish() {
        // Every exit through finish() (close, success, or the register screen closing this one)
        // marks a normal exit and drops the static reference.
        super.finish();
        LogUtils.e("WellevexLogin- finish");
        isNormalFinish = true;
        sInstance = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed without finish(); report cancellation so the callback still receives a result.
        // A configuration change recreates the screen, which is still in use, so it reports nothing.
        if (!isNormalFinish && !isChangingConfigurations()) {
            LogUtils.e("美泰登录Activity异常退出，需要回调登录失败");
            WellevexLoginManager.getInstance().callback().onFailure(getLocalString(R.string.wellevex_login_cancel));
        }
    }
}
