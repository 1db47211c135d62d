/*
 * Adapts the login manager to ChannelLogin. The constructor builds one callback that maps a
 * successful user into a map with token, user_id and user_name, and it also sets the language,
 * stored age info, captcha and analytics forwarding. login() stores the caller's listener, then
 * starts a login with that callback. Because the callback reads loginListener only when it fires,
 * the last listener passed to login() gets the result. onLogout only refreshes the manager's
 * language from config, and logout just calls the listener back.
 */
package com.wellevex.nosdk.channel.login.impl;

import android.app.Activity;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.analytics.AnalyticsFacade;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.GameConfig;
import com.wellevex.nosdk.bean.GameLanguage;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.ChannelLogin;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;
import com.wellevex.platform.WellevexLoginManager;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.bean.Language;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.bi.WellevexBILogEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Login channel backed by WellevexLoginManager. When the config flag is off, nothing is set up and
 * each entry point either fails or does nothing.
 */
public class WellevexLoginChannel implements ChannelLogin {

    private com.wellevex.platform.LoginCallback loginCallback;

    /**
     * Read once when the instance is created, so a later config change does not affect this
     * instance.
     */
    private boolean loginEnabled = GameConfig.getInstance().isWellevex163LoginEnabled();
    private WellevexLoginManager loginManager;
    private ChannelLogin.LoginCallback loginListener;

    public WellevexLoginChannel(Activity activity) {
        // Returning early leaves loginCallback and loginManager null. login and onLogout check
        // loginEnabled first, so they never reach them.
        if (!loginEnabled) {
            LogUtils.e("没有开启美泰163登录，无法使用美泰登录功能");
            return;
        }

        loginCallback = new com.wellevex.platform.LoginCallback() {
            @Override
            public void onSuccess(WellevexUser user) {
                LogUtils.d("美泰163登录成功：" + user.toString());
                Map<String, Object> userMap = new HashMap<>();
                userMap.put("token", user.getJvCode());
                userMap.put("user_id", user.getJvUserId());
                userMap.put("user_name", user.getJvUserName());
                loginListener.onSuccess(ChannelType.LOGIN_WELLEVEX_163, userMap);
            }

            @Override
            public void onFailure(String error) {
                LogUtils.d("美泰163登录失败：" + error);
                loginListener.onFailure(ChannelType.LOGIN_WELLEVEX_163, SDK_CALLBACK_CODES.LOGIN_FAIL, error);
            }
        };

        // init
        loginManager = WellevexLoginManager.getInstance();
        // The configured language string becomes a locale and then the manager's Language value.
        // onLogout repeats the same chain.
        loginManager.init(activity, Language.getLanguage(GameLanguage.getLocale(GameConfig.getInstance().getLanguage())));
        AgeRating ageRating = SessionPrefs.getInstance().getAgeInfo();
        // Age info is passed only when a stored value exists.
        if (ageRating != null) {
            loginManager.setUserAgeInfo(new AgeInfo(ageRating.isValidType(), ageRating.getAge()));
        }
        loginManager.enableCaptcha(GameConfig.getInstance().isCaptchaEnabled());
        // Forwards each analytics event the manager emits to the SDK event log without changing
        // it.
        loginManager.setBILogEventListener(new WellevexBILogEventListener() {
            @Override
            public void onLogEvent(String event, Map<String, Object> map) {
                AnalyticsFacade.logSdkEvent(event, map);
            }
        });
    }

    @Override
    public void login(final LoginCallback listener) {
        if (!loginEnabled) {
            LogUtils.e("没有开启美泰163登录，无法使用美泰登录功能");
            // When login is disabled, the listener receives INTERNAL_ERROR here rather than the
            // LOGIN_FAIL code used for real login failures.
            listener.onFailure(ChannelType.LOGIN_WELLEVEX_163, SDK_CALLBACK_CODES.INTERNAL_ERROR, "没有开启美泰163登录，无法使用美泰登录功能");
            return;
        }
        loginListener = listener;
        loginManager.login(loginCallback);
    }

    public void onLogout() {
        if (!loginEnabled) {
            LogUtils.e("没有开启美泰163登录，无法使用美泰登录功能");
            return;
        }
        loginManager.setLanguage(Language.getLanguage(GameLanguage.getLocale(GameConfig.getInstance().getLanguage())));
    }

    @Override
    public void logout(LogoutCallback listener) {
        // The login manager is not touched. Only the listener is notified, and a null listener is
        // allowed.
        if (listener != null) {
            listener.onLogout();
        }
    }
}
