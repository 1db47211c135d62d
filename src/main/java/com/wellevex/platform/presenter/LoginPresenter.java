/*
 * Handles email login and registration through AccountModel and serves as the callback for both
 * requests. validateInput checks the email and password first, and register also needs the privacy
 * box accepted. The registering flag records which kind of request ran last. A successful
 * registration posts the stored age bracket with the new user id and does not wait for that reply.
 * Results reach the view only while it is attached.
 */
package com.wellevex.platform.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.TextCheckUtils;
import com.wellevex.network.HttpUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.model.AccountModel;
import com.wellevex.platform.model.ResultCallback;
import com.wellevex.platform.util.AgeInfoStore;
import com.wellevex.platform.util.PasswordValidator;
import com.wellevex.platform.util.StringResolver;
import com.wellevex.platform.view.LoginView;

import java.util.HashMap;

public class LoginPresenter implements ResultCallback {
    private LoginView view;
    private AccountModel repository;
    private StringResolver strings;
    // 注册流程中，成功后需要上报年龄段信息
    private boolean registering;
    private Context context;

    public LoginPresenter(Context context) {
        strings = StringResolver.getInstance();
        repository = new AccountModel(context);
        this.context = context;
    }

    public void setView(LoginView view) {
        this.view = view;
    }

    public void login() {
        if (!validateInput()) {
            return;
        }
        String email = view.getAccount();
        // The raw password goes to the model; the space-stripped form exists only inside
        // validateInput.
        String password = view.getPassword();
        // A plain login is no registration, even after one on this presenter.
        registering = false;
        view.showLoading("");
        repository.loginByMail(email, password, this);
    }

    public void register() {
        if (!validateInput()) {
            return;
        }
        String email = view.getAccount();
        String password = view.getPassword();
        // Privacy is checked after input validation, so a bad email or password is reported first.
        if (!view.getAcceptPrivacyState()) {
            view.onAccountFailure(strings.getString(R.string.wellevex_need_accept_privacy));
            return;
        }
        // 开始注册
        registering = true;
        view.showLoading("");
        repository.registerByMail(email, password, this);
    }

    private boolean validateInput() {
        String email = view.getAccount();
        if (TextUtils.isEmpty(email)) {
            view.onAccountFailure(strings.getString(R.string.wellevex_input_error_account_empty));
            return false;
        }
        if (!TextCheckUtils.isEmail(email)) {
            view.onAccountFailure(strings.getString(R.string.wellevex_input_error_email_illegal));
            return false;
        }

        // Spaces are removed before the checks, so a password made only of spaces counts as empty.
        String password = view.getPassword().replaceAll(" ", "");
        if (TextUtils.isEmpty(password)) {
            view.onAccountFailure(strings.getString(R.string.wellevex_input_error_password_empty));
            return false;
        }
        if (!PasswordValidator.isValidPassword(password)) {
            view.onAccountFailure(strings.getString(R.string.wellevex_input_error_password_illegal));
            return false;
        }
        return true;
    }

    public void detachView() {
        this.view = null; // 释放view
    }

    @Override
    public void onSuccess(Bundle data) {
        // 业务处理成功，隐藏loading，并更新view
        if (view == null) {
            return;
        }
        // The model must put the user under WellevexUser.TAG. The age upload starts before the view
        // is told and does not wait: its outcome is only logged and never changes the success
        // result.
        WellevexUser wellevexUser = (WellevexUser) data.getSerializable(WellevexUser.TAG);
        if (registering) {
            saveAgeInfo(wellevexUser);
        }
        view.hideLoading();
        view.onAccountSuccess(wellevexUser);
    }

    private void saveAgeInfo(WellevexUser user) {
        // 上报年龄接口
        AgeInfo info = AgeInfoStore.loadAgeInfo(context);
        if (info != null) {
            LogUtils.d("注册，需要上报年龄段给服务器: " + info.toJson());
            HashMap<String, Object> params = new HashMap<>();
            params.put("GJVID", user.getJvUserId());
            params.put("type", info.getType());
            params.put("age", info.getAge());
            // The base address comes from the system property "wellevex.platform.age.url" when it
            // is set, otherwise from the default host, and the fixed save path is appended.
            HttpUtils.post(System.getProperty("wellevex.platform.age.url", "https://auth.platform.example") + "/account_v2/public/api/v1/account/age/save", params, new HttpUtils.Callback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d("上传ageInfo成功");
                }

                @Override
                public void onFailure(int code, String msg) {
                    LogUtils.e("上传ageInfo失败：" + msg);
                }
            });
        } else {
            LogUtils.d("年龄数据为空，不需要上传");
        }
    }

    @Override
    public void onFailure(String msg) {
        // With the view detached, the failure is dropped without touching the loading state.
        if (view == null) {
            return;
        }
        view.hideLoading();
        view.onAccountFailure(msg);
    }
}
