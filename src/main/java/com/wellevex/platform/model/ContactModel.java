/*
 * Submits a contact-us message. A captcha token is fetched first, then the mail, the content,
 * appId and the token are posted with a signature. Success is reported with a null Bundle. Server
 * errors go through ErrorMessages, and transport failures become the generic network-error string.
 */
package com.wellevex.platform.model;

import android.content.Context;

import com.wellevex.network.HttpUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.ResponseBean;
import com.wellevex.platform.util.CaptchaHelper;
import com.wellevex.platform.util.ErrorMessages;
import com.wellevex.platform.util.StringResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * contact us相关接口
 */
public class ContactModel extends BaseModel {
    public ContactModel(Context context) {
        super(context);
    }

    public void submitContact(final String mail, final String content, final ResultCallback callback) {
        CaptchaHelper.requestCaptcha(context, new CaptchaHelper.CaptchaCallback() {
            @Override
            public void onSuccess(final String response) {
                // Posting happens only from the captcha success callback, so no request is sent
                // without a token.
                postContact(response, mail, content, callback);
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailure(msg);
            }
        });
    }

    private void postContact(String captchaResponse, String mail, String content, final ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("mail", mail);
        params.put("content", content);
        params.put("g_recaptcha_response", captchaResponse);
        // Signed after every other field is in, so the signature also covers the captcha token.
        params.put("sign", sign(params));
        HttpUtils.post(host() + "/account_v2/public/api/v1/contact/us", params, new HttpUtils.Callback() {
            @Override
            public void onSuccess(String content) {
                ResponseBean responseBean = ResponseBean.format(content);
                if (responseBean.isSuccess()) {
                    // Nothing is returned on success. Callers get a null Bundle and must not read
                    // from it.
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(ErrorMessages.getErrorMessage(responseBean.getStatus(), responseBean.getMsg()));
                }
            }

            @Override
            public void onFailure(int httpStatus, String msg) {
                callback.onFailure(StringResolver.getInstance().getString(R.string.wellevex_net_error));
            }
        });
    }
}
