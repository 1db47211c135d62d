/*
 * Runs a three-step password reset against the account server. requestResetCode gets a captcha
 * token and posts the mail to the prepare endpoint, verifyResetCode posts the mail and code to the
 * check endpoint, and resetPassword posts them again with the new password to the deal endpoint.
 * Nothing here enforces that order: each method signs its own parameters and posts independently.
 * All three answer through ResetResponseCallback, which reports success with a null Bundle.
 */
package com.wellevex.platform.model;

import android.content.Context;
import android.util.Log;

import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.network.HttpUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.ResponseBean;
import com.wellevex.platform.util.CaptchaHelper;
import com.wellevex.platform.util.ErrorMessages;
import com.wellevex.platform.util.StringResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * 忘记密码相关接口
 */
public class ResetPasswordModel extends BaseModel {
    private String tag = "ResetPasswordModel";

    public ResetPasswordModel(Context context) {
        super(context);
    }

    //请求重置密码验证码
    public void requestResetCode(final String mail, final ResultCallback callback) {
        CaptchaHelper.requestCaptcha(context, new CaptchaHelper.CaptchaCallback() {
            @Override
            public void onSuccess(String response) {
                Map<String, Object> params = new HashMap<>();
                params.put("mail", mail);
                params.put("app_id", appId);
                params.put("g_recaptcha_response", response);
                params.put("language", DeviceUtils.getLanguage());
                params.put("sign", sign(params));
                // Only this post passes the extra 10 * 1000 argument to HttpUtils. The other two
                // use the shorter overload.
                HttpUtils.post(host() + "/account_v2/public/api/v1/simple/reset/prepare", params, 10 * 1000, new ResetResponseCallback(callback));
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailure(msg);
            }
        });
    }

    //提交重置密码验证码
    public void verifyResetCode(String mail, String code, ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mail", mail);
        params.put("code", code);
        params.put("app_id", appId);
        params.put("language", DeviceUtils.getLanguage());
        // Signed after code is added, so the signature covers the code as well as the mail.
        params.put("sign", sign(params));
        HttpUtils.post(host() + "/account_v2/public/api/v1/password/reset/check", params, new ResetResponseCallback(callback));
    }

    //提交重置密码
    public void resetPassword(String mail, String code, String newPassword, ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mail", mail);
        params.put("code", code);
        params.put("new_password", newPassword);
        params.put("app_id", appId);
        params.put("language", DeviceUtils.getLanguage());
        // new_password is put in before signing, so it is also covered by the signature.
        params.put("sign", sign(params));
        HttpUtils.post(host() + "/account_v2/public/api/v1/password/reset/deal", params, new ResetResponseCallback(callback));
    }

    /**
     * Shared by all three requests. Unlike the login handler it does not check for null, so the
     * callback passed in must not be null.
     */
    private class ResetResponseCallback implements HttpUtils.Callback {
        private ResultCallback callback;

        ResetResponseCallback(ResultCallback result) {
            callback = result;
        }

        @Override
        public void onSuccess(String content) {
            ResponseBean responseBean = ResponseBean.format(content);
            if (responseBean.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onFailure(ErrorMessages.getErrorMessage(responseBean.getStatus(), responseBean.getMsg()));
            }
        }

        @Override
        public void onFailure(int httpStatus, String msg) {
            // The HTTP status and message only reach the log. The caller always gets the generic
            // network-error string.
            Log.d(tag, "httpStatus = " + httpStatus + ", msg = " + msg);
            callback.onFailure(StringResolver.getInstance().getString(R.string.wellevex_net_error));
        }
    }
}
