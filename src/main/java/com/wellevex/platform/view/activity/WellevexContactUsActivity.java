/*
 * Contact form screen. The user types a message and an email, and a presenter submits them,
 * reading the text back through getContent and getEmail. On success the screen switches to a
 * confirmation state in which the same button closes it. The presenter is bound to this view in
 * onStart and released in onStop. startView passes the caller's screen name as the "activity"
 * extra, and that name picks the wording of the close button after success.
 */
package com.wellevex.platform.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellevex.common.utils.ToastUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.presenter.FeedbackPresenter;
import com.wellevex.platform.selector.CjkInputFilter;
import com.wellevex.platform.view.EmailView;

public class WellevexContactUsActivity extends WellevexBaseActivity implements View.OnClickListener, EmailView {
    private FeedbackPresenter mPresenter;

    private Button mButton;
    private TextView mTvTips;
    private EditText mEtContent;
    private EditText mEtEmail;

    /**
     * The button has two states: STATE_FIRST submits and STATE_COMPLETE closes. Only
     * sendEmailSuccess moves from the first to the second, and nothing moves back.
     */
    private static final int STATE_FIRST = 0;
    private static final int STATE_COMPLETE = 1;

    private String mFromActivity = "";
    private int mState = STATE_FIRST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wellevex_contact_us);
        initView();
        if (getIntent() != null) {
            mFromActivity = getIntent().getStringExtra("activity");
        }
        // Created after initView, so the fields the presenter reads through getContent and
        // getEmail already exist.
        mPresenter = new FeedbackPresenter(this);
    }

    @Override
    protected void onStart() {
        // Binds the view again each time the screen starts, pairing with detachView in onStop.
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
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getLocalString(R.string.wellevex_contact_title));
        mTvTips = findViewById(R.id.tv_success_tip);
        mEtContent = findViewById(R.id.et_content);
        mEtContent.setHint(getLocalString(R.string.wellevex_contact_content_hint));
        mEtEmail = findViewById(R.id.et_email);
        mEtContent.setFilters(new InputFilter[]{new CjkInputFilter()});
        mEtEmail.setFilters(new InputFilter[]{new CjkInputFilter()});
        mEtEmail.setHint(getLocalString(R.string.wellevex_enter_email_hint));
        mButton = findViewById(R.id.button);
        mButton.setText(getLocalString(R.string.wellevex_send_email));
        mButton.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.button) {
            if (mState == STATE_FIRST) {
                mPresenter.submit();
            } else if (mState == STATE_COMPLETE) {
                finish();
            }
        }

    }

    @Override
    public String getContent() {
        // Trimmed, so "  hi " is submitted as "hi".
        return mEtContent.getText().toString().trim();
    }

    @Override
    public String getEmail() {
        return mEtEmail.getText().toString().trim();
    }

    @Override
    public void sendEmailSuccess() {
        // A caller from the register screen gets the back-to-register text. A caller from the
        // login screen, or any other value, gets the back-to-login text.
        switch (mFromActivity) {
            case WellevexRegisterActivity.NAME:
                mButton.setText(getLocalString(R.string.wellevex_back_to_register));
                break;
            case WellevexLoginActivity.NAME:
                mButton.setText(getLocalString(R.string.wellevex_back_to_login));
                break;
            default:
                mButton.setText(getLocalString(R.string.wellevex_back_to_login));
                break;
        }
        // The inputs are hidden so the success tips take their place.
        mEtContent.setVisibility(View.GONE);
        mEtEmail.setVisibility(View.GONE);
        mTvTips.setText(getLocalString(R.string.wellevex_send_success_tips));
        mTvTips.setVisibility(View.VISIBLE);
        // Set last, so the next button tap closes the screen instead of submitting again.
        mState = STATE_COMPLETE;
    }

    @Override
    public void sendEmailFailed(String error) {
        // The state stays STATE_FIRST, so the form is still filled in and another tap submits
        // again.
        ToastUtils.showToast(this, error);
    }

    public static void startView(Context context, String activityName) {
        // The analytics event is logged on every entry, before the screen starts.
        BiLogger.getInstance().logEvent("wellevex_contact_us");
        Intent intent = new Intent(context, WellevexContactUsActivity.class);
        intent.putExtra("activity", activityName);
        context.startActivity(intent);
    }
}
