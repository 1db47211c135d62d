/*
 * Drives a password-reset screen through four states: enter the email, enter the code, enter a new
 * password, then done. The Next button asks `ForgetPasswordPresenter` for the step that matches
 * `mState`. The presenter reads input through the trimmed getters and answers through the
 * `ForgetPasswordView` callbacks. A success callback advances `mState` and swaps which fields are
 * visible; a failure callback only shows a toast. On completion the account is returned to the
 * caller as a `RESULT_OK` result.
 */
package com.wellevex.platform.view.activity;

import android.app.Activity;
import android.content.Intent;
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

import com.wellevex.common.utils.ToastUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.presenter.ForgetPasswordPresenter;
import com.wellevex.platform.selector.CjkInputFilter;
import com.wellevex.platform.view.ForgetPasswordView;

public class WellevexResetPasswordActivity extends WellevexBaseActivity implements View.OnClickListener, ForgetPasswordView {
    private TextView mTvTitle;
    private TextView mTvCodeState;
    private TextView mTvResetState;
    private TextView mTvTip;
    private EditText mEtAccount;
    private EditText mEtCode;
    private EditText mEtPassword;
    private EditText mEtRePassword;
    private ImageView mIvEye;
    private ImageView mIvEyeRe;
    private ImageView mIvEmailState;
    private ImageView mIvCodeState;
    private ImageView mIvResetState;
    private View mViewPasswordArea;
    private View mViewRePasswordArea;
    private Button mBtnNext;

    /**
     * These states are instance constants. Only the success callbacks change `mState`, and they
     * only move it forward, so no step ever returns to an earlier one.
     */
    private final int STATE_FIRST = 0;              //初始状态
    private final int STATE_HAS_SEND_CODE = 1;      //发送邮件成功,输入验证码
    private final int STATE_VERIFY_CODE = 2;        //验证码成功,修改密码
    private final int STATE_RESET_PASSWORD_COMPLETE = 3;//密码修改成功
    private int mState = STATE_FIRST;

    private ForgetPasswordPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wellevex_reset_password);
        initView();
        //预填传入的账号
        if (getIntent() != null) {
            // The `account` extra prefills the email field; the same key carries the account back
            // in the result once the reset is complete.
            String account = getIntent().getStringExtra("account");
            if (!TextUtils.isEmpty(account)) {
                mEtAccount.setText(account);
            }
        }

        // The presenter is created after `initView`, so all fields exist before it can call the
        // getters.
        mPresenter = new ForgetPasswordPresenter(this);
    }

    private void initView() {

        mIvEmailState = findViewById(R.id.iv_state_1);
        mIvCodeState = findViewById(R.id.iv_state_2);
        mIvResetState = findViewById(R.id.iv_state_3);
        mEtAccount = findViewById(R.id.et_account);
        mEtCode = findViewById(R.id.et_code);
        mViewPasswordArea = findViewById(R.id.password_area);
        mViewRePasswordArea = findViewById(R.id.password_area_re);
        mEtPassword = findViewById(R.id.et_password);
        mEtRePassword = findViewById(R.id.et_password_re);

        mEtAccount.setHint(getLocalString(R.string.wellevex_enter_email_hint));
        mEtCode.setHint(getLocalString(R.string.wellevex_enter_verify_code_hint));
        mEtPassword.setHint(getLocalString(R.string.wellevex_enter_new_password_hint));
        mEtRePassword.setHint(getLocalString(R.string.wellevex_re_enter_new_password_hint));

        // The account and code fields use the no-argument filter, while both password fields use
        // the constructor taking true.
        mEtAccount.setFilters(new InputFilter[]{new CjkInputFilter()});
        mEtCode.setFilters(new InputFilter[]{new CjkInputFilter()});
        mEtPassword.setFilters(new InputFilter[]{new CjkInputFilter(true)});
        mEtRePassword.setFilters(new InputFilter[]{new CjkInputFilter(true)});


        mIvEye = findViewById(R.id.iv_eye);
        mIvEyeRe = findViewById(R.id.iv_eye_re);
        mIvEye.setOnClickListener(this);
        mIvEyeRe.setOnClickListener(this);

        mTvTitle = findViewById(R.id.tv_title);
        mTvTitle.setText(getLocalString(R.string.wellevex_forgot_password));
        TextView tvState1 = findViewById(R.id.tv_state_1);
        mTvCodeState = findViewById(R.id.tv_state_2);
        mTvResetState = findViewById(R.id.tv_state_3);
        // Only the step-1 label starts selected; each success callback selects the next label and
        // the previous step's icon.
        tvState1.setSelected(true);

        tvState1.setText(getLocalString(R.string.wellevex_reset_state1));
        mTvCodeState.setText(getLocalString(R.string.wellevex_reset_state2));
        mTvResetState.setText(getLocalString(R.string.wellevex_reset_state3));

        mTvTip = findViewById(R.id.tv_state_tip);
        mTvTip.setText(getLocalString(R.string.wellevex_reset_tips1));

        findViewById(R.id.btn_back).setOnClickListener(this);
        mBtnNext = findViewById(R.id.btn_next);
        mBtnNext.setText(getLocalString(R.string.wellevex_btn_next));
        mBtnNext.setOnClickListener(this);

        // At first only the account field is visible; the code and both password areas appear in
        // later states.
        mEtCode.setVisibility(View.GONE);
        mViewPasswordArea.setVisibility(View.GONE);
        mViewRePasswordArea.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {

            finish();
        } else if (R.id.btn_next == id) {

            // The dispatch has no default branch because `mState` only ever holds one of the four
            // constants.
            switch (mState) {
                case STATE_FIRST:
                    mPresenter.sendCode();
                    break;
                case STATE_HAS_SEND_CODE:
                    //验证验证码
                    mPresenter.checkCode();
                    break;
                case STATE_VERIFY_CODE:
                    mPresenter.resetPassword();
                    break;
                case STATE_RESET_PASSWORD_COMPLETE:
                    // Returns the trimmed account typed in step 1 so the caller can fill its login
                    // form.
                    Intent intent = new Intent();
                    intent.putExtra("account", getAccount());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
            }

        } else if (id == R.id.iv_eye) {
            // A selected eye means the password is currently shown. The first tap, with the icon
            // unselected, switches to plain text and then selects the icon; the next tap masks the
            // text again.
            mEtPassword.setTransformationMethod(mIvEye.isSelected() ? PasswordTransformationMethod.getInstance()
                    : HideReturnsTransformationMethod.getInstance());
            // Moves the cursor to the end of the trimmed password after the transformation
            // changes.
            mEtPassword.setSelection(getPassword().length());

            mIvEye.setSelected(!mIvEye.isSelected());
        } else if (id == R.id.iv_eye_re) {
            mEtRePassword.setTransformationMethod(mIvEyeRe.isSelected() ? PasswordTransformationMethod.getInstance()
                    : HideReturnsTransformationMethod.getInstance());
            mEtRePassword.setSelection(getRePassword().length());
            mIvEyeRe.setSelected(!mIvEyeRe.isSelected());
        }
    }


    @Override
    public String getAccount() {
        // Each getter trims surrounding whitespace, so the presenter never sees leading or
        // trailing spaces.
        return mEtAccount.getText().toString().trim();
    }

    @Override
    public String getCode() {
        return mEtCode.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return mEtPassword.getText().toString().trim();
    }

    @Override
    public String getRePassword() {
        return mEtRePassword.getText().toString().trim();
    }

    @Override
    public void sendCodeSuccess() {
        // After the code is sent, the email field is hidden and the code field shown, so the
        // account can no longer be edited.
        mState = STATE_HAS_SEND_CODE;

        mEtAccount.setVisibility(View.GONE);
        mEtCode.setVisibility(View.VISIBLE);

        mTvCodeState.setSelected(true);
        mIvEmailState.setSelected(true);
        mTvTip.setText(getLocalString(R.string.wellevex_reset_tips2));
    }

    @Override
    public void sendCodeFailure(String msg) {
        // A failure leaves `mState` unchanged, so the next tap on Next retries the same step.
        ToastUtils.showToast(this, msg);
    }

    @Override
    public void checkCodeSuccess() {
        // After the code is verified, the code field is replaced by the two password areas for the
        // reset step.
        mState = STATE_VERIFY_CODE;

        //密码输入框
        mEtCode.setVisibility(View.GONE);
        mViewPasswordArea.setVisibility(View.VISIBLE);
        mViewRePasswordArea.setVisibility(View.VISIBLE);

        mTvResetState.setSelected(true);
        mIvCodeState.setSelected(true);

        mTvTip.setText(getLocalString(R.string.wellevex_reset_tips3));

    }

    @Override
    public void checkCodeFailure(String msg) {
        ToastUtils.showToast(this, msg);
    }

    @Override
    public void resetPasswordSuccess() {
        // On completion the password areas are hidden and the Next button turns into a go-to-login
        // action handled by the last case in `onClick`.
        mTvTitle.setText(getLocalString(R.string.wellevex_complete_title));
        mState = STATE_RESET_PASSWORD_COMPLETE;
        mIvResetState.setSelected(true);
        mViewPasswordArea.setVisibility(View.GONE);
        mViewRePasswordArea.setVisibility(View.GONE);
        mBtnNext.setText(getLocalString(R.string.wellevex_btn_go_login));

        //重置密码成功
        mTvTip.setText(getLocalString(R.string.wellevex_reset_tips4));

    }

    @Override
    public void resetPasswordFailure(String msg) {
        ToastUtils.showToast(this, msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The view is attached between `onStart` and `onStop`. The presenter was already built
        // with this view in `onCreate`, so the first `onStart` sets the same view again.
        if(mPresenter != null) mPresenter.setView(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mPresenter != null) mPresenter.detachView();
    }
}
