/*
 * Calls the account server's age-info, mail login and mail registration endpoints and turns the
 * JSON replies into Bundles for a ResultCallback. Each request builds a parameter map with appId
 * from BaseModel and posts it to host(). Registration first asks CaptchaHelper for a token and
 * only posts from its success callback. Login and registration share LoginResponseCallback, which
 * builds a WellevexUser from jv_code and global_jv_id, maps server errors through ErrorMessages
 * and logs failed requests to BiLogger under their path relative to the API root.
 */
package com.wellevex.platform.model;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.network.HttpUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.bean.ResponseBean;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;
import com.wellevex.platform.util.CaptchaHelper;
import com.wellevex.platform.util.ErrorMessages;
import com.wellevex.platform.util.StringResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号相关接口
 */
public class AccountModel extends BaseModel {
    private String tag = "AccountModel";

    public AccountModel(Context context) {
        super(context);
    }

    //获取年龄信息
    public void fetchAgeInfo(ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        // The sign is computed before "sign" is put into the map, so here it covers only app_id.
        params.put("sign", sign(params));

        HttpUtils.post(host() + "/account_v2/public/api/v1/account/init/info", params, new HttpUtils.Callback() {
            @Override
            public void onSuccess(String content) {
                LogUtils.d("请求成功：" + content);
                ResponseBean responseBean = ResponseBean.format(content);
                // Only age_info is forwarded, as a string under the key "age_info". It is an empty
                // string when the field or the data object is absent.
                if (responseBean.isSuccess()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("age_info", responseBean.getData() != null ? responseBean.getData().optString("age_info") : "");
                    callback.onSuccess(bundle);
                } else {
                    // A server-side error is passed on as its raw msg, while login replies are
                    // mapped through ErrorMessages.
                    callback.onFailure(responseBean.getMsg());
                }
            }

            @Override
            public void onFailure(int httpStatus, String msg) {
                callback.onFailure(msg);
            }
        });
    }

    //邮箱登录
    public void loginByMail(String userName, String password, ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_name", userName);
        params.put("password", password);
        params.put("app_id", appId);
        params.put("need_code", true);
        params.put("language", DeviceUtils.getLanguage());
        // The full URL is passed again so that the handler can derive its BI page path, here
        // "account/login/mail".
        HttpUtils.post(host() + "/account_v2/public/api/v1/account/login/mail", params, new LoginResponseCallback(host() + "/account_v2/public/api/v1/account/login/mail", userName, callback));
    }

    public void registerByMail(final String userName, final String password, final ResultCallback callback) {
        // The request is only sent once a captcha token arrives. A captcha failure goes straight
        // to the caller without any HTTP call.
        CaptchaHelper.requestCaptcha(context, new CaptchaHelper.CaptchaCallback() {
            @Override
            public void onSuccess(String response) {
                Map<String, Object> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", password);
                params.put("app_id", appId);
                params.put("language", DeviceUtils.getLanguage());
                params.put("g_recaptcha_response", response);
                // Added last, so the signature covers user_name, password, app_id, language and
                // the captcha token, but not itself.
                params.put("sign", sign(params));
                HttpUtils.post(host() + "/account_v2/public/api/v1/simple/register/mail", params, new LoginResponseCallback(host() + "/account_v2/public/api/v1/simple/register/mail", userName, callback));
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailure(msg);
            }
        });
    }

    /**
     * Shared reply handler for login and registration. pagePath names the endpoint in BI failure
     * events.
     */
    private class LoginResponseCallback implements HttpUtils.Callback {
        private String pagePath;
        private String userName;
        private ResultCallback callback;

        LoginResponseCallback(String url, String userName, ResultCallback callback) {
            // Strips the host and API root from the URL: for example, host() +
            // "/account_v2/public/api/v1/simple/register/mail" becomes "simple/register/mail".
            this.pagePath = url.replace(host() + "/account_v2/public/api/v1/", "");
            this.userName = userName;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String content) {
            if (callback == null) {
                return;
            }
            ResponseBean responseBean = ResponseBean.format(content);
            if (responseBean.isSuccess()) {
                // A success status without a data object is reported as a network error rather
                // than as a user with empty ids.
                if (responseBean.getData() == null) {
                    callback.onFailure(StringResolver.getInstance().getString(R.string.wellevex_net_error));
                    return;
                }
                // optString yields an empty string for a missing field, so a reply that lacks
                // jv_code still produces a user.
                String jvCode = responseBean.getData().optString("jv_code");
                String globalJvId = responseBean.getData().optString("global_jv_id");
                WellevexUser user = new WellevexUser(jvCode, globalJvId);
                user.setJvUserName(userName);
                Bundle bundle = new Bundle();
                // Stored as Serializable under the key "WellevexUser"; readers must use the same
                // key.
                bundle.putSerializable("WellevexUser", user);
                callback.onSuccess(bundle);
            } else {
                // Server-side failures are logged to BI with the reply's status and msg before the
                // caller receives the mapped message.
                BiLogger.getInstance().logEvent("request_failed", BiParams.actionParams(pagePath, responseBean.getStatus(), responseBean.getMsg()));
                callback.onFailure(ErrorMessages.getErrorMessage(responseBean.getStatus(), responseBean.getMsg()));
            }
        }

        @Override
        public void onFailure(int httpStatus, String msg) {
            Log.d(tag, "httpStatus = " + httpStatus + ", msg = " + msg);
            if (callback == null) {
                return;
            }
            // For transport failures the caller only ever sees the generic network-error string.
            // The raw HTTP status and msg go to the log and the BI event.
            callback.onFailure(StringResolver.getInstance().getString(R.string.wellevex_net_error));
            BiLogger.getInstance().logEvent("request_failed", BiParams.actionParams(pagePath, httpStatus, msg));
        }
    }
}
