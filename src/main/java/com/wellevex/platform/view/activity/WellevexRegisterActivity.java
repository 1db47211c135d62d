/*
 * Sign-up screen that shares the LoginView contract with the login screen. A login presenter reads
 * the account, the password and the privacy checkbox through the getters, registers, and reports
 * back through onAccountSuccess or onAccountFailure. On success it closes both itself and the
 * login screen, reached through WellevexLoginActivity.sInstance, then passes the user to the login
 * manager callback. Close, back and "already registered" only finish this screen and send no
 * callback from here.
 */
package com.wellevex.platform.view.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.ToastUtils;
import com.wellevex.platform.WellevexLoginManager;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.presenter.LoginPresenter;
import com.wellevex.platform.selector.CjkInputFilter;
import com.wellevex.platform.view.LoginView;

public class WellevexRegisterActivity extends WellevexBaseActivity implements View.OnClickListener, LoginView {
    /**
     * Sent to the contact screen so its close button offers a return to registration.
     */
    public static final String NAME = "WellevexRegisterActivity";

    private LoginPresenter mPresenter;

    private EditText mEtAccount;
    private EditText mEtPassword;
    private ImageView mIvEye;
    private CheckBox mCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wellevex_register);
        initView();
        // Created after initView, so the fields and checkbox the presenter reads already exist.
        mPresenter = new LoginPresenter(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mPresenter != null) {
            mPresenter.setView(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }

    private void initView() {
        TextView tvWelcome = findViewById(R.id.tv_welcome);
        tvWelcome.setText(getLocalString(R.string.wellevex_sign_up_title));
        Button btnGoLogin = findViewById(R.id.btn_go_login);
        btnGoLogin.setText(getLocalString(R.string.wellevex_already_registered));
        Button btnRegister = findViewById(R.id.btn_register);
        btnRegister.setText(getLocalString(R.string.wellevex_continue));
        TextView btnContact = findViewById(R.id.btn_contact);
        btnContact.setText(getLocalString(R.string.wellevex_contact_title));

        mEtAccount = findViewById(R.id.et_account);
        mEtPassword = findViewById(R.id.et_password);
        mEtAccount.setFilters(new InputFilter[]{new CjkInputFilter()});
        mEtPassword.setFilters(new InputFilter[]{new CjkInputFilter(true)});

        mEtAccount.setHint(getLocalString(R.string.wellevex_enter_email_hint));
        mEtPassword.setHint(getLocalString(R.string.wellevex_enter_password_hint));

        mIvEye = findViewById(R.id.iv_eye);

        mCheckBox = findViewById(R.id.checkbox);

        TextView tvPrivacy = findViewById(R.id.tv_privacy);
        // Each occurrence of the localized EULA label, then of the privacy label, inside the raw
        // sentence is replaced by an anchor. If a label is absent from the sentence, that link
        // simply does not appear. Example: "Accept EULA and Privacy" gets two anchors, and the
        // privacy anchor text starts with a space.
        String raw = getLocalString(R.string.wellevex_eula_and_privacy_content);
        String eula = "<a href='https://www.toyportal.example/eula.html'>" + getLocalString(R.string.wellevex_eula) + "</a>";
        String privacy = "<a href='https://www.toyportal.example/privacypolicy.html'> " + getLocalString(R.string.wellevex_privacy) + "</a>";
        String content = raw.replace(getLocalString(R.string.wellevex_eula), eula).replace(getLocalString(R.string.wellevex_privacy), privacy);
        // fromHtml turns the anchors into link spans. LinkMovementMethod makes them respond to
        // taps.
        tvPrivacy.setText(Html.fromHtml(content));
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_close) {
            // Closing here sends no failure, leaving any result to the login screen below.
            finish();
        } else if (id == R.id.btn_contact) {
            WellevexContactUsActivity.startView(this, WellevexRegisterActivity.NAME);
        } else if (id == R.id.btn_register) {
            mPresenter.register();
        } else if (id == R.id.btn_go_login) {
            finish();
        } else if (id == R.id.iv_eye) {
            // A selected eye means the password is visible. Each tap switches the transformation
            // and then flips the selection.
            mEtPassword.setTransformationMethod(mIvEye.isSelected() ? PasswordTransformationMethod.getInstance() :
                    HideReturnsTransformationMethod.getInstance());
            // The cursor goes to the trimmed length. With trailing spaces, this places it before
            // them.
            mEtPassword.setSelection(getPassword().length());
            mIvEye.setSelected(!mIvEye.isSelected());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back only logs, and no callback is sent from this screen.
        LogUtils.e("onBackPressed");
    }

    @Override
    public void onAccountSuccess(WellevexUser wellevexUser) {
        BiLogger.getInstance().logEvent("wellevex_register_success");
        // The login screen is closed first, but only if it exists and is not already finishing.
        // Its finish() marks a normal exit, so its onDestroy stays silent and the onSuccess below
        // is the only result.
        if (WellevexLoginActivity.sInstance != null && !WellevexLoginActivity.sInstance.isFinishing()) {
            LogUtils.d("注册成功，结束掉MattelLoginActivity");
            WellevexLoginActivity.sInstance.finish();
        }
        this.finish();
        // Reported after both screens have been asked to finish.
        WellevexLoginManager.getInstance().callback().onSuccess(wellevexUser);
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
        return mEtPassword.getText().toString().trim();
    }

    @Override
    public boolean getAcceptPrivacyState() {
        // The presenter reads this to decide whether the privacy terms were accepted before
        // registering.
        return mCheckBox.isChecked();
    }
}
